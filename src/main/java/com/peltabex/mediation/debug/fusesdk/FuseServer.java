/*
 * Serves debug commands over HTTP on a fixed port and hands each request to a CommandDispatcher
 * built from a reflection class and a native dispatcher. serve picks a route by URI. The
 * /callbacks and /logs paths render HTML views built from fixed dispatcher commands. Any other URI
 * runs a command taken from the c and p query parameters, or a Base64 payload in d. Every
 * dispatcher result is wrapped in CallResponse, which maps its numeric code to an HTTP status
 * through FuseStatus, and any exception inside serve becomes a plain-text 500 response listing the
 * request parameters.
 */
package com.peltabex.mediation.debug.fusesdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.peltabex.mediation.debug.CommandDispatcher;
import com.peltabex.mediation.debug.INativeCommandDispatcher;
import com.peltabex.mediation.debug.server.NanoHTTPD;
import com.peltabex.mediation.log.FuseLog;

import java.io.IOException;
import java.util.Map;

/**
 * Runs a fuse-sdk debug server accessible via HTTP requests
 */
public class FuseServer extends NanoHTTPD {
    private final static String TAG = "FuseServer";

    /**
     * Fixed listening port, also shown in the startup log line.
     */
    private static final int PORT = 13370;
    /**
     * One dispatcher is shared by every request, and serve reaches it only through paramCall and
     * dataCall.
     */
    private final CommandDispatcher dispatcher;

    /**
     * @param callClass        class used by the command dispatcher for reflection
     * @param nativeDispatcher object to dispatch native commands to
     */
    public FuseServer(Class callClass, INativeCommandDispatcher nativeDispatcher) {
        super(PORT);
        dispatcher = new CommandDispatcher(callClass, nativeDispatcher);
    }

    /**
     * Start the debug server.
     */
    public void run() {
        try {
            // The arguments follow NanoHTTPD's start(timeout, daemon): a 5000 ms socket timeout
            // and a non-daemon server thread.
            start(5000, false);
        } catch (IOException ioe) {
            FuseLog.e(TAG, "Couldn't start server due to IOException: ", ioe);
        } catch (Exception e) {
            FuseLog.e(TAG, "Couldn't start server", e);
        }
        FuseLog.v(TAG, "Server started on port " + PORT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        String uri = session.getUri();
        Map<String, String> parms = session.getParms();
        CallResponse response;
        try {
            // The singular and plural paths, in any letter case, reach the same view.
            if (uri.equalsIgnoreCase("/callbacks") || uri.equalsIgnoreCase("/callback")) {
                // HTML view of callbacks
                if (method == Method.POST) {
                    // A POST here comes from the Clear button, so callbacks are cleared before
                    // they are read back.
                    paramCall("?ClearCallbacks", "");
                }
                response = paramCall("?GetCallbacks", "<br/>");
                // If the dispatcher reports a non-2xx status, control falls through to the
                // plain-text return at the end with the same message and status.
                if (response.success) {
                    // provide refresh or clear button
                    String button = "";
                    // The button offers the opposite action: after a clear it shows a GET Refresh
                    // form, after a view it shows a POST Clear form, and other methods get no
                    // button.
                    if (method == Method.POST) {
                        button = "<form method=\"GET\"><input name=\"refresh\" type=\"submit\" value=\"Refresh\"></form>";
                    } else if (method == Method.GET) {
                        button = "<form method=\"POST\"><input name=\"clear\" type=\"submit\" value=\"Clear\"></form>";
                    }
                    return newFixedLengthResponse(response.status, "text/html", "<html><body>" + response.message + "\n" + button + "</body></html>");
                }
            } else if (uri.equalsIgnoreCase("/logs") || uri.equalsIgnoreCase("/log")) {
                // HTML view of logs
                if (parms.get("clear") != null) {
                    // Logs are cleared whenever a clear parameter is present, whatever its value.
                    paramCall("?ClearLogs", "");
                }
                // The "html" parameter asks the dispatcher for HTML-formatted logs.
                response = paramCall("?GetLogs", "html");
                if (response.success) {
                    return newFixedLengthResponse(response.status, "text/html", "<html><body>" + response.message + "</body></html>");
                }
            } else {
                String command = parms.get("c");
                String param = parms.get("p");
                String data = parms.get("d");
                // A non-empty d takes precedence over c and p. It is Base64-decoded with the
                // default flags and turned into a String using the platform default charset.
                if (data != null && data.length() > 0) {
                    // Base 64 encoded string containing data for all calls
                    response = dataCall(new String(Base64.decode(data, Base64.DEFAULT)));
                } else {
                    // Handle GET/POST command with parameter
                    response = paramCall(command, param);
                }
            }
        } catch (Exception ex) {
            // Parameters are dumped as quoted key/value lines inside braces, so {c=Foo} gives the
            // line "c" : "Foo".
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            if (parms != null) {
                for (Map.Entry<String, String> e : parms.entrySet()) {
                    sb.append("\t\"").append(e.getKey()).append("\" : \"").append(e.getValue()).append("\"\n");
                }
            }
            sb.append("}");
            String print = "Exception thrown while serving " + method.name() + " request to URI " + uri;
            FuseLog.e(TAG, print, ex);
            response = new CallResponse(print + "\nParameters: " + sb.toString() + "\n\nException:\n" + ex.getMessage(),
                    Response.Status.INTERNAL_ERROR);
        }

        // This return is reached by the generic command route, by the exception path, and by any
        // HTML route whose result was not successful.
        return newFixedLengthResponse(response.status, "text/plain", response.message);
    }

    @NonNull
    private CallResponse paramCall(@Nullable String command, @Nullable String param) {
        // A null or empty command becomes "?", the same prefix the HTML routes use, and a null
        // parameter becomes empty, so the dispatcher never receives null.
        if (command == null || command.length() == 0) {
            command = "?";
        }
        param = (param == null) ? "" : param;
        return new CallResponse(dispatcher.genericCallParam(command, param));
    }

    @NonNull
    private CallResponse dataCall(@Nullable String data) {
        // A null payload is sent to the dispatcher as an empty string.
        data = (data == null) ? "" : data;
        return new CallResponse(dispatcher.genericCallData(data));
    }

    /**
     * Pairs a dispatcher message with an HTTP status, and success is true only when the status is
     * in the 2xx range.
     */
    private class CallResponse {
        @NonNull
        public final String message;
        @NonNull
        public final Response.IStatus status;
        public final boolean success;

        public CallResponse(@NonNull String message, @Nullable Response.IStatus status) {
            this.message = message;
            // An unmapped code, where fromCode returns null, falls back to INTERNAL_ERROR, so code
            // 999 becomes a 500 response.
            this.status = (status == null) ? Response.Status.INTERNAL_ERROR : status;
            this.success = this.status.isSuccessful();
        }

        public CallResponse(@NonNull CommandDispatcher.Result result) {
            this(result.message, FuseStatus.fromCode(result.code));
        }
    }

    /**
     * Custom 59x statuses for dispatcher errors. All of them are in the 500 range, so isSuccessful
     * is false for each.
     */
    private enum FuseStatus implements Response.IStatus {
        _591(591, "No response"),
        _592(592, "Method not found"),
        _593(593, "Reflection error"),
        _594(594, "Bad arguments"),
        _595(595, "Function error"),
        _596(596, "Parameter init error"),
        _597(597, "Parameter construct error"),
        _598(598, "Parameter cast error"),
        _599(599, "JSON Parse Error");

        /**
         * Cached once, because values() returns a new array on every call.
         */
        private static final FuseStatus[] fuseValues = FuseStatus.values();
        private static final Response.Status[] baseValues = Response.Status.values();
        private final int requestStatus;
        @NonNull
        private final String description;

        FuseStatus(int requestStatus, @NonNull String description) {
            this.requestStatus = requestStatus;
            this.description = description;
        }

        /**
         * Searches the custom codes first, then the standard Response.Status values, and returns
         * null when neither matches. For example, 592 gives _592, and 200 gives a standard status
         * if Response.Status defines one with that code.
         */
        @Nullable
        private static Response.IStatus fromCode(int value) {
            for (FuseStatus status : fuseValues) {
                if (status.requestStatus == value) {
                    return status;
                }
            }
            for (Response.Status status : baseValues) {
                if (status.getRequestStatus() == value) {
                    return status;
                }
            }
            return null;
        }

        @NonNull
        @Override
        public String getDescription() {
            // For example, _595 describes itself as "595 Function error".
            return requestStatus + " " + description;
        }

        @Override
        public int getRequestStatus() {
            return requestStatus;
        }

        @Override
        public boolean isSuccessful() {
            // Integer division keeps only the hundreds digit: 595 / 100 is 5, giving false, while
            // 200 / 100 is 2, giving true.
            return ((getRequestStatus() / 100) == 2);
        }
    }
}
