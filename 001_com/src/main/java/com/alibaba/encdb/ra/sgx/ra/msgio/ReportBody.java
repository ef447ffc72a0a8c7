/*
 * Splits the report body of an SGX quote into its fixed-offset fields, reserved gaps included, so
 * each region can be read or printed on its own. Quote builds it from bytes 48 to 432 of a quote.
 * DcapRemoteAttestation reads the report data through Quote to check that the enclave bound its
 * public key and the challenge.
 */
package com.alibaba.encdb.ra.sgx.ra.msgio;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

public class ReportBody {

    /**
     * Each field holds its own copy sliced from the constructor's buffer, so later writes to that
     * buffer don't reach it. The getters return these arrays themselves.
     */
    private final byte[] sgxCpuSvn;
    private final byte[] miscSelect;
    private final byte[] reserved1;
    private final byte[] isvExtProdId;
    private final byte[] attributes;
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
     * Offsets are relative to this buffer, not to the whole quote: mrEnclave sits at 64 to 96 here
     * and at 112 to 144 in the quote. Every fixed field ends by offset 320, so any buffer of 320
     * bytes or more fills them all, and a shorter one makes the report-data slice throw.
     */
    public ReportBody(byte[] reportBodyBuffer){
        sgxCpuSvn = Arrays.copyOfRange(reportBodyBuffer, 0, 16);
        miscSelect = Arrays.copyOfRange(reportBodyBuffer, 16, 20);
        reserved1 = Arrays.copyOfRange(reportBodyBuffer, 20, 32);
        isvExtProdId = Arrays.copyOfRange(reportBodyBuffer, 32, 48);
        attributes = Arrays.copyOfRange(reportBodyBuffer, 48, 64);
        mrEnclave = Arrays.copyOfRange(reportBodyBuffer, 64, 96);
        reserved2 = Arrays.copyOfRange(reportBodyBuffer, 96, 128);
        mrSigner = Arrays.copyOfRange(reportBodyBuffer, 128, 160);
        reserved3 = Arrays.copyOfRange(reportBodyBuffer, 160, 192);
        configId = Arrays.copyOfRange(reportBodyBuffer, 192, 256);
        isvProdId = Arrays.copyOfRange(reportBodyBuffer, 256, 258);
        isvSvn = Arrays.copyOfRange(reportBodyBuffer, 258, 260);
        configSvn = Arrays.copyOfRange(reportBodyBuffer, 260, 262);
        // reserved4 spans 42 bytes, from 262 to 304, closing the gap between configSvn and
        // isvFamilyId.
        reserved4 = Arrays.copyOfRange(reportBodyBuffer, 262, 304);
        isvFamilyId = Arrays.copyOfRange(reportBodyBuffer, 304, 320);
        // Report data takes whatever follows offset 320. From Quote's 384-byte slice that is 64
        // bytes, of which checkReportData compares the first 32 against a SHA-256 digest.
        reportData = Arrays.copyOfRange(reportBodyBuffer, 320, reportBodyBuffer.length);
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

    @Override
    public String toString(){
        StringBuffer sb=new StringBuffer();
        sb.append("---------- quote body ----------").append("\n");
        sb.append("sgxCpuSvn    :").append(Hex.toHexString(sgxCpuSvn)).append("\n");
        sb.append("miscSelect   :").append(Hex.toHexString(miscSelect)).append("\n");
        sb.append("reserved1    :").append(Hex.toHexString(reserved1)).append("\n");
        sb.append("isvExtProdId :").append(Hex.toHexString(isvExtProdId)).append("\n");
        sb.append("attributes   :").append(Hex.toHexString(attributes)).append("\n");
        sb.append("mrEncalve    :").append(Hex.toHexString(mrEnclave)).append("\n");
        sb.append("reserved2    :").append(Hex.toHexString(reserved2)).append("\n");
        sb.append("mrSigner     :").append(Hex.toHexString(mrSigner)).append("\n");
        sb.append("reserved3    :").append(Hex.toHexString(reserved3)).append("\n");
        sb.append("configId     :").append(Hex.toHexString(configId)).append("\n");
        sb.append("isvProdId    :").append(Hex.toHexString(isvProdId)).append("\n");
        sb.append("isvSvn       :").append(Hex.toHexString(isvSvn)).append("\n");
        sb.append("configSvn    :").append(Hex.toHexString(configSvn)).append("\n");
        sb.append("reserved4    :").append(Hex.toHexString(reserved4)).append("\n");
        sb.append("isvFamilyId  :").append(Hex.toHexString(isvFamilyId)).append("\n");
        sb.append("reportData   :").append(Hex.toHexString(reportData)).append("\n");
        return sb.toString();
    }

}
