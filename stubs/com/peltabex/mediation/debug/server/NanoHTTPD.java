// Thin adapter over org.nanohttpd's NanoHTTPD (fi.iki.elonen), in the package and with the types
// FuseServer uses; all HTTP work is NanoHTTPD's own.
package com.peltabex.mediation.debug.server;

import java.io.IOException;
import java.util.Map;

public abstract class NanoHTTPD {
    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        server = new fi.iki.elonen.NanoHTTPD(port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                return answer(session);
            }
        };
    }

    @SuppressWarnings("deprecation")
    private fi.iki.elonen.NanoHTTPD.Response answer(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        Response response = serve(new IHTTPSession() {
            public Method getMethod() { return Method.valueOf(session.getMethod().name()); }
            public String getUri() { return session.getUri(); }
            public Map<String, String> getParms() { return session.getParms(); }
        });
        fi.iki.elonen.NanoHTTPD.Response.IStatus status = new fi.iki.elonen.NanoHTTPD.Response.IStatus() {
            public String getDescription() { return response.status.getDescription(); }
            public int getRequestStatus() { return response.status.getRequestStatus(); }
        };
        return fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, response.mimeType, response.text);
    }

    public void start(int timeout, boolean daemon) throws IOException {
        server.start(timeout, daemon);
    }

    public abstract Response serve(IHTTPSession session);

    public static Response newFixedLengthResponse(Response.IStatus status, String mimeType, String txt) {
        return new Response(status, mimeType, txt);
    }

    /**
     * This stub offers only the method, URI and parameters, while org.nanohttpd's IHTTPSession
     * also gives headers, cookies and the request body stream.
     */
    public interface IHTTPSession {
        Method getMethod();
        String getUri();
        Map<String, String> getParms();
    }

    public enum Method { GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK }

    public static class Response {
        final IStatus status;
        final String mimeType;
        final String text;

        Response(IStatus status, String mimeType, String text) {
            this.status = status;
            this.mimeType = mimeType;
            this.text = text;
        }

        public interface IStatus {
            String getDescription();
            int getRequestStatus();
            boolean isSuccessful();
        }

        /** The HTTP statuses of org.nanohttpd's Response.Status. */
        public enum Status implements IStatus {
            /**
             * This stub has only four statuses, while org.nanohttpd's Response.Status lists many
             * more, such as CREATED and REDIRECT.
             */
            OK(fi.iki.elonen.NanoHTTPD.Response.Status.OK),
            BAD_REQUEST(fi.iki.elonen.NanoHTTPD.Response.Status.BAD_REQUEST),
            NOT_FOUND(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_FOUND),
            INTERNAL_ERROR(fi.iki.elonen.NanoHTTPD.Response.Status.INTERNAL_ERROR);

            private final fi.iki.elonen.NanoHTTPD.Response.Status status;

            Status(fi.iki.elonen.NanoHTTPD.Response.Status status) { this.status = status; }

            public String getDescription() { return status.getDescription(); }
            public int getRequestStatus() { return status.getRequestStatus(); }
            public boolean isSuccessful() { return getRequestStatus() / 100 == 2; }
        }
    }
}
