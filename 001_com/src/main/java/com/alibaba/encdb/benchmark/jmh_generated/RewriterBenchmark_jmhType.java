/*
 * Adds no members of its own; all state and behavior come from ByteSlotHolder.
 */
package com.alibaba.encdb.benchmark.jmh_generated;

import com.alibaba.encdb.benchmark.ByteSlotHolder;

public class RewriterBenchmark_jmhType extends ByteSlotHolder {
}
