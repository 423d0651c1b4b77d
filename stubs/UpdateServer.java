/*
 * Stand-in for the update server and the portal, which can't be reached from here. It serves one
 * lgver.mix, publishes its MD5 and prints what the portal is sent. Run it with
 *     java stubs/UpdateServer.java <port> <file>
 * and point updateurl and portalurl in entconnect.properties at http://localhost:<port>.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

    public static void main(final String[] args) throws Exception {
        final Path file = Paths.get(args[1]);
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/lgver.mix", exchange -> send(exchange, Files.readAllBytes(file)));
        server.createContext("/md5sum.php", exchange -> {
            try {
                final byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file));
                send(exchange, String.format("%032x", new BigInteger(1, digest)).getBytes(StandardCharsets.US_ASCII));
            } catch (final NoSuchAlgorithmException nsae) {
                throw new IOException(nsae);
            }
        });
        server.createContext("/connect/update_war3path.php", exchange -> {
            final String query = exchange.getRequestURI().getRawQuery();
            for (final String pair : query == null ? new String[0] : query.split("&")) {
                System.out.println("[UpdateServer] update_war3path " + URLDecoder.decode(pair, "ISO-8859-1"));
            }
            send(exchange, "OK".getBytes(StandardCharsets.US_ASCII));
        });
        server.start();
        System.out.println("[UpdateServer] Serving " + file + " on http://localhost:" + args[0]);
    }

    private static void send(final HttpExchange exchange, final byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        final OutputStream out = exchange.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }
}
