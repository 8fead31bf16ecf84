/*
 * Stand-in for Splunk's HTTP Event Collector (HEC), which cannot be had here; it is not Splunk.
 * It listens with HTTPS on localhost (port 8088 unless given another) with the key pair in
 * stubs/splunk-hec-stub.p12 (CN=SplunkServerDefaultCert, like Splunk's default certificate), takes
 * POST on /services/collector/event, checks the token and the body with HEC's documented answers,
 * and keeps and prints each event it accepts.
 * Start it from the project's root: java stubs/SplunkHecStub.java [port] [token]
 * The token defaults to the one in config.properties, without its "Splunk " prefix.
 */
package splunkhecstub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for Splunk's HTTP Event Collector.<br>
 */
public class SplunkHecStub {
    private static final String KEYSTORE = "stubs/splunk-hec-stub.p12";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final String CONFIG = "src/main/resources/com/selravik/itm/splunkhec/config.properties";
    private static final Pattern EVENT_FIELD = Pattern.compile("\"event\"\\s*:");

    private final HttpsServer server;
    private final String token;
    private final List<String> events = new CopyOnWriteArrayList<>();

    private SplunkHecStub(final HttpsServer server, final String token) {
        this.server = server;
        this.token = token;
    }

    /**
     * Starts the stand-in; run from the project's root.<br>
     *
     * @param port      the port to listen on, on localhost<br>
     * @param token     the token that requests must carry, or null for the one in config.properties<br>
     * @return          the running stand-in<br>
     * @throws Exception when the key pair or the settings cannot be read, or the port is taken<br>
     */
    public static SplunkHecStub start(final int port, final String token) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        SplunkHecStub stub = new SplunkHecStub(server, token != null ? token : configToken());
        server.createContext("/services/collector/event", stub::handle);
        server.start();
        return stub;
    }

    private static String configToken() throws IOException {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(CONFIG)) {
            config.load(in);
        }
        return config.getProperty("SPLUNK_TOKEN").replaceFirst("^Splunk ", "");
    }

    private void handle(final HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status;
        String answer;
        if (authorization == null || authorization.isEmpty()) {
            status = 401;
            answer = "{\"text\":\"Token is required\",\"code\":2}";
        } else if (!authorization.equals("Splunk " + token)) {
            status = 403;
            answer = "{\"text\":\"Invalid token\",\"code\":4}";
        } else if (body.trim().isEmpty()) {
            status = 400;
            answer = "{\"text\":\"No data\",\"code\":5}";
        } else if (!EVENT_FIELD.matcher(body).find()) {
            status = 400;
            answer = "{\"text\":\"Event field is required\",\"code\":12}";
        } else {
            events.add(body);
            System.out.println(body);
            status = 200;
            answer = "{\"text\":\"Success\",\"code\":0}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * @return  the events received, oldest first<br>
     */
    public List<String> events() {
        return events;
    }

    /**
     * Stops listening.<br>
     */
    public void stop() {
        server.stop(0);
    }

    /**
     * Starts the stand-in from the command line.<br>
     *
     * @param args  [port] [token]<br>
     * @throws Exception when it cannot start<br>
     */
    public static void main(final String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        start(port, args.length > 1 ? args[1] : null);
        System.out.println("Splunk HEC stand-in listening on https://localhost:" + port + "/services/collector/event");
    }
}
