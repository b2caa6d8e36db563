import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/*
 * Replacement for the level pack server, whose host can't be had here (Java SE, not part of the
 * MIDlet). It serves the packs of a folder at /query.php on 127.0.0.1 and the port it is given.
 * The folder's packs.txt has one line a pack, "id TAB name TAB description TAB sizecode TAB date
 * TAB extra", and the pack's bytes are in id.pack.
 *   func=ListAllPacks&sizecode=S answers one line a pack of that size code, "id TAB name TAB
 *   description TAB sizecode TAB bytesize TAB date TAB extra" and a newline, or E011 for none.
 *   func=DownloadPack&...&packid=N answers the pack's bytes and one closing newline, which
 *   bytesize counts; an unknown id or function answers 404.
 * Usage: java -cp target/classes PackServer PORT FOLDER
 */
public class PackServer implements HttpHandler {

    final File folder;

    PackServer(File folder) {
        this.folder = folder;
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/query.php", new PackServer(folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("pack server on 127.0.0.1:" + args[0]);
    }

    static String param(String query, String name) {
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String func = param(query, "func");
        byte[] reply = null;
        if ("ListAllPacks".equals(func)) {
            StringBuilder list = new StringBuilder();
            for (String[] pack : packs()) {
                if (pack[3].equals(param(query, "sizecode"))) {
                    long size = new File(this.folder, pack[0] + ".pack").length() + 1;
                    list.append(pack[0]).append('\t').append(pack[1]).append('\t').append(pack[2]).append('\t')
                        .append(pack[3]).append('\t').append(size).append('\t').append(pack[4]).append('\t')
                        .append(pack[5]).append('\n');
                }
            }
            reply = (list.length() == 0 ? "E011" : list.toString()).getBytes(StandardCharsets.UTF_8);
        } else if ("DownloadPack".equals(func)) {
            for (String[] pack : packs()) {
                if (pack[0].equals(param(query, "packid"))) {
                    byte[] data = Files.readAllBytes(new File(this.folder, pack[0] + ".pack").toPath());
                    reply = new byte[data.length + 1];
                    System.arraycopy(data, 0, reply, 0, data.length);
                    reply[data.length] = '\n';
                }
            }
        }
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (reply != null) {
                out.write(reply);
            }
        }
    }

    String[][] packs() throws IOException {
        File index = new File(this.folder, "packs.txt");
        if (!index.exists()) {
            return new String[0][];
        }
        return Files.readAllLines(index.toPath(), StandardCharsets.UTF_8).stream()
            .filter(line -> !line.isEmpty())
            .map(line -> line.split("\t", -1))
            .toArray(String[][]::new);
    }
}
