package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a network receipt printer (raw TCP, port 9100 on a real one): a listener on a
 * loopback port that keeps every byte it receives, for the tests and the start command.
 */
public class LoopbackPrinter implements Closeable {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int jobs;

    public LoopbackPrinter() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "loopback-printer");
        thread.setDaemon(true);
        thread.start();
    }

    /** The printer's address as the app writes it: host:port. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream job = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) job.write(buf, 0, n);
                synchronized (this) {
                    job.writeTo(received);
                    jobs++;
                    notifyAll();
                }
            } catch (IOException e) {
                // A closed listener ends the loop; a broken connection keeps what it got.
            }
        }
    }

    /** Connections received and read to their end so far. */
    public synchronized int jobs() {
        return jobs;
    }

    /** Waits until at least the given number of connections have ended, or the time is up. */
    public synchronized int awaitJobs(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (jobs < count && System.currentTimeMillis() < end) wait(50);
        return jobs;
    }

    /** Returns the bytes received since the last call and forgets them. */
    public synchronized byte[] take() {
        byte[] out = received.toByteArray();
        received.reset();
        return out;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
