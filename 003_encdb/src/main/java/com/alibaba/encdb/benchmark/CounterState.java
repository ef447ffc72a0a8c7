/*
 * Holds six volatile int counters for the benchmark. Each one is reached through its own static
 * AtomicIntegerFieldUpdater, which runs atomic operations such as compareAndSet or getAndIncrement
 * on that field of any CounterState instance. The counters come after the byte fields inherited
 * from PaddedCounterBase.
 */
package com.alibaba.encdb.benchmark;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class CounterState extends PaddedCounterBase {
    // Field names are looked up reflectively by the updaters below.
    public volatile int s6wZ0z;
    /**
     * newUpdater runs while the class is initialised. If a name string stops matching a volatile
     * int field, initialising CounterState fails.
     */
    public static final AtomicIntegerFieldUpdater<CounterState> valueAUpdater = AtomicIntegerFieldUpdater
        .newUpdater(CounterState.class, "s6wZ0z");
    public static final AtomicIntegerFieldUpdater<CounterState> valueBUpdater = AtomicIntegerFieldUpdater
        .newUpdater(CounterState.class, "seRUI6");
    /**
     * This field is declared after its updater, which does no harm because the updater finds its
     * field by name, not by position.
     */
    public volatile int seRUI6;

    public volatile int s12Yt6;
    public volatile int stQsVf;
    public static final AtomicIntegerFieldUpdater<CounterState> valueCUpdater = AtomicIntegerFieldUpdater
        .newUpdater(CounterState.class, "s12Yt6");
    public static final AtomicIntegerFieldUpdater<CounterState> valueDUpdater = AtomicIntegerFieldUpdater
        .newUpdater(CounterState.class, "stQsVf");

    public volatile int suGxqd;
    public static final AtomicIntegerFieldUpdater<CounterState> valueEUpdater = AtomicIntegerFieldUpdater
        .newUpdater(CounterState.class, "suGxqd");
    public volatile int seHWkX;
    public static final AtomicIntegerFieldUpdater<CounterState> valueFUpdater = AtomicIntegerFieldUpdater
        .newUpdater(CounterState.class, "seHWkX");
}
