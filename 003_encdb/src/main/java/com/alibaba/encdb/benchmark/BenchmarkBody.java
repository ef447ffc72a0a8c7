/*
 * Declares a public class that adds no members of its own to ByteSlotHolder.
 */
package com.alibaba.encdb.benchmark;

public class BenchmarkBody extends ByteSlotHolder {
}
