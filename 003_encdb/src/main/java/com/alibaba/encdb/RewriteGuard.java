/*
 * Per-thread boolean flag that reads false in each thread until set.
 */
package com.alibaba.encdb;

public class RewriteGuard extends ThreadLocal<Boolean> {
    @Override
    public Boolean initialValue() {
        return false;
    }
}
