/*
 * Stand-in for the program on the user's computer, which receives the files that the app sends.
 *
 *     java stubs/receiver/Receiver.java DIR [HOST]
 *
 * Makes a self-signed key and certificate with the JDK's keytool and a random token, listens with
 * HTTPS on HOST (default 127.0.0.1) at a free port and prints the ticket, the text that the
 * computer shows as a QR code, as one line. Each POST /upload with the right token is saved into
 * DIR under the base name from X-File-Name and printed; a wrong or missing token gets 401.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Receiver {
    public static void main(String[] args) throws Exception {
        Path dir = Files.createDirectories(Path.of(args[0]));
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        byte[] secret = new byte[16];
        new SecureRandom().nextBytes(secret);
        String token = HexFormat.of().formatHex(secret);

        File store = File.createTempFile("receiver", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] password = token.toCharArray();
        Process keytool = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "receiver", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=receiver", "-validity", "365", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", token)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        String cert = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(keys.getCertificate("receiver").getEncoded()));
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/upload", exchange -> {
            try {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (!("Bearer " + token).equals(auth)) {
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                String name = URLDecoder.decode(
                        exchange.getRequestHeaders().getFirst("X-File-Name"), StandardCharsets.UTF_8);
                Path file = dir.resolve(Path.of(name).getFileName().toString());
                Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("saved " + file);
                exchange.sendResponseHeaders(200, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("{\"hosts\":[\"" + host + "\"],\"port\":" + server.getAddress().getPort()
                + ",\"token\":\"" + token + "\",\"cert\":\"" + cert + "\"}");
    }
}
