import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for a device's software upload endpoint: a small local HTTP server that stores the
 * file part ("file") of each multipart/form-data POST to /upload in a folder and answers
 * "OK Stored name (n bytes)." (a broken or incomplete body gets "ERROR ..." and stores nothing).
 * Like a device, it takes data slowly (about 7 MB/s), so a transfer can be cancelled.
 * <p>
 * Usage: {@code java stubs/UploadReceiver.java <port, 0 = any free> <folder> [AUTO|PROMPT]};
 * prints "listening on port N" when ready. A third argument adds "REBOOT AUTO|PROMPT" to each
 * reply.
 */
public class UploadReceiver {
    public static void main(String[] args) throws IOException {
        Path folder = Files.createDirectories(Paths.get(args[1]));
        String reboot = args.length > 2 ? "\nREBOOT " + args[2] : "";
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/upload", ex -> reply(ex, receive(ex, folder) + reboot));
        server.start();
        System.out.println("listening on port " + server.getAddress().getPort());
    }

    private static String receive(HttpExchange ex, Path folder) {
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (!"POST".equals(ex.getRequestMethod()) || b < 0) {
                return "ERROR Expected a multipart/form-data POST";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; Thread.sleep(1)) {
                body.write(buf, 0, n);
            }
            // ISO-8859-1 maps each byte to one char, so positions in the text are byte positions.
            String text = body.toString(StandardCharsets.ISO_8859_1);
            String delimiter = "\r\n--" + type.substring(b + 9).replace("\"", "").trim();
            int part = text.indexOf("name=\"file\"; filename=\"");
            int start = text.indexOf("\r\n\r\n", part) + 4;
            int end = text.indexOf(delimiter, start);
            if (part < 0 || start < 4 || end < 0) {
                return "ERROR Incomplete upload";
            }
            String name = text.substring(part + 23, text.indexOf('"', part + 23));
            Path target = folder.resolve(Paths.get(name).getFileName().toString());
            Files.write(target, text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
            System.out.println("stored " + target + " (" + (end - start) + " bytes)");
            return "OK Stored " + name + " (" + (end - start) + " bytes).";
        } catch (IOException | InterruptedException | RuntimeException e) {
            return "ERROR " + e.getMessage();
        }
    }

    private static void reply(HttpExchange ex, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(text.startsWith("OK") ? 200 : 400, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
