/*
 * Sends HTTPS requests, mostly to Microsoft Graph, and turns failed responses into IOExceptions
 * that users can read. request checks the address, adds a bearer token only for Graph URLs, writes
 * an optional body and returns a Reply that owns the connection until it is closed; callers read
 * that Reply as JSON or as a stream. For failed statuses, failure(Reply, stage) joins a fixed
 * message for each status with cleaned fields from the Graph error body into a Problem. message
 * renders either kind of exception as localized text.
 */
package bg.zaldalix.viewer;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Small Microsoft Graph transport for bounded OneDrive API responses. */
class OneDriveHttp {
    /**
     * Graph base address; its /v1.0 path is the prefix that graph() requires before a token may be
     * sent.
     */
    static final String GRAPH = "https://graph.microsoft.com/v1.0";
    /**
     * Timeouts in milliseconds: 20 seconds to connect and 45 seconds between reads.
     */
    private static final int CONNECT = 20000;
    private static final int READ = 45000;
    /**
     * 4 MiB, or 4,194,304 bytes, is the most that json() will buffer.
     */
    private static final int MAX_JSON = 4 * 1024 * 1024;

    /** HTTP response whose body remains streamable until closed. */
    static final class Reply implements Closeable {
        final int status;
        final InputStream body;
        /**
         * Raw Location header or null; it is not checked here.
         */
        final String location;
        /**
         * Runs after the body is closed; request passes the connection's disconnect here.
         */
        private final Runnable close;

        Reply(int status, InputStream body, String location, Runnable close) {
            this.status = status;
            // A missing stream, such as an error response with no body, becomes an empty one, so
            // json() and close() need no null checks.
            this.body = body != null ? body : new ByteArrayInputStream(new byte[0]);
            this.location = location;
            this.close = close;
        }

        /**
         * Reads the rest of the body, so a second call sees an empty stream and fails as invalid
         * JSON.
         */
        JSONObject json() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // The check runs before each write, so the buffer never goes past MAX_JSON; with
            // 4,190,000 bytes already buffered, an 8,192-byte read exceeds the 4,304 bytes left
            // and fails.
            while ((read = body.read(buffer)) != -1) {
                // Limit the amount of metadata buffered in memory.
                if (read > MAX_JSON - out.size())
                    throw new IOException("OneDrive returned too much metadata.");
                out.write(buffer, 0, read);
            }
            try {
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("OneDrive returned an invalid response.");
            }
        }

        @Override
        public void close() throws IOException {
            // The finally block releases the connection even when closing the body throws.
            try {
                body.close();
            } finally {
                if (close != null) close.run();
            }
        }
    }

    /** Parse a returned or header URL and require an HTTPS URL. */
    static URL https(String value) throws IOException {
        try {
            URL url = new URL(value);
            if (!"https".equals(url.getProtocol()) ||
                    url.getHost().isEmpty() || url.getUserInfo() != null ||
                    (url.getPort() != -1 && url.getPort() != 443) ||
                    url.getRef() != null) {
                throw new IOException("OneDrive returned an invalid secure URL.");
            }
            return url;
        } catch (MalformedURLException e) {
            throw new IOException("OneDrive returned an invalid secure URL.");
        }
    }

    /**
     * True only for https on graph.microsoft.com in any letter case, on the default port or 443,
     * with no user info and a path under /v1.0/; a /beta/me path returns false.
     */
    static boolean graph(URL url) {
        return "https".equals(url.getProtocol()) &&
                "graph.microsoft.com".equalsIgnoreCase(url.getHost()) &&
                (url.getPort() == -1 || url.getPort() == 443) &&
                url.getUserInfo() == null && url.getPath().startsWith("/v1.0/");
    }

    /**
     * Opens one connection and returns its status, body stream and Location header; the caller
     * must close the Reply to disconnect. bodyOffset and bodyLength pick the slice of body to
     * send, and a null body sends nothing.
     */
    Reply request(String method, String address, String bearer,
                  Map<String, String> headers, byte[] body,
                  int bodyOffset, int bodyLength) throws IOException {
        // The address must pass https() before any network work begins.
        URL url = https(address);
        // Only Graph endpoints may ever receive a Bearer token.
        if (bearer != null && !graph(url)) {
            throw new IOException("Refusing to send Microsoft credentials outside Microsoft Graph.");
        }
        HttpsURLConnection connection = null;
        try {
            // A thread that is already interrupted fails here, before any connection opens.
            if (Thread.currentThread().isInterrupted())
                throw new IOException("OneDrive operation cancelled.");
            connection = (HttpsURLConnection) url.openConnection();
            // Redirects are not followed automatically, so Authorization is
            // never forwarded to another host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT);
            connection.setReadTimeout(READ);
            connection.setRequestMethod(method);
            // Accept is set first, so a caller header with the same name replaces it.
            connection.setRequestProperty("Accept", "application/json");
            if (bearer != null)
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            if (headers != null) for (Map.Entry<String, String> header : headers.entrySet()) {
                // Caller headers may not carry their own credentials in any letter case, so the
                // only Authorization sent is the bearer checked above.
                if ("authorization".equalsIgnoreCase(header.getKey()))
                    throw new IOException("Unexpected authorization header.");
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                // Fixed-length mode sends Content-Length and streams the slice instead of
                // buffering it in the connection.
                connection.setFixedLengthStreamingMode(bodyLength);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body, bodyOffset, bodyLength);
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above read the error stream, which Reply turns into an empty
            // stream if it is null; a 3xx status comes back as is because redirects are off.
            InputStream input = status >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            // disconnect is handed to the Reply so that the connection stays open while the caller
            // reads the body.
            return new Reply(status, input,
                    connection.getHeaderField("Location"), connection::disconnect);
        } catch (IOException e) {
            // No Reply owns the connection yet, so it is released here; the cause is replaced by a
            // cancellation or connection message.
            if (connection != null) connection.disconnect();
            throw new IOException(Thread.currentThread().isInterrupted()
                    ? "OneDrive operation cancelled."
                    : "Cannot connect to OneDrive. Check your connection and try again.");
        }
    }

    /**
     * 404 becomes FileNotFoundException, and 429, 503 and unlisted codes a plain IOException; 400,
     * 401, 403, 409, 412 and 507 become a Problem that keeps the status.
     */
    static IOException failure(int status) {
        if (status == 400)
            return new Problem(status, "OneDrive rejected the request (HTTP 400).");
        if (status == 401)
            return new Problem(status,
                    "Sign in to Microsoft again from OneDrive, then retry.");
        if (status == 403)
            return new Problem(status, "Microsoft did not allow this operation. Check your " +
                    "OneDrive permissions; a work or school administrator may need to approve ZaldaLix.");
        if (status == 404)
            return new FileNotFoundException("This OneDrive item no longer exists, or this account does not have a OneDrive.");
        if (status == 409 || status == 412)
            return new Problem(status, "The OneDrive file changed or a file with this name already exists. " +
                    "Open the latest copy or use Save As; the remote file was not overwritten.");
        if (status == 429 || status == 503)
            return new IOException("OneDrive is busy. Please wait a moment and try again.");
        if (status == 507)
            return new Problem(status, "There is not enough space in this OneDrive account.");
        return new IOException("OneDrive could not complete the operation (HTTP " + status + "). Please try again.");
    }

    /** Extract a safe Graph error summary, error code and diagnostic id. */
    static IOException failure(Reply reply, String stage) {
        IOException base = failure(reply.status);
        // For 404 the base FileNotFoundException is returned without reading the body.
        if (reply.status == 404) return base;
        String code = "";
        String message = "";
        String requestId = "";
        try {
            // This consumes the body; any read, size or JSON failure is swallowed below, which
            // leaves the empty defaults in place.
            JSONObject error = reply.json().optJSONObject("error");
            if (error != null) {
                code = error.optString("code");
                // Codes that are not 1 to 100 letters, digits, underscores, dots or hyphens are
                // dropped.
                if (!code.matches("[A-Za-z0-9_.-]{1,100}")) code = "";
                // Server text is useful, but never trust it enough to pass
                // through an attacker-controlled URL or terminal control byte.
                message = error.optString("message")
                        .replaceAll("(?i)https?://[^\\s<>\"]+", "[URL]")
                        .replaceAll("(?i)bearer\\s+[^\\s]+", "[credential]")
                        .replaceAll("[\\p{Cntrl}]", " ").trim();
                // A message longer than 600 characters keeps its first 600 plus an ellipsis.
                if (message.length() > 600) message = message.substring(0, 600) + "…";
                // The request id may be top-level or inside nested inner errors.
                JSONObject current = error;
                // At most eight levels are visited; each valid id overwrites the one before, so
                // the deepest one wins.
                for (int depth = 0; depth < 8; depth++) {
                    String candidate = current.optString("request-id");
                    // Only a 36-character string of hex digits and hyphens, the length of a UUID,
                    // is accepted.
                    if (candidate.matches("[A-Fa-f0-9-]{36}")) requestId = candidate;
                    JSONObject nested = current.optJSONObject("innerError");
                    // Both spellings of the nested key are tried at each level.
                    if (nested == null) nested = current.optJSONObject("innererror");
                    if (nested == null) break;
                    current = nested;
                }
            }
        } catch (IOException | RuntimeException ignored) { }
        // 429 and 5xx statuses other than 507 return the plain base exception and drop the parsed
        // fields; 503 gives the busy message, while 507 and 4xx statuses become a Problem with
        // details.
        if (reply.status == 429 || reply.status >= 500 && reply.status != 507) return base;
        return new Problem(reply.status, base.getMessage(), code, message, stage, requestId);
    }


    /** Localized display text for a failure without losing its diagnostics. */
    static String message(Context context, Throwable failure) {
        // A failure that is not a Problem shows its own message through I18n.t, or a generic
        // fallback when that message is null.
        if (!(failure instanceof Problem)) {
            String message = failure.getMessage();
            return message == null
                    ? I18n.t(context, "OneDrive could not complete the operation.")
                    : I18n.t(context, message);
        }
        Problem problem = (Problem) failure;
        // Starts from the base text rather than getMessage(), so translated labels replace the
        // English lines that the constructor joined.
        StringBuilder text = new StringBuilder(I18n.t(context, problem.base));
        if (!problem.stage.isEmpty())
            text.append('\n').append(I18n.format(context, "Stage: {0}",
                    I18n.t(context, problem.stage)));
        if (!problem.code.isEmpty())
            text.append('\n').append(I18n.format(context, "Microsoft code: {0}",
                    problem.code));
        // The server's detail is added without translation.
        if (!problem.detail.isEmpty())
            text.append('\n').append(problem.detail);
        if (!problem.requestId.isEmpty())
            text.append('\n').append(I18n.format(context, "Request ID: {0}",
                    problem.requestId));
        return text.toString();
    }

    /** Preserve a Graph failure and the operation that produced it. */
    static final class Problem extends IOException {
        /**
         * Empty strings mark absent parts, and both the constructor and message() test them with
         * isEmpty.
         */
        final int status;
        final String code;
        final String detail;
        final String stage;
        final String requestId;
        final String base;
        /**
         * Short form for a status-only failure with no stage or server details.
         */
        Problem(int status, String base) { this(status, base, "", "", "", ""); }
        Problem(int status, String base, String code, String detail,
                String stage, String requestId) {
            // getMessage() holds the same lines in English, in the order stage, code, detail,
            // request id, so the diagnostics survive without a Context.
            super(base + (stage.isEmpty() ? "" : "\nStage: " + stage)
                    + (code.isEmpty() ? "" : "\nMicrosoft code: " + code)
                    + (detail.isEmpty() ? "" : "\n" + detail)
                    + (requestId.isEmpty() ? "" : "\nRequest ID: " + requestId));
            this.status = status;
            this.base = base;
            this.code = code;
            this.detail = detail;
            this.stage = stage;
            this.requestId = requestId;
        }
        /** True for HTTP 400 failures with no code or a generic invalid-request code. */
        boolean sessionCompatibility() {
            // A 400 with code invalidRequest in any case returns true; a 403, or a 400 with any
            // other non-empty code, returns false.
            return status == 400 && (code.isEmpty() || code.equalsIgnoreCase("invalidRequest")
                    || code.equalsIgnoreCase("invalidArgument"));
        }
    }

}
