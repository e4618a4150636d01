package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the shop's POS server, on a loopback port: it serves a small POS page with a script
 * that uses a private method, and the print relay's job queue. A job that another till posts
 * (POST api/print-relay/jobs {"target","data"}) is queued; GET api/print-relay/jobs with the
 * relay's token hands the queued jobs out (any other token gets 401); the results posted back to
 * api/print-relay/jobs/&lt;id&gt; are recorded.
 */
public class PosServer implements Closeable {
    public static final String SCRIPT = "class Till {\n"
            + "  #total(items) { return items.reduce((a, b) => a + b, 0); }\n"
            + "  show(items) { document.title = 'Total ' + this.#total(items); }\n"
            + "}\n"
            + "new Till().show([1, 2]);\n";
    private static final String PAGE = "<!DOCTYPE html><html><head><title>POS</title>"
            + "<script src=\"app.js\"></script></head><body><h1>POS</h1></body></html>";
    private static final String JOBS = "/api/print-relay/jobs";

    private final HttpServer http;
    private final String token;
    private final List<JSONObject> queue = new ArrayList<>();
    private final Map<String, String> results = new HashMap<>();
    private int nextId = 1;

    public PosServer(String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Queues a print job for the relay, as another till would; returns its id. */
    public synchronized String addJob(String target, String base64) {
        String id = "job" + nextId++;
        queue.add(new JSONObject(Map.of("id", id, "target", target, "data", base64)));
        return id;
    }

    /** The result the relay posted for a job, or null while there is none. */
    public synchronized String result(String id) {
        return results.get(id);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (JSONException e) {
            send(ex, 400, "text/plain", e.getMessage());
        }
    }

    private void route(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = read(ex.getRequestBody());
        boolean authorized = ("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"));
        if (path.equals("/")) {
            send(ex, 200, "text/html", PAGE);
        } else if (path.equals("/app.js")) {
            send(ex, 200, "application/javascript", SCRIPT);
        } else if (path.equals(JOBS) && method.equals("POST")) {
            JSONObject job = new JSONObject(body);
            send(ex, 201, "application/json", new JSONObject()
                    .put("id", addJob(job.optString("target"), job.optString("data"))).toString());
        } else if (!path.startsWith(JOBS)) {
            send(ex, 404, "text/plain", "not found");
        } else if (!authorized) {
            send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
        } else if (path.equals(JOBS)) {
            JSONArray jobs;
            synchronized (this) {
                jobs = new JSONArray(queue);
                queue.clear();
            }
            send(ex, 200, "application/json", new JSONObject().put("jobs", jobs).toString());
        } else {
            synchronized (this) {
                results.put(path.substring(JOBS.length() + 1), body);
            }
            send(ex, 200, "application/json", "{}");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
