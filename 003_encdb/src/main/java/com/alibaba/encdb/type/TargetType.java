package com.alibaba.encdb.type;

/**
 * 列加密的目标类型。
 */
public enum TargetType {
  /**
   * Constant order defines ordinal(); append new constants at the end so existing ordinals stay
   * unchanged.
   */
  TARGET_NOT_ENCRYPTED,
  TARGET_DET_TYPE,  /* deterministic encoded */
  TARGET_RND_TYPE,  /* randomized encoded */
  TARGET_ENC_INTEGER,  /* integer values */
  TARGET_ENC_LONG,  /* long values */
  TARGET_ENC_FLOAT,
  TARGET_ENC_DOUBLE,
  TARGET_ENC_STRING,
  TARGET_ENC_DECIMAL,
  TARGET_ENC_TIMESTAMP,
}
