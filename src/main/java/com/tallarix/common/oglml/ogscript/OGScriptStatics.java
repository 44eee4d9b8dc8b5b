package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.connection.util.GenericServer;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.smartgpi.GPIEvent;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.debug.DebugReporterFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Static ogScript services of a context: the GPI trigger service and the VDCP and HTTP trigger
 * servers that feed it, on-load runnables, and compiling/calling handler scripts.
 */
public final class OGScriptStatics {

    /** Attribute holding a context's GPI service. */
    public static final String GPI_SERVICE = "GPIService";

    /** Local attribute holding the on-load runnables waiting in a context. */
    private static final String ON_LOADS = "OGScriptOnLoads";

    private static final GPIService GLOBAL_GPI = new GPIService();

    private OGScriptStatics() {
    }

    /** The {@code ogscript} global object: host callbacks for scripts of one context. */
    public static class OGScriptObject {

        private final IStyledElementContext<?> context;

        public OGScriptObject(IStyledElementContext<?> context) {
            this.context = context;
        }

        /** Reports a message through the context's "OGScriptUtils" (else the debug reporter). */
        public void debug(String str) {
            OGScriptStatics.debug(context, str);
        }

        /** The current user name (from "OGScriptUtils", else the OS login). */
        public String getCurrentUser() {
            Object u = context.getAttribute("OGScriptUtils");
            return u instanceof IOGScriptUtils ? ((IOGScriptUtils) u).getCurrentUser() : System.getProperty("user.name");
        }

        /** The components built with this id (e.g. a webget or widget), empty when none. */
        public Object[] getElementsById(String id) {
            java.util.Collection<Object> found = context.getElementsById(id);
            return found == null ? new Object[0] : found.toArray();
        }

        /** Starts an upload of the file at path (null: let the user choose) through "OGScriptUploadHandler". */
        public boolean upload(String path) {
            Object h = context.getAttribute("OGScriptUploadHandler");
            if (h instanceof IUploadHandler) {
                ((IUploadHandler) h).doFileUpload(path == null ? null : new File(path));
                return true;
            }
            return false;
        }
    }

    /** Reports a message through the context's "OGScriptUtils", or the shared debug reporter. */
    public static void debug(IStyledElementContext<?> context, String message) {
        Object u = context == null ? null : context.getAttribute("OGScriptUtils");
        if (u instanceof IOGScriptUtils) {
            ((IOGScriptUtils) u).debug(message);
        } else {
            DebugReporterFactory.getShared().getDebugMessageListener().reportMessage(message);
        }
    }

    /** Returns the context's GPI service, creating a local one when create is true. */
    public static GPIService getLocalGPIService(IStyledElementContext<?> context, boolean create) {
        return getLocalGPIService(context, create, false);
    }

    /**
     * Returns the context's GPI service (inherited from its parents). When there is none and
     * create is true, a new one is published in the context's window scope; global selects the
     * one application-wide service instead.
     */
    public static GPIService getLocalGPIService(IStyledElementContext<?> context, boolean create, boolean global) {
        Object found = context.getAttribute(GPI_SERVICE);
        if (!global && found instanceof GPIService) {
            return (GPIService) found;
        }
        if (!create) {
            return null;
        }
        GPIService service = global ? GLOBAL_GPI : new GPIService();
        context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, GPI_SERVICE, service);
        return service;
    }

    /**
     * Starts a VDCP server on the port that publishes the context's GPI triggers as clips; it is
     * closed with the context.
     */
    public static Object getLocalVDCPService(IStyledElementContext<?> context, int port) {
        final GenericServer server = new VDCPServer(port, getLocalGPIService(context, true));
        server.startWithRetry();
        context.addElementToCleanUp(server::destroyConnection);
        return server;
    }

    /**
     * Starts an HTTP server on the port: "/" lists the context's GPI triggers, and
     * "/[trigger]/[state]" fires one. It is closed with the context.
     *
     * @throws IOException when the port cannot be bound
     */
    public static Object getLocalHttpService(IStyledElementContext<?> context, int port) throws IOException {
        final GPIService service = getLocalGPIService(context, true);
        final HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> handleHttp(ex, service));
        server.start();
        context.addElementToCleanUp(() -> server.stop(0));
        return server;
    }

    private static void handleHttp(HttpExchange ex, GPIService service) throws IOException {
        List<String> parts = new ArrayList<>();
        for (String s : ex.getRequestURI().getPath().split("/")) {
            if (!s.isEmpty()) {
                parts.add(s);
            }
        }
        int code = 200;
        StringBuilder html = new StringBuilder("<html><body>");
        if (parts.isEmpty()) {
            html.append("<h3>Triggers</h3><ul>");
            for (Map.Entry<String, String> e : service.getTriggers().entrySet()) {
                html.append("<li><a href=\"/").append(escape(e.getKey())).append("/1\">").append(escape(e.getValue()))
                        .append("</a> (").append(escape(e.getKey())).append(")</li>");
            }
            html.append("</ul>");
        } else {
            GPIEvent event = new GPIEvent(parts.get(0), parts.size() > 1 ? parts.get(1) : null);
            if (service.fireGPI(event)) {
                html.append("Triggered ").append(escape(event.toString()));
            } else {
                code = 404;
                html.append("Unknown trigger ").append(escape(event.getName()));
            }
        }
        byte[] body = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Minimal VDCP over TCP: packets STX, byte count, CMD-1, CMD-2, data, checksum. Supported:
     * 2X.24 PLAY CUE (data = clip name), 1X.01 PLAY (fires the cued trigger), 1X.00 STOP,
     * 3X.16 ID REQUEST, 3X.14/3X.15 LIST FIRST/NEXT ID; anything else is answered with NAK.
     */
    private static class VDCPServer extends GenericServer {

        private static final int ACK = 0x04;
        private static final int NAK = 0x05;

        private final GPIService service;

        VDCPServer(int port, GPIService service) {
            super(port);
            this.service = service;
        }

        @Override
        protected void handleConnection(Socket socket) throws IOException {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            String cued = null;
            Iterator<String> listing = null;
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (b != 0x02) {
                    continue;
                }
                byte[] body = new byte[in.readUnsignedByte()];
                in.readFully(body);
                int sum = in.readUnsignedByte();
                for (byte x : body) {
                    sum += x & 0xFF;
                }
                if ((sum & 0xFF) != 0 || body.length < 2) {
                    out.write(new byte[] {NAK, 0x04});
                    continue;
                }
                int cmd = ((body[0] & 0xF0) << 8) | (body[1] & 0xFF);
                String id = new String(body, 2, body.length - 2, StandardCharsets.US_ASCII).trim();
                Map<String, String> triggers = service.getTriggers();
                if (cmd == 0x1000) {
                    out.write(ACK);
                } else if (cmd == 0x1001) {
                    out.write(ACK);
                    if (cued != null) {
                        service.fireGPI(new GPIEvent(cued, null));
                    }
                } else if (cmd == 0x2024) {
                    cued = triggers.containsKey(id) ? id : null;
                    out.write(cued != null ? new byte[] {ACK} : new byte[] {NAK, 0x01});
                } else if (cmd == 0x3016) {
                    reply(out, body, new byte[] {(byte) (triggers.containsKey(id) ? 1 : 0)});
                } else if (cmd == 0x3014 || cmd == 0x3015) {
                    if (cmd == 0x3014 || listing == null) {
                        listing = triggers.keySet().iterator();
                    }
                    byte[] name = listing.hasNext() ? listing.next().getBytes(StandardCharsets.US_ASCII) : new byte[0];
                    reply(out, body, name);
                } else {
                    out.write(new byte[] {NAK, 0x01});
                }
                out.flush();
            }
        }

        private static void reply(OutputStream out, byte[] request, byte[] data) throws IOException {
            byte[] p = new byte[data.length + 5];
            p[0] = 0x02;
            p[1] = (byte) (data.length + 2);
            p[2] = (byte) (request[0] | 0x80);
            p[3] = request[1];
            System.arraycopy(data, 0, p, 4, data.length);
            int sum = 0;
            for (int i = 2; i < p.length - 1; i++) {
                sum += p[i] & 0xFF;
            }
            p[p.length - 1] = (byte) -sum;
            out.write(p);
        }
    }

    /**
     * Queues a runnable until the page (or the nearest enclosing context marked "waitToLoad")
     * finishes loading; see {@link #runOnLoads(IStyledElementContext)}.
     */
    @SuppressWarnings("unchecked")
    public static void addOnLoad(IStyledElementContext<?> context, Runnable r) {
        IStyledElementContext<?> holder = context;
        while (holder.getParentContext() != null && !isWaitToLoad(holder)) {
            holder = holder.getParentContext();
        }
        synchronized (holder) {
            Object list = holder.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, ON_LOADS);
            if (!(list instanceof List)) {
                list = new ArrayList<Runnable>();
                holder.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, ON_LOADS, list);
            }
            ((List<Runnable>) list).add(r);
        }
    }

    private static boolean isWaitToLoad(IStyledElementContext<?> c) {
        Object w = c.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "waitToLoad");
        return w != null && Boolean.parseBoolean(w.toString());
    }

    /** Runs (once, in order) the on-load runnables queued in this context. */
    @SuppressWarnings("unchecked")
    public static void runOnLoads(IStyledElementContext<?> context) {
        List<Runnable> list;
        synchronized (context) {
            Object o = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, ON_LOADS);
            if (!(o instanceof List)) {
                return;
            }
            list = (List<Runnable>) o;
            context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, ON_LOADS, null);
        }
        for (Runnable r : list) {
            try {
                r.run();
            } catch (RuntimeException e) {
                debug(context, "onload failed: " + e);
            }
        }
    }

    static {
        // Every Rhino context runs ogScript the same way: ES6, and Java strings, numbers and
        // booleans returned to scripts arrive as JS values rather than wrapped Java objects.
        ContextFactory.getGlobal().addListener(new ContextFactory.Listener() {
            @Override
            public void contextCreated(Context cx) {
                cx.setLanguageVersion(Context.VERSION_ES6);
                cx.getWrapFactory().setJavaPrimitiveWrap(false);
            }

            @Override
            public void contextReleased(Context cx) {
            }
        });
    }

    /** Enters a Rhino context set up for ogScript. */
    public static Context enter() {
        return Context.enter();
    }

    /**
     * Compiles script text as the body of {@code function(event)} in the context's scope.
     * Errors are reported through {@link #debug} and give null.
     */
    public static Function compileHandler(IStyledElementContext<?> context, String script, String sourceName) {
        Context cx = enter();
        try {
            Scriptable scope = context.getContextScope() != null ? context.getContextScope() : new OGScriptScope(context);
            return cx.compileFunction(scope, "function(event) {\n" + script + "\n}", sourceName, 0, null);
        } catch (RhinoException e) {
            report(context, e);
            return null;
        } finally {
            Context.exit();
        }
    }

    /**
     * Calls a compiled handler with 'this' bound to thisObj (Java objects are wrapped; null
     * means the scope). Script errors are reported and give null.
     */
    public static Object callHandler(IStyledElementContext<?> context, Function f, Object thisObj, Object... args) {
        Context cx = enter();
        try {
            Scriptable scope = f.getParentScope();
            Scriptable tObj = thisObj == null ? scope : Context.toObject(thisObj, scope);
            Object[] jsArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                jsArgs[i] = Context.javaToJS(args[i], scope);
            }
            return f.call(cx, scope, tObj, jsArgs);
        } catch (RhinoException e) {
            report(context, e);
            return null;
        } finally {
            Context.exit();
        }
    }

    private static void report(IStyledElementContext<?> context, RhinoException e) {
        debug(context, "ogScript error: " + e.details() + " (" + e.sourceName() + ", line " + e.lineNumber() + ")");
    }
}
