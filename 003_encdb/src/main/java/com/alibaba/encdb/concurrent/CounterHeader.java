package com.alibaba.encdb.concurrent;

/**
 * Root of the padded counter states: the object header and any fields of this class come before
 * PaddedCounterBase's padding. It declares no fields of its own.
 */
public class CounterHeader {
}
