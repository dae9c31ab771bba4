package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The program as the README starts it (host stand-in with the module wiring, port 0), shared by
 * every test of one run, and a small HTTP client for its services.
 */
public final class RunningHost {

    /**
     * Shared by request bodies and replies, so both sides use the same Jackson settings.
     */
    public static final ObjectMapper JSON = new ObjectMapper();
    private static HostServer server;

    private RunningHost() {
    }

    /**
     * Synchronized so tests on several threads start only one server; port 0 lets the system pick
     * a free port, read back through getBaseUrl.
     */
    public static synchronized HostServer get() throws Exception {
        if (server == null) {
            server = new HostServer(0).start();
        }
        return server;
    }

    /** One HTTP exchange: the status code and the body text. */
    public static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public JsonNode json() throws IOException {
            return JSON.readTree(body);
        }
    }

    public static Reply call(String method, String path, Object body) throws Exception {
        return call(method, path, body, null);
    }

    /** Sends a request to /rest + path as the given user (null: the default user). */
    public static Reply call(String method, String path, Object body, String user) throws Exception {
        // The path is appended as is, so it must begin with a slash.
        HttpURLConnection http = (HttpURLConnection) new URL(get().getBaseUrl() + "/rest" + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Accept", "application/json, text/plain");
        if (user != null) {
            // The password is always "x"; user "u" gives "Basic dTp4".
            http.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                // A String is sent as ready JSON text; any other object is written by Jackson.
                out.write(body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(body));
            }
        }
        int status = http.getResponseCode();
        // getInputStream throws for statuses of 400 and up, so those read the error stream, which
        // can be null without a body; the text is then empty.
        InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(text);
        }
        // Decoded as UTF-8 whatever charset the reply declares.
        return new Reply(status, text.toString(StandardCharsets.UTF_8));
    }
}
