/*
 * Splits a raw SGX quote buffer into fixed-offset header fields and hands the 384 bytes at offsets
 * 48 to 432 to ReportBody for the enclave's own fields. Each field is its own copy, but the
 * getters return those arrays directly, so a caller that edits one changes what this Quote holds.
 */
package com.alibaba.encdb.ra.sgx.ra.msgio;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

public class Quote {

    private final byte[] version;
    private final byte[] signType;
    private final byte[] epidGID;
    private final byte[] qeSvn;
    private final byte[] pceSvn;
    private final byte[] xeid;
    private final byte[] basename;
    private final ReportBody reportBody;
    private final byte[] signatureLen;
    private final byte[] signature;

    /**
     * Header fields fill offsets 0 to 48, for example epidGID at 4 to 8 and basename at 16 to 48.
     * Any buffer shorter than 436 bytes makes one of the slices throw, so a Quote is only built
     * from a buffer holding at least the header, the report body and the length field.
     */
    public Quote(byte[] quoteBuffer){

        version = Arrays.copyOfRange(quoteBuffer, 0, 2);
        signType = Arrays.copyOfRange(quoteBuffer, 2, 4);
        epidGID = Arrays.copyOfRange(quoteBuffer, 4, 8);
        qeSvn = Arrays.copyOfRange(quoteBuffer, 8, 10);
        pceSvn = Arrays.copyOfRange(quoteBuffer, 10, 12);
        xeid = Arrays.copyOfRange(quoteBuffer, 12, 16);
        basename = Arrays.copyOfRange(quoteBuffer, 16, 48);
        reportBody = new ReportBody(Arrays.copyOfRange(quoteBuffer, 48, 432));
        signatureLen = Arrays.copyOfRange(quoteBuffer, 432, 436);
        // The signature takes every byte from offset 436 to the end, so a 436-byte buffer gives an
        // empty signature. The value in signatureLen plays no part in this split.
        signature = Arrays.copyOfRange(quoteBuffer, 436, quoteBuffer.length);
    }

    public byte[] getVersion() {
        return version;
    }

    public byte[] getSignType() {
        return signType;
    }

    public byte[] getEpidGID() {
        return epidGID;
    }

    public byte[] getQeSvn() {
        return qeSvn;
    }

    public byte[] getPceSvn() {
        return pceSvn;
    }

    public byte[] getXeid() {
        return xeid;
    }

    public byte[] getBasename() {
        return basename;
    }

    public ReportBody getReportBody() {
        return reportBody;
    }

    public byte[] getSignatureLen() {
        return signatureLen;
    }

    public byte[] getSignature() {
        return signature;
    }

    @Override
    public String toString(){
        StringBuffer sb=new StringBuffer();
        sb.append("---------- quote ----------").append("\n");
        sb.append("version      :").append(Hex.toHexString(version)).append("\n");
        sb.append("signType     :").append(Hex.toHexString(signType)).append("\n");
        sb.append("epidGID      :").append(Hex.toHexString(epidGID)).append("\n");
        sb.append("qeSvn        :").append(Hex.toHexString(qeSvn)).append("\n");
        sb.append("pceSvn       :").append(Hex.toHexString(pceSvn)).append("\n");
        sb.append("xeid         :").append(Hex.toHexString(xeid)).append("\n");
        sb.append("basename     :").append(Hex.toHexString(basename)).append("\n");
        sb.append("signatureLen :").append(Hex.toHexString(signatureLen)).append("\n");
        sb.append("signature    :").append(Hex.toHexString(signature)).append("\n");
        sb.append("reportBody   :").append("\n");
        sb.append(reportBody.toString());
        return sb.toString();
    }
}
