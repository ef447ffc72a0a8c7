/*
 * Posts a packed message as UTF-8 text to the keystore URL from the KsConnection and reads a JSON
 * reply with status and body fields. A zero status returns body as UTF-8 bytes. A nonzero status
 * or an IOException becomes a KeystoreException. Both the request and the reply are logged at info
 * level, and setResponse and getResponse do nothing here.
 */
package com.alibaba.encdb.transport;

import com.alibaba.encdb.common.KsConnection;
import com.alibaba.encdb.exception.KeystoreException;
import com.alibaba.encdb.json.JsonMap;
import com.alibaba.encdb.json.JsonUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KsConnectionTransport implements Channel2 {
    private static Logger logger = LoggerFactory.getLogger(KsConnectionTransport.class);

    private final KsConnection ksConnection;

    public KsConnectionTransport(KsConnection ksConnection) {
        this.ksConnection = ksConnection;
    }

    @Override
    public void setResponse(byte[] msg) {
    }

    @Override
    public byte[] getResponse() {
        return null;
    }

    @Override
    public byte[] send(byte[] packedMsg) throws Exception {
        return sendOverHttp(packedMsg);
    }

    private byte[] sendOverHttp(byte[] packedMsg) throws KeystoreException {
        String msgStr = new String(packedMsg, StandardCharsets.UTF_8);
        logger.info(msgStr);
        try {
            HttpPost post = new HttpPost(ksConnection.getUrl(), "utf-8");
            post.setBody(msgStr);
            String retMsg = post.execute();
            logger.info(retMsg);

            JsonMap jsonRetMsg = JsonUtils.parseObject(retMsg);
            // A missing status field reads as 0 through getInt, so it is treated as success.
            int retStatus = jsonRetMsg.getInt("status");
            if (retStatus != 0) {
                throw new KeystoreException(jsonRetMsg.getString("body"),
                        String.valueOf(retStatus));
            }
            String retBody = jsonRetMsg.getString("body");
            return retBody.getBytes(StandardCharsets.UTF_8);

        } catch (IOException ioException) {
            // The KeystoreException carries only the IOException's message text.
            throw new KeystoreException(ioException.getMessage());
        }
    }
}
