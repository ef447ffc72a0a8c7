/*
 * Splits a quote body into named fields at fixed byte offsets, with no byte reversal, and exposes
 * each field through a getter and a hex dump. The constructor copies every field once, and nothing
 * changes them afterwards. The getters hand out those arrays themselves, so a caller that writes
 * into one changes what this object holds.
 */
package com.alibaba.encdb.st.attestation.message;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

public class Quote {

    private final byte[] sgxCpuSvn;
    private final byte[] miscSelect;
    private final byte[] reserved1;
    private final byte[] isvExtProdId;
    private final byte[] attributes;
    /**
     * mrEnclave and mrSigner are 32 bytes each, starting at offsets 64 and 128.
     */
    private final byte[] mrEnclave;
    private final byte[] reserved2;
    private final byte[] mrSigner;
    private final byte[] reserved3;
    private final byte[] configId;
    private final byte[] isvProdId;
    private final byte[] isvSvn;
    private final byte[] configSvn;
    private final byte[] reserved4;
    private final byte[] isvFamilyId;
    private final byte[] reportData;

    /**
     * Any input shorter than 320 bytes makes the constructor throw at the reportData copy, where
     * the start passes the end. Before that point, Arrays.copyOfRange zero-pads fixed fields that
     * run past the input.
     */
    public Quote(byte[] bytes) {
        // The offsets run back to back with no gaps: each field starts where the previous one
        // ends, from sgxCpuSvn at 0 to isvFamilyId ending at 320.
        sgxCpuSvn = Arrays.copyOfRange(bytes, 0, 16);
        miscSelect = Arrays.copyOfRange(bytes, 16, 20);
        reserved1 = Arrays.copyOfRange(bytes, 20, 32);
        isvExtProdId = Arrays.copyOfRange(bytes, 32, 48);
        attributes = Arrays.copyOfRange(bytes, 48, 64);
        mrEnclave = Arrays.copyOfRange(bytes, 64, 96);
        reserved2 = Arrays.copyOfRange(bytes, 96, 128);
        mrSigner = Arrays.copyOfRange(bytes, 128, 160);
        reserved3 = Arrays.copyOfRange(bytes, 160, 192);
        // configId is the widest fixed field, 64 bytes from 192 to 256.
        configId = Arrays.copyOfRange(bytes, 192, 256);
        // isvProdId, isvSvn and configSvn are two bytes each, kept in the order the input holds
        // them.
        isvProdId = Arrays.copyOfRange(bytes, 256, 258);
        isvSvn = Arrays.copyOfRange(bytes, 258, 260);
        configSvn = Arrays.copyOfRange(bytes, 260, 262);
        // reserved4 spans 42 bytes, from 262 to 304.
        reserved4 = Arrays.copyOfRange(bytes, 262, 304);
        isvFamilyId = Arrays.copyOfRange(bytes, 304, 320);
        // reportData takes everything from offset 320 on, so a 384-byte body gives 64 bytes and a
        // 320-byte one gives an empty array.
        reportData = Arrays.copyOfRange(bytes, 320, bytes.length);
    }

    public byte[] getReportData() {
        return reportData;
    }

    public byte[] getSgxCpuSvn() {
        return sgxCpuSvn;
    }

    public byte[] getMiscSelect() {
        return miscSelect;
    }

    public byte[] getReserved1() {
        return reserved1;
    }

    public byte[] getIsvExtProdId() {
        return isvExtProdId;
    }

    public byte[] getAttributes() {
        return attributes;
    }

    public byte[] getMrEnclave() {
        return mrEnclave;
    }

    public byte[] getReserved2() {
        return reserved2;
    }

    public byte[] getMrSigner() {
        return mrSigner;
    }

    public byte[] getReserved3() {
        return reserved3;
    }

    public byte[] getConfigId() {
        return configId;
    }

    public byte[] getIsvProdId() {
        return isvProdId;
    }

    public byte[] getIsvSvn() {
        return isvSvn;
    }

    public byte[] getConfigSvn() {
        return configSvn;
    }

    public byte[] getReserved4() {
        return reserved4;
    }

    public byte[] getIsvFamilyId() {
        return isvFamilyId;
    }

    /**
     * Prints every field, reportData included, as lowercase hex, one per line under a header.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("---------- quote body ----------").append("\n");

        buffer.append("sgxCpuSvn    :").append(Hex.toHexString(sgxCpuSvn)).append("\n");
        buffer.append("miscSelect   :").append(Hex.toHexString(miscSelect)).append("\n");
        buffer.append("reserved1    :").append(Hex.toHexString(reserved1)).append("\n");
        buffer.append("isvExtProdId :").append(Hex.toHexString(isvExtProdId)).append("\n");
        buffer.append("attributes   :").append(Hex.toHexString(attributes)).append("\n");
        buffer.append("mrEncalve    :").append(Hex.toHexString(mrEnclave)).append("\n");
        buffer.append("reserved2    :").append(Hex.toHexString(reserved2)).append("\n");
        buffer.append("mrSigner     :").append(Hex.toHexString(mrSigner)).append("\n");
        buffer.append("reserved3    :").append(Hex.toHexString(reserved3)).append("\n");
        buffer.append("configId     :").append(Hex.toHexString(configId)).append("\n");
        buffer.append("isvProdId    :").append(Hex.toHexString(isvProdId)).append("\n");
        buffer.append("isvSvn       :").append(Hex.toHexString(isvSvn)).append("\n");
        buffer.append("configSvn    :").append(Hex.toHexString(configSvn)).append("\n");
        buffer.append("reserved4    :").append(Hex.toHexString(reserved4)).append("\n");
        buffer.append("isvFamilyId  :").append(Hex.toHexString(isvFamilyId)).append("\n");
        buffer.append("reportData   :").append(Hex.toHexString(reportData)).append("\n");

        return buffer.toString();
    }

}
