/*
 * Sends a byte array to a printer over a raw TCP socket, using host[:port] with a 10 s connect and
 * read timeout, and closes the socket whether or not the write succeeds.
 */
package com.belvobex.pos;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkPrinter {
    private static final int DEFAULT_PORT = 9100;
    private static final int TIMEOUT_MS = 10000;

    public static void print(String address, byte[] bytes) throws IOException {
        String host = address;
        int port = DEFAULT_PORT;
        // An address with several colons stays whole and uses the default port; "host:" or
        // "host:abc" keeps 9100 because parsing fails.
        if (address.contains(":") && address.indexOf(':') == address.lastIndexOf(':')) {
            String[] parts = address.split(":", -1);
            host = parts[0];
            try {
                port = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
            }
        }

        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            OutputStream os = socket.getOutputStream();
            // Write in 1 KB chunks, flushing after each
            int offset = 0;
            int chunkSize = 1024;
            // 2500 bytes go out as 1024, 1024 and 452; an empty array still connects but writes
            // nothing.
            while (offset < bytes.length) {
                int len = Math.min(chunkSize, bytes.length - offset);
                os.write(bytes, offset, len);
                os.flush();
                offset += len;
            }
        } finally {
            socket.close();
        }
    }
}
