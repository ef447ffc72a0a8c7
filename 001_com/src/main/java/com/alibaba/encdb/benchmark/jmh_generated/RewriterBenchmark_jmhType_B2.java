/*
 * Adds six public volatile int flags to PaddedCounterBase, one each for setup and teardown at
 * trial, iteration and invocation level. Each flag is paired with a static
 * AtomicIntegerFieldUpdater, so callers can change it atomically, for example with compareAndSet,
 * without a lock.
 */
package com.alibaba.encdb.benchmark.jmh_generated;

import com.alibaba.encdb.benchmark.PaddedCounterBase;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class RewriterBenchmark_jmhType_B2 extends PaddedCounterBase {

    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;

    /**
     * newUpdater looks up the field by this exact name and requires it to be a volatile int, so
     * renaming the field or changing its type breaks class initialization.
     */
    public static final AtomicIntegerFieldUpdater<RewriterBenchmark_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(RewriterBenchmark_jmhType_B2.class, "setupTrialMutex");
    public static final AtomicIntegerFieldUpdater<RewriterBenchmark_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(RewriterBenchmark_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;

    public static final AtomicIntegerFieldUpdater<RewriterBenchmark_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(RewriterBenchmark_jmhType_B2.class, "setupIterationMutex");
    public static final AtomicIntegerFieldUpdater<RewriterBenchmark_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(RewriterBenchmark_jmhType_B2.class, "tearIterationMutex");

    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;

    public static final AtomicIntegerFieldUpdater<RewriterBenchmark_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(RewriterBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public static final AtomicIntegerFieldUpdater<RewriterBenchmark_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(RewriterBenchmark_jmhType_B2.class, "tearInvocationMutex");

}
