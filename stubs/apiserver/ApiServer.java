// Stand-in for the app's API server, which cannot be had: the HTTPS JSON service behind the settings
// AuthenticationServerURL (mobile/auth), PushServerURL (mobile/device) and PrivatePolicyServerURL
// (mobile/gdpr), as RegisterThread.sendApiRequest posts to it ({"mobile":{"<target>":{...}}}) and reads
// its answers. It listens on this machine's loopback only, on a free port, with its own self-signed
// certificate for "localhost", made at run time with the JDK's keytool (one per JVM); the host set-up
// of a run or test trusts that certificate (nothing in the app relaxes its TLS). As the licence server's stand-in it
// always refuses an authentication ("result" 0, no hash key, a licence that ends now, and a message);
// no key, setting or date passes it. It accepts push registrations and privacy-policy consents and
// keeps every request it got, so a run or test can see what the app sent.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the three paths from one HTTPS server that runs every handler on a single daemon thread.
 * Each handler parses the body as JSON and keeps it only if it holds mobile.<target>, then
 * replies; a body that fails this gets status 400 with an empty body and is not kept.
 * requests(target) filters the kept bodies under the same lock that answer uses to add them.
 */
public class ApiServer {

    public static final String AUTH_PATH = "/mobile/auth";
    public static final String PUSH_PATH = "/mobile/device";
    public static final String PRIVATE_POLICY_PATH = "/mobile/gdpr";

    /** What the refusal says (the app shows a server's message only when its setting says so). */
    public static final String REFUSAL_MESSAGE = "This licence server stand-in refuses every licence.";

    private static final char[] PASSWORD = "apiserver".toCharArray();

    private final HttpsServer mServer;
    private final List<JSONObject> mRequests = new ArrayList<>();

    private ApiServer(HttpsServer server) {
        mServer = server;
    }

    /** Listens on loopback at a free port, with the key and certificate of this JVM. */
    public static ApiServer start() throws Exception {
        KeyStore keyStore = keyStore();
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ApiServer api = new ApiServer(server);
        server.createContext(AUTH_PATH, exchange -> api.answer(exchange, "authentication"));
        server.createContext(PUSH_PATH, exchange -> api.answer(exchange, "push_input"));
        server.createContext(PRIVATE_POLICY_PATH, exchange -> api.answer(exchange, "gdpr_info"));
        server.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return api;
    }

    /** The certificate a client has to trust: the same for every server of this JVM. */
    public static X509Certificate certificate() throws Exception {
        return (X509Certificate) keyStore().getCertificate("apiserver");
    }

    /**
     * A self-signed certificate for localhost and 127.0.0.1, made by keytool on first use in this JVM
     * into a scratch file that is named by the system property apiserver.keystore from then on.
     */
    private static synchronized KeyStore keyStore() throws Exception {
        String path = System.getProperty("apiserver.keystore");
        if (path == null) {
            File file = new File(Files.createTempDirectory("apiserver").toFile(), "apiserver.p12");
            file.getParentFile().deleteOnExit();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "apiserver", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            byte[] output = keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + new String(output, StandardCharsets.UTF_8));
            }
            path = file.getPath();
            System.setProperty("apiserver.keystore", path);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    /** The URL of one of the three services, e.g. url(AUTH_PATH). */
    public String url(String path) {
        return "https://localhost:" + mServer.getAddress().getPort() + path;
    }

    /** The data of each request for target ("authentication", "push_input", "gdpr_info"), oldest first. */
    public synchronized List<JSONObject> requests(String target) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject request : mRequests) {
            JSONObject data = request.optJSONObject("mobile").optJSONObject(target);
            if (data != null) {
                list.add(data);
            }
        }
        return list;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange, String target) throws IOException {
        int code = 200;
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            request.getJSONObject("mobile").getJSONObject(target);
            synchronized (this) {
                mRequests.add(request);
            }
            if (target.equals("authentication")) {
                // The licence server refuses: no product type, no hash key, a licence that ends now.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                reply.put("result", "0");
                reply.put("hash_key", "");
                // The licence end is the moment of the request, formatted with a numeric zone
                // offset such as +0000.
                reply.put("auth_limit", format.format(new Date()));
                reply.put("message", REFUSAL_MESSAGE);
            } else {
                // A push registration or a consent is taken as it comes.
                reply.put("result", "1");
            }
        } catch (JSONException e) {
            code = 400;
        }
        byte[] body = (code == 200 ? reply.toString() : "").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
