/*
 * Runs SGX DCAP remote attestation against the enclave reached through the EncdbSDK key manager. A
 * run asks the key manager for the enclave's public key, RA type and quote, then sends the quote
 * to a quote-verification service over a fresh SpsRemoteServerClient. On a passing result it
 * checks that the quote's report data binds that key and the challenge, and only then optionally
 * imports a master encryption key. Setters supply the SDK, service address and port, request id
 * and challenge; crypto, spsAddr and spsPort must be set before any run. The ForTest variants skip
 * some of these steps and print to standard output.
 */
package com.alibaba.encdb.ra2;

import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.ra2.exception.RaException;
import com.alibaba.encdb.ra2.result.DcapRemoteAttestationResultEnum;
import com.alibaba.encdb.ra2.sps.SpsClient;
import com.alibaba.encdb.ra2.sps.SpsRemoteServerClient;
import com.alibaba.encdb.json.JsonMap;
import com.alibaba.encdb.cipher.HashAlgo;
import com.alibaba.encdb.common.HashUtil;
import com.alibaba.encdb.ra.sgx.ra.msgio.Quote;
import com.google.protobuf.ByteString;

import io.grpc.sps.quoteverification.QuoteVerificationReply;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @Description: dcap rclient
 */

public class DcapRemoteAttestation {
    /**
     * Host and port are handed to a new SpsRemoteServerClient on every run, and that client is
     * shut down before the run ends.
     */
    private String spsAddr = null;
    private int spsPort; 
    private String pccsAddr = null;
    private EncdbSDK crypto = null;
    private SpsClient spsclient = null;
    /**
     * raChallenge goes to the enclave with the key request and is hashed again in checkReportData,
     * so the enclave must bind exactly this string for a run to pass.
     */
    private String requestId = "1";
    private String raChallenge = "dcapRemoteAttestation";
    /**
     * Reset to DCAP_RA_FAILED at the start of each run and set to DCAP_RA_SUCCESS only after the
     * service passes the quote and, where checked, the report data matches. An exception leaves it
     * failed.
     */
    private DcapRemoteAttestationResultEnum raStatus;

    public String getSpsAddr() {
        return spsAddr;
    }

    public void setSpsAddr(String spsAddr) {
        this.spsAddr = spsAddr;
    }

    public int getSpsPort() {
        return spsPort;
    }

    public void setSpsPort(int spsPort) {
        this.spsPort = spsPort;
    }

    public String getPccsAddr() {
        return pccsAddr;
    }

    public void setPccsAddr(String pccsAddr) {
        this.pccsAddr = pccsAddr;
    }

    public EncdbSDK getCrypto() {
        return crypto;
    }

    public void setCrypto(EncdbSDK crypto) {
        this.crypto = crypto;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getRaChallenge() {
        return raChallenge;
    }

    public void setRaChallenge(String raChallenge) {
        this.raChallenge = raChallenge;
    }

    /**
     * This factory is the only way to get an instance. Every field starts at its default, so the
     * setters must run before any attestation.
     */
    public static DcapRemoteAttestation newInstance() {
        return new DcapRemoteAttestation();
    }

    private DcapRemoteAttestation() {

    }

    /**
     * A verified quote speaks for the returned public key and this challenge only if its report
     * data begins with SHA-256(public key PEM | challenge).
     */
    private void checkReportData(byte[] quote, String publicKeyPem) throws Exception {
        // The digest input is the PEM text followed directly by the challenge, with no separator,
        // encoded as UTF-8, giving 32 bytes. Arrays.copyOf trims the 64-byte report data of a full
        // quote to those 32 before MessageDigest.isEqual compares them.
        byte[] bound = HashUtil.hash(HashAlgo.SHA256, (publicKeyPem + raChallenge).getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(bound, Arrays.copyOf(new Quote(quote).getReportBody().getReportData(), bound.length))) {
            throw new RaException("quote report data does not bind the enclave public key and challenge");
        }
    }

    private boolean doRemoteAttestation(byte[] mek) throws Exception {
        // Set first so that any exception below leaves the status failed.
        raStatus = DcapRemoteAttestationResultEnum.DCAP_RA_FAILED;
        JsonMap pukObj = crypto.getKeyManager().getEnclavePublicKey(requestId, raChallenge);
        JsonMap platformPubKey = pukObj.getJSONObject("PlatformPublicKey");
        String raType = pukObj.getString("PublicKeyRaType");
        byte[] quote = Utils.base64ToBytes(pukObj.getString("QuoteBase64"));
        String publicKeyPem = platformPubKey.getString("EncryptPublicKeyPem");
        // The type is checked before any network call, so a non-DCAP key never reaches the
        // verification service.
        if (!raType.equals("SGX-DCAP")) {
            throw new RaException("raType is not SGX-DCAP");
        }

        QuoteVerificationReply response = null;
        SpsRemoteServerClient client = new SpsRemoteServerClient(this.spsAddr, this.spsPort);

        try {
            List<ByteString> quoteArray = new ArrayList();
            quoteArray.add(ByteString.copyFrom(quote));
            response = client.doQuoteVerification(quoteArray);
        } finally {
            // Shutting down in finally releases the client even when doQuoteVerification throws.
            client.shutdown();
        }

        // A null reply and any QV result other than 0 both throw; only 0 goes on to the
        // report-data check.
        if (response == null) {
            throw new RaException("doQuoteVerification error");
        } else if (response.getQvResult() == 0) {
            // Runs before the status flips and before the key import, so a master encryption key
            // is imported only after the quote is shown to bind this public key and challenge.
            checkReportData(quote, publicKeyPem);
            raStatus = DcapRemoteAttestationResultEnum.DCAP_RA_SUCCESS;
            if (mek!=null) {
                // A false return from the import becomes an exception, so a true result means the
                // key was imported whenever one was given.
                boolean ret = crypto.getKeyManager().importMasterEncryptionKey(mek, false);
                if (!ret)
                    throw new RaException("Error in MEK_PROVISION");
            }
            return true;
        } else {
            throw new RaException("Error in quote verification:" + response.getResultMessageList().toString());
        }
    }

           /**
     * 远程证明并注入MEK.
     * 
     * @return boolean ：成功 true ; 失败则抛出异常
     */
    public boolean doRemoteAttestationWithMek(byte[] mek) throws Exception {
        // Null is rejected here because doRemoteAttestation reads a null mek as the attest-only
        // case.
        if (mek == null) {
            throw new RaException("Mek is null");
        }
        return doRemoteAttestation(mek);
    }

     /**
     * 远程证明. 仅做远程证明，不注入MEK.
     * 
     * @return boolean ：成功 true ; 失败则抛出异常
     */
    public boolean doRemoteAttestationWithoutMek() throws Exception {
        return doRemoteAttestation(null);
    }

    /**
     * Verifies a quote read whole from a file, 2048 bytes at a time, and prints the outcome
     * instead of throwing. It skips the report-data check and never sets raStatus to success.
     */
    private void doRemoteAttestationForTest(String quoteFilePath) throws Exception{
            raStatus = DcapRemoteAttestationResultEnum.DCAP_RA_FAILED;
            File file = new File(quoteFilePath); 
            InputStream inputStream = new FileInputStream(file);
            BufferedInputStream in = new BufferedInputStream(inputStream);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = null;
            int len = 0;
            byte[] buf = new byte[2048];
            try {
                while((len = in.read(buf)) != -1) {
                    byteArrayOutputStream.write(buf,0,len);
                }
            } finally {
                in.close();
            }
            byteArrayOutputStream.flush();
            buffer = byteArrayOutputStream.toByteArray();

            QuoteVerificationReply response = null;
            SpsRemoteServerClient client = new SpsRemoteServerClient(this.spsAddr, this.spsPort);

            try {
                List<ByteString> quoteArray = new ArrayList();
                quoteArray.add(ByteString.copyFrom(buffer));
                response = client.doQuoteVerification(quoteArray);
            } finally {
                client.shutdown();
            }
            if (response.getQvResult() == 0) {
                System.out.println("qv success");
            } else {
                System.out.println("qv fail");
            }


    }

    /**
     * Public entry to the file-based check. It returns nothing, so its outcome shows only in the
     * printed line.
     */
    public void doRemoteAttestationWithoutMekForTest(String quoteFilePath) throws Exception{
        doRemoteAttestationForTest(quoteFilePath);
    }

   
    /**
     * Follows the same path as an attest-only run, but prints the quote in Base64 before it is
     * sent for verification.
     */
    public boolean doRemoteAttestationForTestA() throws Exception {
        raStatus = DcapRemoteAttestationResultEnum.DCAP_RA_FAILED;
        JsonMap pukObj = crypto.getKeyManager().getEnclavePublicKey(requestId, raChallenge);
        JsonMap platformPubKey = pukObj.getJSONObject("PlatformPublicKey");
        String raType = pukObj.getString("PublicKeyRaType");
        byte[] quote = Utils.base64ToBytes(pukObj.getString("QuoteBase64"));
        System.out.println("待校验的 Base64 quote for RA:");
        System.out.println("-----------------------");
        System.out.println(Utils.bytesTobase64(quote));
        System.out.println("-----------------------");
        String publicKeyPem = platformPubKey.getString("EncryptPublicKeyPem");
        if (!raType.equals("SGX-DCAP")) {
            throw new RaException("raType is not SGX-DCAP");
        }

        QuoteVerificationReply response = null;
        SpsRemoteServerClient client = new SpsRemoteServerClient(this.spsAddr, this.spsPort);

        try {
            List<ByteString> quoteArray = new ArrayList();
            quoteArray.add(ByteString.copyFrom(quote));
            response = client.doQuoteVerification(quoteArray);
        } finally {
            client.shutdown();
        }

        if (response == null) {
            throw new RaException("doQuoteVerification error");
        } else if (response.getQvResult() == 0) {
            checkReportData(quote, publicKeyPem);
            raStatus = DcapRemoteAttestationResultEnum.DCAP_RA_SUCCESS;
            return true;
        } else {
            throw new RaException("Error in quote verification:" + response.getResultMessageList().toString());
        }
    }

     /**
     * 远程证明. 仅做远程证明，不注入MEK.
     * 
     * @return boolean ：成功 true ; 失败则抛出异常
     */
    public boolean doRemoteAttestationForTestB(String base64_quote) throws Exception {
        // Verifies a caller-supplied Base64 quote with no public key at hand, so there is no
        // report-data check. Success here means only that the service passed the quote.
        raStatus = DcapRemoteAttestationResultEnum.DCAP_RA_FAILED;
        System.out.println("待校验的 Base64 quote for RA:");
        System.out.println("-----------------------");
        System.out.println(base64_quote);
        System.out.println("-----------------------");


        QuoteVerificationReply response = null;
        SpsRemoteServerClient client = new SpsRemoteServerClient(this.spsAddr, this.spsPort);

        try {
            List<ByteString> quoteArray = new ArrayList();
            quoteArray.add(ByteString.copyFrom(Utils.base64ToBytes(base64_quote)));
            response = client.doQuoteVerification(quoteArray);
        } finally {
            client.shutdown();
        }

        if (response == null) {
            throw new RaException("doQuoteVerification error");
        } else if (response.getQvResult() == 0) {
            raStatus = DcapRemoteAttestationResultEnum.DCAP_RA_SUCCESS;
            return true;
        } else {
            throw new RaException("Error in quote verification:" + response.getResultMessageList().toString());
        }
    }
        
}
