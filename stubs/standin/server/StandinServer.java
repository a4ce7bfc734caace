/*
 * Stand-in for the game company's account/order/config server (a host this project only calls, not
 * rebuilt). One HTTP and one HTTPS listener on 127.0.0.1, on the ports of the URLs in the app's
 * dh_config.json; state in memory, every answer computed from the request and that state.
 * Protocol: shared DESIGN.md, "Server protocol". Plain JDK + gson, no Android classes.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The server stand-in: start, HTTP plumbing, config/update/track/order operations and their operator methods. */
public class StandinServer extends Accounts {

    public static final String DEFAULT_CONFIG = "src/main/assets/dh_config.json";
    private static final String PASSWORD = "standin";
    private static StandinServer instance;

    private final Path agreementFile;
    private final int httpPort, httpsPort;
    private final Path certificate;
    private JsonObject agreements;
    private final Map<String, JsonObject> updates = new HashMap<>();
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final List<Map<String, String>> tracked = new ArrayList<>();

    /** Starts the server once per JVM (ports from {@link #DEFAULT_CONFIG}) and returns it. */
    public static StandinServer get() {
        return get(DEFAULT_CONFIG);
    }

    /** Starts the server once per JVM with the ports of the given dh_config.json and returns it. */
    public static synchronized StandinServer get(String configPath) {
        if (instance == null) {
            try {
                instance = new StandinServer(Paths.get(configPath));
            } catch (Exception e) {
                throw new IllegalStateException("server stand-in did not start", e);
            }
        }
        return instance;
    }

    public static void main(String[] args) {
        StandinServer server = get(args.length > 0 ? args[0] : DEFAULT_CONFIG);
        System.out.println("server stand-in listening on http://127.0.0.1:" + server.httpPort
                + " and https://127.0.0.1:" + server.httpsPort + " (certificate " + server.certificate + ")");
    }

    private StandinServer(Path config) throws Exception {
        JsonObject conf = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        httpPort = port(conf.get("guesturl").getAsString());
        httpsPort = port(conf.get("configUpdate").getAsString());
        agreementFile = config.resolveSibling("sdk_peimissions_config.json");
        reset();

        Path dir = Files.createTempDirectory("standin-server");
        Path store = dir.resolve("server.p12");
        certificate = dir.resolve("server.pem");
        dir.toFile().deleteOnExit();
        store.toFile().deleteOnExit();
        certificate.toFile().deleteOnExit();
        SSLContext serverContext = makeCertificate(store);

        InetAddress host = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(host, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::serve);
            server.start();
        }
    }

    /** Makes a self-signed certificate for 127.0.0.1/localhost with keytool; this JVM trusts exactly it. */
    private SSLContext makeCertificate(Path store) throws Exception {
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        Certificate cert = keys.getCertificate("server");
        Files.writeString(certificate, "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n");

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", cert);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        return serverContext;
    }

    private static int port(String url) {
        Matcher m = Pattern.compile("://[^/:]+:(\\d+)").matcher(url);
        if (!m.find()) {
            throw new IllegalArgumentException("no port in " + url);
        }
        return Integer.parseInt(m.group(1));
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        form(exchange.getRequestURI().getRawQuery(), params);
        form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        JsonElement answer;
        synchronized (this) {
            answer = answer(exchange.getRequestURI().getPath(), params);
        }
        byte[] body = (answer == null ? fail("unknown operation") : answer).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void form(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Routes on the path and the form field action; null for an unknown operation. */
    private JsonElement answer(String path, Map<String, String> p) {
        String route = path.startsWith("/agreement/") ? "/agreement" : path.startsWith("/update/") ? "/update" : path;
        switch (route + " " + p.getOrDefault("action", "")) {
            case "/Wbsrv/guest quicksignin": return quickSignin(p);
            case "/Wbsrv/guest exchangetoken": return cancelDeletion(p);
            case "/Wbsrv/login ssologin": return ssoLogin(p);
            case "/Wbsrv/login checklogin": return checkLogin(p);
            case "/Wbsrv/login register": return register(p);
            case "/Wbsrv/linked querylinked": return queryLinked(p);
            case "/Wbsrv/linked guestlinksso": return guestLinkSso(p);
            case "/Wbsrv/linked exchangetoken": return exchangeToken(p);
            case "/Wbsrv/pay createorder": return createOrder(p);
            case "/Wbsrv/pay verifyorder": return verifyOrder(p);
            case "/Wbsrv/AjaxSafeEmail.ashx getcontactemail": return contactEmail(p);
            case "/Wbsrv/AjaxSafeEmail.ashx sendemail": return sendEmail(p);
            case "/Wbsrv/AjaxAccount.ashx realnameoauth": return realNameAuth(p);
            case "/Wbsrv/AjaxAccount.ashx realnamestate": return realNameState(p);
            case "/agreement ": return agreements;
            case "/update ": return update(path);
            case "/heartbeat ": return heartbeat(p);
            case "/track ":
                tracked.add(p);
                return obj("result", 1);
            default: return null;
        }
    }

    // ---- config, update, order operations ----

    /** /update/{appId}/{packageName}/{versionCode}: the update held for that app version, else result "0". */
    private JsonObject update(String path) {
        JsonObject held = updates.get(path.substring("/update/".length()));
        return held != null ? held : obj("result", "0");
    }

    private JsonObject createOrder(Map<String, String> p) {
        Account a = account(p);
        if (a == null || p.getOrDefault("proid", "").isEmpty() || p.getOrDefault("price", "").isEmpty()) {
            return fail(a == null ? "token invalid" : "proid and price required");
        }
        String channel = p.getOrDefault("channel", "");
        String dhorder = a.id + "_" + p.get("price") + "_" + channel + "_" + (orders.size() + 1);
        Map<String, String> order = new LinkedHashMap<>(p);
        order.remove("action");
        order.remove("token");
        order.put("dhorder", dhorder);
        order.put("userid", a.id);
        order.put("status", "created");
        orders.put(dhorder, order);
        return obj("result", 1, "dhorder", dhorder, "userid", a.id, "gameid", p.getOrDefault("appid", ""),
                "proid", p.get("proid"), "pronum", p.getOrDefault("pronum", "1"), "price", p.get("price"),
                "currency", p.getOrDefault("currency", ""), "channel", channel, "memo", p.getOrDefault("memo", ""));
    }

    /** Verifies an order it created against the store's purchase data in sdkmemo ({signture, signtureData}). */
    private JsonObject verifyOrder(Map<String, String> p) {
        Map<String, String> order = orders.get(p.getOrDefault("dhorder", ""));
        if (order == null) {
            return fail("unknown order");
        }
        String memo = p.getOrDefault("sdkmemo", "");
        if (!memo.startsWith("{")) {
            memo = URLDecoder.decode(memo, StandardCharsets.UTF_8);
        }
        JsonObject purchase;
        try {
            purchase = JsonParser.parseString(memo).getAsJsonObject();
        } catch (RuntimeException e) {
            return fail("sdkmemo is not purchase data");
        }
        if (!purchase.has("signture") || !purchase.has("signtureData")) {
            return fail("purchase not signed");
        }
        // the store signs a purchase with the Base64 SHA-256 of its JSON; it must be this order's paid product
        String data = purchase.get("signtureData").getAsString();
        JsonObject bought;
        try {
            bought = JsonParser.parseString(data).getAsJsonObject();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            if (!Base64.getEncoder().encodeToString(digest).equals(purchase.get("signture").getAsString())) {
                return fail("bad signature");
            }
        } catch (RuntimeException | NoSuchAlgorithmException e) {
            return fail("sdkmemo is not purchase data");
        }
        if (!bought.has("productId") || !bought.get("productId").getAsString().equals(order.get("proid"))
                || !bought.has("purchaseState") || bought.get("purchaseState").getAsInt() != 1) {
            return fail("not a paid purchase of this order's product");
        }
        order.put("status", "verified");
        order.put("purchase", data);
        return obj("result", 1, "dh_order", order.get("dhorder"), "proId", order.get("proid"),
                "price", order.get("price"), "currency", order.getOrDefault("currency", ""));
    }

    // ---- operator methods ----

    /** Back to the start state: agreements from the file, no updates, accounts, orders or events. */
    public synchronized void reset() {
        try {
            agreements = JsonParser.parseString(Files.readString(agreementFile)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + agreementFile, e);
        }
        updates.clear();
        orders.clear();
        tracked.clear();
        resetAccounts();
    }

    /** Sets the version of the agreement with this key in every channel section. */
    public synchronized void setAgreementVersion(String key, String version) {
        for (Map.Entry<String, JsonElement> section : agreements.entrySet()) {
            for (JsonElement agreement : section.getValue().getAsJsonObject().getAsJsonArray("agreements")) {
                if (key.equals(agreement.getAsJsonObject().get("key").getAsString())) {
                    agreement.getAsJsonObject().addProperty("version", version);
                }
            }
        }
    }

    /**
     * Holds an update for this app version. Each text is {language, title, content, ok, cancel}; the
     * first is also the default. redirectUrl is opened by the confirm button.
     */
    public synchronized void holdUpdate(String appId, String packageName, String versionCode, boolean force,
                                        String redirectUrl, String[]... texts) {
        List<JsonObject> languages = new ArrayList<>();
        for (String[] t : texts) {
            languages.add(obj("language", t[0], "titleContent", t[1], "modifyContent", t[2], "okContent", t[3], "cancelContent", t[4]));
        }
        String[] first = texts[0];
        updates.put(appId + "/" + packageName + "/" + versionCode, obj("result", "1", "updateStatus", force ? "1" : "0",
                "redirectType", "1", "redirectUrl", redirectUrl, "redirectPackageName", "",
                "titleContent", first[1], "modifyContent", first[2], "okContent", first[3], "cancelContent", first[4],
                "language_list", languages, "default_language", first[0]));
    }

    /** Every tracked event, in order, as its form fields (event, tag, data and the base fields). */
    public synchronized List<Map<String, String>> trackedEvents() {
        return new ArrayList<>(tracked);
    }

    /** Every order, in creation order: the createorder fields plus dhorder, userid, status (created/verified), purchase. */
    public synchronized List<Map<String, String>> orders() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> order : orders.values()) {
            list.add(new LinkedHashMap<>(order));
        }
        return list;
    }
}
