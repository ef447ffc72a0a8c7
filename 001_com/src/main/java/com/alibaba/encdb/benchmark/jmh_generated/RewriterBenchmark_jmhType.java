package com.alibaba.encdb.benchmark.jmh_generated;

/**
 * Concrete state class whose fields and mutex updaters all come from its superclasses.
 */
public class RewriterBenchmark_jmhType extends RewriterBenchmark_jmhType_B3 {
}
