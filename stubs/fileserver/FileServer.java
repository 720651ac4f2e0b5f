// Stand-in for the app's file server (http://file.chat.example/upload/...), which can't be had:
// takes the app's multipart uploads and serves the stored files back. JDK only.
// usage: java stubs/fileserver/FileServer.java <port> <storage dir>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

public class FileServer {
    private static final AtomicLong counter = new AtomicLong(System.currentTimeMillis());
    private static Path root;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        root = Paths.get(args[1]);
        for (String dir : new String[] {"upload", "uploadaudio", "avaterRoom"}) {
            Files.createDirectories(root.resolve(dir));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload/", FileServer::handle);
        server.start();
        System.out.println("file server on 127.0.0.1:" + port + ", files in " + root);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/upload/uploadimage.php")) {
                store(ex, "upload");
            } else if ("POST".equals(ex.getRequestMethod()) && path.equals("/upload/uploadaudio.php")) {
                store(ex, "uploadaudio");
            } else if ("GET".equals(ex.getRequestMethod())) {
                serve(ex, path.substring("/upload/".length()));
            } else {
                reply(ex, 404, "error: not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** Saves the multipart field "fileToUpload" under a new safe name and answers with that name. */
    private static void store(HttpExchange ex, String dir) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            reply(ex, 400, "error: no boundary".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        byte[] delimiter = ("\r\n--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        // Prefixing CRLF lets the first boundary match the same delimiter as the others.
        byte[] data = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), body);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, delimiter, start + delimiter.length);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(data, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"fileToUpload\"")) {
                String name = counter.incrementAndGet() + "_" + safeName(headers);
                byte[] file = java.util.Arrays.copyOfRange(data, headersEnd + 4, next);
                Files.write(root.resolve(dir).resolve(name), file);
                reply(ex, 200, name.getBytes(StandardCharsets.UTF_8));
                return;
            }
            start = next;
        }
        reply(ex, 400, "error: no file".getBytes(StandardCharsets.UTF_8));
    }

    /** The sent file name cut to [A-Za-z0-9._-], since the app puts the answer in URLs and paths. */
    private static String safeName(String headers) {
        int f = headers.indexOf("filename=\"");
        String name = f < 0 ? "" : headers.substring(f + 10, headers.indexOf('"', f + 10));
        // The app takes an answer containing "error" for a failed upload.
        name = name.replaceAll("[^A-Za-z0-9._-]", "").replace("error", "err");
        return name.isEmpty() || name.startsWith(".") ? "file" + name : name;
    }

    private static void serve(HttpExchange ex, String rest) throws IOException {
        int slash = rest.indexOf('/');
        String dir = slash < 0 ? "" : rest.substring(0, slash);
        String name = slash < 0 ? "" : rest.substring(slash + 1);
        Path file = root.resolve(dir).resolve(name);
        if (!(dir.equals("upload") || dir.equals("uploadaudio") || dir.equals("avaterRoom"))
                || name.isEmpty() || name.contains("/") || name.startsWith(".") || !Files.isRegularFile(file)) {
            reply(ex, 404, "error: not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 200, Files.readAllBytes(file));
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
