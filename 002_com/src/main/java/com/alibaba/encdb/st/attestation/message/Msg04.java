/*
 * Carries status and platform info byte arrays, filled either by parsing or through the setters
 * after the no-argument constructor, and joins them into one array on request.
 */
package com.alibaba.encdb.st.attestation.message;

import com.google.common.primitives.Bytes;

import org.bouncycastle.util.encoders.Hex;

/**
 * Holds the status bytes and platform info blob; the message constructor hands parsing to
 * MessageBase using msg4Sizes.
 */
public class Msg04 extends MessageBase {
    private byte[] status;
    private byte[] platformInfoBlob;

    /**
     * Leaves both fields null; set them before calling getStatusAndPlatformInfo or toString.
     */
    public Msg04() {

    }

    public Msg04(byte[] message) throws Exception {
        super(message, msg4Sizes);
    }

    public byte[] getStatus() {
        return status;
    }

    public void setStatus(byte[] status) {
        this.status = status;
    }

    public byte[] getPlatformInfoBlob() {
        return platformInfoBlob;
    }

    public void setPlatformInfoBlob(byte[] platformInfoBlob) {
        this.platformInfoBlob = platformInfoBlob;
    }

    public byte[] getStatusAndPlatformInfo() {
        // Status bytes come first, followed by the blob.
        return Bytes.concat(status, platformInfoBlob);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("---------- msg04 ----------").append("\n");
        sb.append("status           : ").append(Hex.toHexString(status)).append("\n");
        sb.append("platformInfoBlob : ").append(Hex.toHexString(platformInfoBlob));

        return sb.toString();
    }
}
