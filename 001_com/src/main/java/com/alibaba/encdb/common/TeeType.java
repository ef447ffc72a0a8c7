package com.alibaba.encdb.common;

/**
 * The trusted execution environment behind the server, as named in server_info.tee_type.
 */
public enum TeeType {
    /**
     * The constant names are the strings the server reports, so keep them verbatim.
     */
    IntelSGX, IntelSGX2, MOCK, FPGA_SMX, HSM_MEK, NO_TEE
}
