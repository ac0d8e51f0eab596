/*
 * Stand-in for the app's backend server, which can't be had here. An HTTPS server on this
 * machine (127.0.0.1:443; LoopbackResolver sends every name here) that routes by the query
 * parameters alone:
 *   page=home&type=onboard            the onboarding chips, built from stubs/data/catalogue.tsv
 *                                     (group, chip name, category a line; an empty field is left out)
 *   followCat, category, follow, uid  follows or unfollows a known category for that uid
 *   onboarding=home|signup            the placeholder image of that slide, stubs/data/onboarding-*.png
 * Its certificates are minted per requested name and signed by a CA made at start, which the
 * test JVM trusts through the javax.net.ssl.trustStore properties. It is started once per test
 * JVM, before any test, as the JUnit listener named in the pom.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

public class BackendStandIn extends RunListener {

    private static final Path DATA = Path.of("stubs", "data");
    private static final Path DEFAULT_CATALOGUE = DATA.resolve("catalogue.tsv");
    private static volatile Path catalogue = DEFAULT_CATALOGUE;
    private static final Map<String, Set<String>> follows = new ConcurrentHashMap<>();
    private static HttpsServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        Certificates certificates = new Certificates();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(new X509ExtendedKeyManager[]{certificates}, null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", BackendStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** The catalogue that the chip route reads from now on. */
    public static void useCatalogue(Path file) {
        catalogue = file;
    }

    public static void useDefaultCatalogue() {
        catalogue = DEFAULT_CATALOGUE;
    }

    /** The categories that this uid follows now. */
    public static Set<String> followed(String uid) {
        return Set.copyOf(follows.getOrDefault(uid, Set.of()));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if ("home".equals(query.get("page")) && "onboard".equals(query.get("type"))) {
                send(exchange, 200, "application/json", chips(readCatalogue()).getBytes(StandardCharsets.UTF_8));
            } else if (query.containsKey("followCat")) {
                send(exchange, 200, "application/json", follow(query).getBytes(StandardCharsets.UTF_8));
            } else if (Set.of("home", "signup").contains(query.get("onboarding"))) {
                send(exchange, 200, "image/png", Files.readAllBytes(DATA.resolve("onboarding-" + query.get("onboarding") + ".png")));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            send(exchange, 500, "text/plain", e.getClass().getSimpleName().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static List<String[]> readCatalogue() throws IOException {
        return Files.readAllLines(catalogue).stream().filter(line -> !line.isBlank()).map(line -> line.split("\t", -1)).toList();
    }

    /** {"home":{"topChips":[{"name":..,"children":[{"name":..,"category":..}]}]}}, a group per first column. */
    private static String chips(List<String[]> rows) {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (String[] row : rows) {
            groups.computeIfAbsent(row[0], name -> new ArrayList<>()).add("{" + String.join(",", fields("name", row[1], "category", row[2])) + "}");
        }
        List<String> topChips = new ArrayList<>();
        groups.forEach((name, children) -> {
            List<String> group = fields("name", name);
            group.add("\"children\":[" + String.join(",", children) + "]");
            topChips.add("{" + String.join(",", group) + "}");
        });
        return "{\"home\":{\"topChips\":[" + String.join(",", topChips) + "]}}";
    }

    /** "key":"value" pairs; a pair whose value is empty is left out. */
    private static List<String> fields(String... keysAndValues) {
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (!keysAndValues[i + 1].isEmpty()) {
                fields.add(quote(keysAndValues[i]) + ":" + quote(keysAndValues[i + 1]));
            }
        }
        return fields;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Applies the follow or unfollow of a known category to the uid's set. */
    private static String follow(Map<String, String> query) throws IOException {
        String category = query.get("category");
        String uid = query.get("uid");
        boolean known = category != null && !category.isEmpty() && readCatalogue().stream().anyMatch(row -> row[2].equals(category));
        if (!known || uid == null) {
            return "{\"status\":\"unknown category\"}";
        }
        Set<String> set = follows.computeIfAbsent(uid, key -> ConcurrentHashMap.newKeySet());
        if ("true".equals(query.get("follow"))) {
            set.add(category);
        } else {
            set.remove(category);
        }
        return "{\"status\":\"true\"}";
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Mints, once per requested name, a certificate for it signed by a CA made at start, and has
     * the test JVM trust that CA.
     */
    static class Certificates extends X509ExtendedKeyManager {

        private final KeyPair caKeys = keyPair();
        private final X509Certificate ca;
        private final Map<String, Object[]> leaves = new ConcurrentHashMap<>();

        Certificates() throws Exception {
            ca = certificate("stand-in CA", caKeys);
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("ca", ca);
            File file = File.createTempFile("stand-in-trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                trustStore.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }

        private static KeyPair keyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(256);
                return generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** The CA's own keys make the CA; other keys a certificate for the host. */
        private X509Certificate certificate(String host, KeyPair keys) throws Exception {
            boolean isCa = keys == caKeys;
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=stand-in CA"),
                    BigInteger.valueOf(now).shiftLeft(16).add(BigInteger.valueOf(leaves.size())),
                    new Date(now - 86_400_000L), new Date(now + 86_400_000L), new X500Name("CN=" + host), keys.getPublic());
            if (isCa) {
                builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            } else {
                builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, host)));
            }
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())));
        }

        /**
         * X509ExtendedKeyManager returns null here by default; this override answers with the last
         * SNI host name the client sent, or localhost when none is sent, minting that name's key
         * and certificate on first use and reusing them after.
         */
        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            if (!"EC".equals(keyType)) {
                return null;
            }
            String host = "localhost";
            for (SNIServerName name : ((ExtendedSSLSession) engine.getHandshakeSession()).getRequestedServerNames()) {
                if (name instanceof SNIHostName) {
                    host = ((SNIHostName) name).getAsciiName();
                }
            }
            leaves.computeIfAbsent(host, name -> {
                try {
                    KeyPair keys = keyPair();
                    return new Object[]{keys.getPrivate(), certificate(name, keys)};
                } catch (Exception e) {
                    throw new IllegalStateException(e.getClass().getSimpleName());
                }
            });
            return host;
        }

        /**
         * An alias never chosen above throws NullPointerException here, where the X509KeyManager
         * contract returns null; getPrivateKey below does the same.
         */
        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return new X509Certificate[]{(X509Certificate) leaves.get(alias)[1], ca};
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return (PrivateKey) leaves.get(alias)[0];
        }

        /**
         * Always null, even after leaves exist, where the contract lists the aliases that match.
         */
        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        /**
         * Always null, so a handshake over an SSLSocket gets no server key from this manager; only
         * SSLEngine handshakes, through the method above, get one.
         */
        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }
}
