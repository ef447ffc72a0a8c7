/*
 * Extends its parent SDK so that, once the parent constructor has finished, an enc rule given on
 * the builder is imported into the key manager's ACL list.
 */
package com.alibaba.encdb.crypto.rule;

import com.alibaba.encdb.crypto.EncdbSDKBuilder;
import com.alibaba.encdb.crypto.impl.PolarDbMysqlSdk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc: Cryptor and KeyManager that imports the builder's enc rule on creation.
 */
public class RdsMysqlSdk extends PolarDbMysqlSdk {
    private static Logger logger = LoggerFactory.getLogger(RdsMysqlSdk.class);

    public RdsMysqlSdk(EncdbSDKBuilder builder) {
        super(builder);
        if (builder.getEncRule() != null) {
            try {
                // Any failure is logged with its cause and rethrown as a RuntimeException without
                // the cause, which fails construction.
                this.keyStore.updateAclList(builder.getEncRule());
            } catch (Exception e) {
                logger.error("failed to import enc rule", e);
                throw new RuntimeException("failed to import enc rule");
            }
        }
    }
}
