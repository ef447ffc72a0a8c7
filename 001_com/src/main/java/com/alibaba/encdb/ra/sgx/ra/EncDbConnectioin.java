package com.alibaba.encdb.ra.sgx.ra;

import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.json.JsonMap;
import com.alibaba.encdb.json.JsonUtils;
import com.alibaba.encdb.transport.ConnectionTransport;
import com.alibaba.encdb.transport.MessageTypes;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Relays the RA messages through the enclave's message API (SELECT DB_PROCESS_MSG_API(?)), one
 * message a call, over one database connection (the enclave keeps the exchange per session).
 * Request: {"request_type": 16 + step, "ra_msg": base64}, where step is the number of the RA
 * message sent: 0 (empty, starts the exchange; the enclave answers msg1), 2 (msg2; answered by
 * msg3), 4 (msg4; answered by an acknowledgement, AES-CMAC under MK of msg4).
 * Reply: {"ra_msg": base64}.
 */
public class EncDbConnectioin {

    /**
     * The enclave keeps RA state per session, so every step of one exchange must use this one
     * connection.
     */
    private final ConnectionTransport transport;

    public EncDbConnectioin(Connection connection) {
        this.transport = new ConnectionTransport(connection);
    }

    public byte[] sendRead(byte[] message) throws SQLException {
        return transport.send(message);
    }

    public byte[] unPackageMessage(byte[] reply) {
        // The reply must be UTF-8 JSON whose "ra_msg" holds base64.
        return Utils.base64ToBytes(JsonUtils.parseMap(new String(reply, StandardCharsets.UTF_8)).getString("ra_msg"));
    }

    public byte[] packageMessage(int step, byte[] message) {
        JsonMap request = new JsonMap();
        // step must be 0, 2 or 4, giving request types 16, 18 and 20. Step 0 carries an empty
        // message.
        request.put("request_type", MessageTypes.RA_MSG0 + step);
        request.put("ra_msg", Utils.bytesTobase64(message));
        return request.toJsonString().getBytes(StandardCharsets.UTF_8);
    }
}
