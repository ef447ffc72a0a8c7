/*
 * Holds integer codes for message kinds as constants and nothing else. The codes fall into
 * separate blocks: 0 to 1, 16 to 23, 48 to 51, 80 to 90, 112 to 115, 144 to 145, and 160. No value
 * appears twice. Because they are static final int constants, the compiler copies them into
 * calling code, so changing a value needs its callers recompiled.
 */
package com.alibaba.encdb.transport;

public final class MessageTypes {
    public static final int GET_SERVER_INFO = 0;
    public static final int GET_NONCE = 1;
    public static final int RA_MSG0 = 16;
    public static final int TYPE_17 = 17;
    public static final int TYPE_18 = 18;
    public static final int TYPE_19 = 19;
    public static final int TYPE_20 = 20;
    public static final int TYPE_21 = 21;
    public static final int GET_ENCLAVE_PUBLIC_KEY = 22;
    public static final int VERIFY_QUOTE = 23;
    public static final int PROVISION_MEK = 48;
    public static final int UPDATE_MEK = 49;
    public static final int IMPORT_KMS_MEK = 50;
    public static final int TYPE_51 = 51;
    public static final int GENERATE_DEK = 80;
    public static final int INSERT_DEK = 81;
    public static final int ROTATE_DEK = 82;
    public static final int GET_CC_BY_KEYNAME = 83;
    public static final int GET_CC_BY_ID = 84;
    public static final int ALLOCATE_DEK_ID = 85;
    public static final int UPDATE_CC_ATTRIBUTES = 86;
    public static final int CHANGE_DEK_ALGORITHM = 87;
    public static final int COPY_DEK_TO_KEYNAME = 88;
    public static final int GENERATE_KEYNAME = 89;
    public static final int SEARCH_KEYNAME = 90;
    public static final int ISSUE_BCL = 112;
    public static final int GET_BCLS = 113;
    public static final int REVOKE_BCL = 114;
    public static final int REGISTER_CERTIFICATE = 115;
    public static final int TYPE_144 = 144;
    public static final int TYPE_145 = 145;
    public static final int IMPORT_ENC_RULE = 160;
}
