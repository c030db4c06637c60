/*
 * Stand-in for Acme's launcher and support server, which this machine doesn't have.
 * HTTPS on localhost with the self-signed key in stubs/localhost.p12, serving a codebase folder:
 * GET of a file answers it with its Last-Modified date, 304 when If-Modified-Since is not older,
 * 404 when there is no such file; POST /reportAProblem stores the multipart body, up to its
 * closing delimiter, as a new file and answers 307 with its URL. At start it writes
 * minLauncherVersion, the platform jar and the JxBrowser jars that the folder lacks, under the
 * names in launcher.properties.
 * Start: java -cp target/classes:target/test-classes acme.AcmeServer [port] [folder]
 */
package acme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AcmeServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File folder = new File(args.length > 1 ? args[1] : "target/codebase");
        start(port, folder);
        System.out.println("Serving " + folder.getAbsolutePath() + " at https://localhost:" + port + "/");
    }

    /** Port 0 takes a free port: getAddress() of the returned server tells which. */
    public static HttpsServer start(int port, final File folder) throws Exception {
        fillFolder(folder);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod()) && "/reportAProblem".equals(exchange.getRequestURI().getPath())) {
                    storeReport(exchange, folder);
                } else {
                    sendFile(exchange, new File(folder, exchange.getRequestURI().getPath().substring(1)));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            byte[] page = "No such file\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(404, page.length);
            exchange.getResponseBody().write(page);
            return;
        }
        // HTTP dates have whole seconds
        long modified = file.lastModified() / 1000 * 1000;
        exchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified).atOffset(ZoneOffset.UTC)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static void storeReport(HttpExchange exchange, File folder) throws IOException {
        File report = File.createTempFile("report-", ".txt", folder);
        Files.copy(exchange.getRequestBody(), report.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null || !type.startsWith("multipart/form-data") ? -1 : type.indexOf("boundary=");
        String body = new String(Files.readAllBytes(report.toPath()), "ISO-8859-1");
        String delimiter = at < 0 ? null : "--" + type.substring(at + "boundary=".length());
        if (delimiter == null || !body.contains(delimiter)) {
            report.delete();
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        // as a multipart reader does, nothing after the closing delimiter is kept
        int end = body.indexOf(delimiter + "--");
        if (end >= 0) {
            Files.write(report.toPath(), body.substring(0, end + delimiter.length() + 2).getBytes("ISO-8859-1"));
        }
        exchange.getResponseHeaders().set("Location",
                "https://localhost:" + exchange.getLocalAddress().getPort() + "/" + report.getName());
        exchange.sendResponseHeaders(307, -1);
    }

    /** The key store is the trust store that the launcher is given: the same file. */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/localhost.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void fillFolder(File folder) throws IOException {
        folder.mkdirs();
        Properties names = new Properties();
        try (InputStream in = AcmeServer.class.getClassLoader().getResourceAsStream("launcher.properties")) {
            names.load(in);
        }
        File minVersion = new File(folder, "minLauncherVersion");
        if (!minVersion.exists()) {
            Files.write(minVersion.toPath(), "5.1.22\n".getBytes("UTF-8"));
        }
        writeJar(new File(folder, names.getProperty("jar")), FxTradePlatform.class);
        for (String key : names.stringPropertyNames()) {
            if (key.startsWith("jxbrowser-jar-")) {
                writeJar(new File(folder, names.getProperty(key)), null);
            }
        }
    }

    /** A jar with a manifest, and with the main class and its Main-Class entry where one is given. */
    private static void writeJar(File jar, Class<?> mainClass) throws IOException {
        if (jar.exists()) {
            return;
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (mainClass != null) {
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass.getName());
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            if (mainClass != null) {
                String entry = mainClass.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(entry));
                try (InputStream in = mainClass.getClassLoader().getResourceAsStream(entry)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
            }
        }
    }
}
