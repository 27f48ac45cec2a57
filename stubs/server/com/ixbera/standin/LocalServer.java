package com.ixbera.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the servers the player talks to (download hosts, network music folders, the radio
 * station directory), which can't be had here. It serves the files of one folder: a folder is
 * listed as text, one name a line ("/" after a sub-folder); a byte range is served where asked;
 * a folder holding a ".login" file ("user:password") asks for that login. GET
 * /stations/search?name=text answers from stations.tsv in the served folder (name, path, tags,
 * home page, logo path; tab-separated), one matching station a line, with its paths made full URLs.
 *
 * Start: java stubs/server/com/ixbera/standin/LocalServer.java FOLDER [PORT]
 */
public final class LocalServer {
    private final HttpServer server;
    private final File root;

    public LocalServer(File folder, int port) throws IOException {
        root = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        LocalServer s = new LocalServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + " at " + s.url());
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = URLDecoder.decode(x.getRequestURI().getRawPath(), "UTF-8");
            if (path.equals("/stations/search")) {
                stations(x);
                return;
            }
            File f = new File(root, path).getCanonicalFile();
            if (!f.getPath().startsWith(root.getCanonicalPath()) || !f.exists()) {
                send(x, 404, "text/plain", "not found\n".getBytes());
                return;
            }
            String login = loginFor(f);
            if (login != null && !authorized(x, login)) {
                x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"music\"");
                send(x, 401, "text/plain", "login required\n".getBytes());
                return;
            }
            if (f.isDirectory()) {
                StringBuilder b = new StringBuilder();
                File[] files = f.listFiles();
                Arrays.sort(files);
                for (File c : files) if (!c.getName().startsWith(".")) b.append(c.getName()).append(c.isDirectory() ? "/" : "").append('\n');
                send(x, 200, "text/plain; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            file(x, f);
        } finally {
            x.close();
        }
    }

    /** The nearest ".login" in the file's folders, up to the served folder. */
    private String loginFor(File f) throws IOException {
        for (File d = f.isDirectory() ? f : f.getParentFile(); d != null && d.getPath().startsWith(root.getCanonicalPath()); d = d.getParentFile()) {
            File login = new File(d, ".login");
            if (login.isFile()) return new String(Files.readAllBytes(login.toPath()), StandardCharsets.UTF_8).trim();
        }
        return null;
    }

    private static boolean authorized(HttpExchange x, String login) {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Basic ")
                && new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).equals(login);
    }

    private static void file(HttpExchange x, File f) throws IOException {
        long length = f.length(), start = 0, end = length - 1;
        String range = x.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] r = range.substring(6).split("-", 2);
            start = Long.parseLong(r[0]);
            if (r.length > 1 && !r[1].isEmpty()) end = Math.min(end, Long.parseLong(r[1]));
            x.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        String type = f.getName().toLowerCase(Locale.ROOT).endsWith(".wav") ? "audio/wav" : "application/octet-stream";
        x.getResponseHeaders().add("Content-Type", type);
        x.getResponseHeaders().add("Accept-Ranges", "bytes");
        x.sendResponseHeaders(partial ? 206 : 200, end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = x.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[8192];
            long left = end - start + 1;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n <= 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private void stations(HttpExchange x) throws IOException {
        String query = x.getRequestURI().getRawQuery(), name = "";
        if (query != null) {
            for (String p : query.split("&")) if (p.startsWith("name=")) name = URLDecoder.decode(p.substring(5), "UTF-8");
        }
        name = name.toLowerCase(Locale.ROOT);
        List<String> rows = new ArrayList<>();
        File data = new File(root, "stations.tsv");
        if (data.isFile()) {
            String host = "http://" + x.getRequestHeaders().getFirst("Host");
            for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
                String[] c = line.split("\t");
                if (c.length < 3 || line.startsWith("#")) continue;
                if (!c[0].toLowerCase(Locale.ROOT).contains(name) && !c[2].toLowerCase(Locale.ROOT).contains(name)) continue;
                rows.add(c[0] + "\t" + host + c[1] + "\t" + c[2] + "\t" + (c.length > 3 ? c[3] : "")
                        + "\t" + (c.length > 4 && !c[4].isEmpty() ? host + c[4] : ""));
            }
        }
        send(x, 200, "text/tab-separated-values; charset=utf-8", (String.join("\n", rows) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
