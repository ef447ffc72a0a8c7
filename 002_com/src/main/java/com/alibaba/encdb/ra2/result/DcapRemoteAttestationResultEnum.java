/*
 * Outcome of DCAP remote attestation, with one display label per constant.
 */
package com.alibaba.encdb.ra2.result;

public enum DcapRemoteAttestationResultEnum {
    /**
     * 远程证明成功
     */
    DCAP_RA_SUCCESS ("Success"),

    /**
     * 远程证明失败
     */
    DCAP_RA_FAILED("Failed");


    private final String result;

    DcapRemoteAttestationResultEnum(String result) {
        this.result = result;
    }

    /**
     * Yields the label, e.g. "Success", not the constant name.
     */
    @Override
    public String toString() {
        return this.result;
    }
}
