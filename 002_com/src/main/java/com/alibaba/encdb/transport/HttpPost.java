package com.alibaba.encdb.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP POST of a JSON text body; the reply body is read in the same charset.
 */
public class HttpPost {
    private final String url;
    private final String charset;
    /**
     * If setBody is never called, execute posts an empty body.
     */
    private String body = "";

    public HttpPost(String url, String charset) {
        this.url = url;
        this.charset = charset;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Returns the reply body; a status other than 2xx throws, with the reply in the message.
     */
    public String execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The declared charset must match the one used to encode the body below.
            conn.setRequestProperty("Content-Type", "application/json; charset=" + charset);
            try (OutputStream out = conn.getOutputStream()) {
                // An unknown charset name fails here with an IOException, before any reply is
                // read.
                out.write(body.getBytes(charset));
            }
            int status = conn.getResponseCode();
            // Any status from 200 to 299 counts as success.
            boolean ok = status / 100 == 2;
            try (InputStream in = ok ? conn.getInputStream() : conn.getErrorStream()) {
                // getErrorStream can return null when the server sent no body, so the message then
                // carries an empty reply.
                String reply = in == null ? "" : new String(in.readAllBytes(), charset);
                if (!ok) {
                    throw new IOException("HTTP " + status + " from " + url + ": " + reply);
                }
                return reply;
            }
        } finally {
            // Runs on every path, including the throw for a non-2xx status.
            conn.disconnect();
        }
    }
}
