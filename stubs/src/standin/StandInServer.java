/*
 * Stand-in for the app's backend (test/run support only, not part of the app): an HTTPS server on
 * 127.0.0.1 (JDK com.sun.net.httpserver, no framework) serving the endpoints of
 * notes/server-api.md from the in-memory Store, plus GET /uploads/<file> images, the offered app
 * package at its apkUrl (GET /downloads/pos/...) and the customer's phone paying a merchant-QR
 * intent (POST /sim/payment-intents/{id}/pay|fail), and a customer's mini-program or a delivery platform placing an
 * order (POST /sim/orders). Its certificate for
 * "localhost" is made with the JDK's keytool on first use under target/standin-tls (or
 * -Dstandin.tlsDir); truststore.p12 there is what the app's JVM trusts (javax.net.ssl.trustStore).
 */
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static final String PASSWORD = "changeit";

    private final HttpsServer server;
    private final ExecutorService pool;
    private final Store store;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final String startedAt = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));

    private StandInServer(int port, Path seed) throws Exception {
        store = new Store(seed);
        Path dir = tlsDir();
        ensureCertificate(dir);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = serverContext();
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
    }

    /** Starts on 127.0.0.1 (port 0 = a free port), seeded from -Dstandin.seed or stubs/seed.json. */
    public static StandInServer start(int port) {
        return start(port, Path.of(System.getProperty("standin.seed", "stubs/seed.json")));
    }

    public static StandInServer start(int port, Path seed) {
        try {
            StandInServer s = new StandInServer(port, seed);
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                System.setProperty("javax.net.ssl.trustStore", trustStore().toString());
                System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            }
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start: " + e, e);
        }
    }

    /**
     * Conscrypt's TLS engine when Conscrypt is on the class path (Robolectric puts it first among the
     * security providers, before or after the server starts, and the JDK's engine then fails its
     * handshakes), else the JDK's.
     */
    static SSLContext serverContext() throws Exception {
        Provider provider = Security.getProvider("Conscrypt");
        if (provider == null) {
            try {
                provider = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
            } catch (ReflectiveOperationException | LinkageError e) {
                provider = null;
            }
        }
        return provider == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", provider);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://localhost:" + port();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static Path tlsDir() {
        return Path.of(System.getProperty("standin.tlsDir", "target/standin-tls")).toAbsolutePath();
    }

    public static Path trustStore() {
        return tlsDir().resolve("truststore.p12");
    }

    /** Creates server.p12 (key for CN=localhost, SAN localhost and 127.0.0.1) and truststore.p12 with keytool, once. */
    static synchronized void ensureCertificate(Path dir) throws IOException, InterruptedException {
        if (Files.isRegularFile(dir.resolve("server.p12")) && Files.isRegularFile(dir.resolve("truststore.p12"))) return;
        Files.createDirectories(dir);
        Path work = Files.createTempDirectory(dir, "gen");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String key = work.resolve("server.p12").toString(), pem = work.resolve("standin.pem").toString(), trust = work.resolve("truststore.p12").toString();
        keytool(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", key, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool(keytool, "-exportcert", "-rfc", "-alias", "standin", "-keystore", key, "-storepass", PASSWORD, "-file", pem);
        keytool(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", pem, "-keystore", trust, "-storetype", "PKCS12", "-storepass", PASSWORD);
        for (String name : new String[]{"server.p12", "truststore.p12", "standin.pem"}) {
            Files.move(work.resolve(name), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        Files.delete(work);
    }

    private static void keytool(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
            if (path.startsWith("/uploads/") && ("GET".equals(method) || "HEAD".equals(method))) {
                upload(ex, path);
                return;
            }
            if (path.startsWith("/downloads/pos/") && "GET".equals(method)) {
                byte[] apk = store.appPackage(path);
                if (apk == null) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                ex.sendResponseHeaders(200, apk.length);
                ex.getResponseBody().write(apk);
                return;
            }
            Store.Req r = new Store.Req();
            r.method = method;
            r.path = path;
            r.deviceToken = header(ex, "X-POS-Merchant");
            r.sessionToken = header(ex, "X-POS-Session");
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                    r.query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
            Map<String, Object> out = new LinkedHashMap<>();
            int status = 200;
            try {
                byte[] raw = ex.getRequestBody().readNBytes(1 << 20);
                try {
                    r.body = Json.parseObject(new String(raw, StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    throw new Store.Fail(400, "请求格式无效");
                }
                Map<String, Object> result = store.handle(r);
                out.put("ok", true);
                out.putAll(result);
            } catch (Store.Fail f) {
                status = f.status;
                out.put("ok", false);
                out.put("message", f.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                out.put("ok", false);
                out.put("message", "服务内部错误");
            }
            byte[] bytes = Json.write(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    private static String header(HttpExchange ex, String name) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    /** A product's cover image: a small PNG in the product's colour, with ETag, Last-Modified and max-age. */
    private void upload(HttpExchange ex, String path) throws IOException {
        String color = store.uploadColor(path);
        if (color == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] png = images.computeIfAbsent(path, p -> {
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.decode(color));
            g.fillRect(0, 0, 96, 96);
            g.setColor(Color.WHITE);
            g.fillOval(28, 28, 40, 40);
            g.dispose();
            return png(image);
        });
        String etag = "\"" + Store.sha256(Base64.getEncoder().encodeToString(png)).substring(0, 16) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Cache-Control", "public, max-age=86400");
        ex.getResponseHeaders().set("Last-Modified", startedAt);
        List<String> match = ex.getRequestHeaders().get("If-None-Match");
        if (match != null && match.stream().anyMatch(v -> v.contains(etag))) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, png.length);
        ex.getResponseBody().write(png);
    }

    static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A QR code of text as data:image/png;base64 (ZXing encoder, javax.imageio PNG). */
    public static String qrDataUrl(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240, Map.of(EncodeHintType.MARGIN, 2));
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(png(image));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs on its own: java standin.StandInServer [port]; prints the base URL and the trust settings. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("stand-in backend: " + s.baseUrl());
        System.out.println("trust it with: -Djavax.net.ssl.trustStore=" + trustStore() + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD
                + " -Djavax.net.ssl.trustStoreType=PKCS12   (or curl --cacert " + tlsDir().resolve("standin.pem") + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
