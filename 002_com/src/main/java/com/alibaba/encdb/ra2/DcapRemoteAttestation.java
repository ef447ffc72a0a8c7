package com.alibaba.encdb.ra2;

import static com.alibaba.encdb.ra2.constants.RaConstants.Encrypt_Public_Key_Pem;
import static com.alibaba.encdb.ra2.constants.RaConstants.Platform_Public_Key;
import static com.alibaba.encdb.ra2.constants.RaConstants.Public_Key_Ra_Type;
import static com.alibaba.encdb.ra2.constants.RaConstants.Quote_Base64;

import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.ra2.exception.RaException;
import com.alibaba.encdb.ra2.result.DcapRemoteAttestationResultEnum;
import com.alibaba.encdb.ra2.sps.SpsClient;
import com.alibaba.encdb.ra2.sps.SpsRemoteServerClient;
import com.alibaba.encdb.json.JsonMap;
import com.google.protobuf.ByteString;

import io.grpc.quoteverification.sh;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcapRemoteAttestation {
    private static Logger logger = LoggerFactory.getLogger(DcapRemoteAttestation.class);
    private String spsAddr = null;
    private int spsPort;
    private String pccsAddr = null;

    private EncdbSDK crypto = null;
    private SpsClient spsclient = null;
    private String requestId = "1";
    private String raChallenge = "dcapRemoteAttestation";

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

    public static DcapRemoteAttestation newInstance() {
        return new DcapRemoteAttestation();
    }

    private DcapRemoteAttestation() {
    }

    private boolean doRemoteAttestation(byte[] mek) throws Exception {
        this.raStatus = DcapRemoteAttestationResultEnum.DCAP_RA_FAILED;
        JsonMap pukObj = crypto.getKeyManager().getEnclavePublicKey(requestId, raChallenge);

        JsonMap platformPubKey = new JsonMap();
        platformPubKey = pukObj.getMap(Platform_Public_Key);
        String raType = pukObj.getString(Public_Key_Ra_Type);
        String quote_base64 = pukObj.getString(Quote_Base64);
        byte[] quote = Utils.base64ToBytes(quote_base64);
        platformPubKey.getString(Encrypt_Public_Key_Pem);

        if (!raType.equals("SGX-DCAP")) {
            throw new RaException("raType is not SGX-DCAP");
        }
        SpsRemoteServerClient client = new SpsRemoteServerClient(spsAddr, spsPort);
        sh response = null;
        try {
            List<ByteString> quoteArray = new ArrayList<>();
            quoteArray.add(ByteString.copyFrom(quote));
            response = client.doQuoteVerification(quoteArray);
        } finally {
            client.shutdown();
        }

        if (response == null) {
            throw new RaException("doQuoteVerification error");
        }

        if (response.s() == 0) {
            this.raStatus = DcapRemoteAttestationResultEnum.DCAP_RA_SUCCESS;
            if (mek != null) {
                boolean ret = crypto.getKeyManager().importMasterEncryptionKey(mek, false);
                if (ret == false) {
                    throw new RaException("Error in MEK_PROVISION");
                }
            }
            return true;
        } else {
            throw new RaException("Error in quote verification:" + response.sdZ_5().toString());
        }
    }

    public boolean doRemoteAttestationWithMek(byte[] mek) throws Exception {
        if (mek == null) {
            throw new RaException("Mek is null");
        }
        return doRemoteAttestation(mek);
    }

    public boolean doRemoteAttestationWithoutMek() throws Exception {
        return doRemoteAttestation(null);
    }

    private void doRemoteAttestationForTest(String quoteFilePath) throws Exception {
        this.raStatus = DcapRemoteAttestationResultEnum.DCAP_RA_FAILED;

        File file = new File(quoteFilePath);
        InputStream inputStream = new FileInputStream(file);
        BufferedInputStream in = new BufferedInputStream(inputStream);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = null;
        int len = 0;

        byte[] buf = new byte[2048];
        try {
            while ((len = in.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
        byteArrayOutputStream.flush();
        buffer = byteArrayOutputStream.toByteArray();

        int qvResult = 0; // 校验结果
        SpsRemoteServerClient client = new SpsRemoteServerClient(spsAddr, spsPort);
        sh response = null;
        try {
            List<ByteString> quoteArray = new ArrayList<>();
            quoteArray.add(ByteString.copyFrom(buffer));
            response = client.doQuoteVerification(quoteArray);
        } finally {
            client.shutdown();
        }

        if (response.s() == 0) {
            logger.debug("qv success");
        } else {
            logger.debug("qv fail");
        }
    }

    public void doRemoteAttestationWithoutMekForTest(String quoteFilePath) throws Exception {
        doRemoteAttestationForTest(quoteFilePath);
    }

    public boolean doRemoteAttestationForTestA() throws Exception {
        this.raStatus = DcapRemoteAttestationResultEnum.DCAP_RA_FAILED;
        JsonMap pukObj = crypto.getKeyManager().getEnclavePublicKey(requestId, raChallenge);

        JsonMap platformPubKey = new JsonMap();
        platformPubKey = pukObj.getMap(Platform_Public_Key);
        String raType = pukObj.getString(Public_Key_Ra_Type);
        String quote_base64 = pukObj.getString(Quote_Base64);
        byte[] quote = Utils.base64ToBytes(quote_base64);

        logger.debug("待校验的 Base64 quote for RA:");
        logger.debug("-----------------------");
        logger.debug(Utils.bytesTobase64(quote));
        logger.debug("-----------------------");
        platformPubKey.getString(Encrypt_Public_Key_Pem);

        if (!raType.equals("SGX-DCAP")) {
            throw new RaException("raType is not SGX-DCAP");
        }

        SpsRemoteServerClient client = new SpsRemoteServerClient(spsAddr, spsPort);
        sh response = null;
        try {
            List<ByteString> quoteArray = new ArrayList<>();
            quoteArray.add(ByteString.copyFrom(quote));
            response = client.doQuoteVerification(quoteArray);
        } finally {
            client.shutdown();
        }

        if (response == null) {
            throw new RaException("doQuoteVerification error");
        }
        if (response.s() == 0) {
            this.raStatus = DcapRemoteAttestationResultEnum.DCAP_RA_SUCCESS;
            return true;
        } else {
            throw new RaException("Error in quote verification:" + response.sdZ_5().toString());
        }
    }

    public boolean doRemoteAttestationForTestB(String base64Quote) throws Exception {
        this.raStatus = DcapRemoteAttestationResultEnum.DCAP_RA_FAILED;

        logger.debug("待校验的 Base64 quote for RA:");
        logger.debug("-----------------------");
        logger.debug(base64Quote);
        logger.debug("-----------------------");

        SpsRemoteServerClient client = new SpsRemoteServerClient(spsAddr, spsPort);
        sh response = null;
        try {
            List<ByteString> quoteArray = new ArrayList<>();
            quoteArray.add(ByteString.copyFrom(Utils.base64ToBytes(base64Quote)));
            response = client.doQuoteVerification(quoteArray);
        } finally {
            client.shutdown();
        }

        if (response == null) {
            throw new RaException("doQuoteVerification error");
        }
        if (response.s() == 0) {
            this.raStatus = DcapRemoteAttestationResultEnum.DCAP_RA_SUCCESS;
            return true;
        } else {
            throw new RaException("Error in quote verification:" + response.sdZ_5().toString());
        }
    }
}
