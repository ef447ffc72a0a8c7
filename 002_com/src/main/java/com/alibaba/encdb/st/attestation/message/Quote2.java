/*
 * Splits a quote byte array into fixed-width fields at consecutive offsets and exposes each one,
 * plus a hex dump. The first 48 bytes hold the header fields, bytes 48 to 431 are wrapped as a
 * Quote report body, bytes 432 to 435 hold the signature length, and every byte after that becomes
 * the signature.
 */
package com.alibaba.encdb.st.attestation.message;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/**
 * Quote
 */
public class Quote2 {
    private final byte[] version;
    private final byte[] signType;
    private final byte[] epidGid;
    private final byte[] qeSvn;
    private final byte[] pceSvn;
    private final byte[] xeid;
    private final byte[] basename;
    private final Quote reportBody;
    private final byte[] signatureLen;
    private final byte[] signature;

    public Quote2(byte[] bytes) {
        // Each copyOfRange call takes the old offset as its start and the incremented value as its
        // end, because Java evaluates arguments left to right: version covers bytes 0 to 1,
        // signType 2 to 3, epidGid 4 to 7, qeSvn 8 to 9, pceSvn 10 to 11, xeid 12 to 15, and
        // basename 16 to 47.
        int offset = 0;

        version = Arrays.copyOfRange(bytes, offset, offset += 2);
        signType = Arrays.copyOfRange(bytes, offset, offset += 2);
        epidGid = Arrays.copyOfRange(bytes, offset, offset += 4);
        qeSvn = Arrays.copyOfRange(bytes, offset, offset += 2);
        pceSvn = Arrays.copyOfRange(bytes, offset, offset += 2);
        xeid = Arrays.copyOfRange(bytes, offset, offset += 4);
        basename = Arrays.copyOfRange(bytes, offset, offset += 32);
        // Covers bytes 48 to 431, which is 384 bytes.
        reportBody = new Quote(Arrays.copyOfRange(bytes, offset, offset += 384));
        signatureLen = Arrays.copyOfRange(bytes, offset, offset += 4);
        // Takes every byte from 436 to the end, whatever signatureLen holds, so a 436-byte input
        // yields an empty signature. copyOfRange pads with zeros when the end runs past the array
        // but throws when the start does. Any input shorter than 436 bytes therefore throws at
        // this line or the one above.
        signature = Arrays.copyOfRange(bytes, offset, bytes.length);
    }

    public byte[] getVersion() {
        return version;
    }

    public byte[] getSignType() {
        return signType;
    }

    public byte[] getEpidGid() {
        return epidGid;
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

    public Quote getReportBody() {
        return reportBody;
    }

    public byte[] getSignatureLen() {
        return signatureLen;
    }

    public byte[] getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        // Prints the header fields and the signature first, then appends the report body's own
        // toString output last.
        StringBuffer sb = new StringBuffer();

        sb.append("---------- quote ----------").append("\n");
        sb.append("version      :").append(Hex.toHexString(version)).append("\n");
        sb.append("signType     :").append(Hex.toHexString(signType)).append("\n");
        sb.append("epidGID      :").append(Hex.toHexString(epidGid)).append("\n");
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
