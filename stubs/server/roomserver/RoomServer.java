// Stand-in for the outside room server, which can't be had here. It serves, on 127.0.0.1:443 over
// TLS, the three endpoints the library calls: api/oss/token, own/api/room/update and
// api/view/info (the last under the fixed host view.liveservice.example, which the run's hosts file
// points at this machine). It sets cc.domain.url to itself and trusts its own certificate through
// the javax.net.ssl.trustStore properties.
package roomserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoomServer {

    public static final String DOMAIN_URL = "https://localhost/";

    /** One certificate for the whole run, so that a client built once keeps trusting it. */
    private static HeldCertificate certificate;

    private final MockWebServer server = new MockWebServer();
    /** Each room's settings, as the update calls left them. */
    private final Map<String, Map<String, String>> rooms = new ConcurrentHashMap<>();
    private final String accessId = UUID.randomUUID().toString().replace("-", "");
    private final byte[] secret = new byte[32];

    public void start() throws IOException, GeneralSecurityException {
        new SecureRandom().nextBytes(secret);
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(trustedCertificate()).build()
                .sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Map<String, String> form = form(request);
                try {
                    switch (request.getRequestUrl().encodedPath()) {
                        case "/api/oss/token":
                            return token(form);
                        case "/own/api/room/update":
                            return update(form);
                        case "/api/view/info":
                            return viewInfo(form);
                        default:
                            return new MockResponse().setResponseCode(404).setBody("no such endpoint");
                    }
                } catch (JSONException | GeneralSecurityException e) {
                    return new MockResponse().setResponseCode(500).setBody(e.toString());
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        System.setProperty("cc.domain.url", DOMAIN_URL);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** The next request that reached the server, or null after five seconds. */
    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    /** The form fields of a request's body. */
    public static Map<String, String> form(RecordedRequest request) {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().clone().readUtf8().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** An upload token for the room and user's folder, with a policy signed by this server's secret. */
    private MockResponse token(Map<String, String> form) throws JSONException, GeneralSecurityException {
        String roomId = form.get("roomid");
        String userId = form.get("userid");
        if (isEmpty(roomId) || isEmpty(userId)) {
            return new MockResponse().setResponseCode(400).setBody("roomid and userid are required");
        }
        String dir = form.get("type") + "/" + roomId + "/" + userId + "/";
        long expire = Instant.now().getEpochSecond() + 1800;
        String policy = base64(new JSONObject()
                .put("expiration", Instant.ofEpochSecond(expire).toString())
                .put("conditions", new JSONArray().put(new JSONArray().put("starts-with").put("$key").put(dir)))
                .toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        String callback = new JSONObject().put("callbackUrl", DOMAIN_URL + "api/oss/callback")
                .put("callbackBody", "filename=${object}").toString();
        return json(new JSONObject()
                .put("accessid", accessId)
                .put("callback", base64(callback.getBytes(StandardCharsets.UTF_8)))
                .put("dir", dir)
                .put("expire", String.valueOf(expire))
                .put("host", DOMAIN_URL)
                .put("policy", policy)
                .put("signature", base64(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8))))
                .put("media_cdnurl", DOMAIN_URL + "media/"));
    }

    /** Stores every field but userid and live_roomid as a setting of the room. */
    private MockResponse update(Map<String, String> form) throws JSONException {
        String userId = form.remove("userid");
        String roomId = form.remove("live_roomid");
        if (isEmpty(userId) || isEmpty(roomId)) {
            return json(new JSONObject().put("result", "FAIL").put("errorMsg", "userid and live_roomid are required"));
        }
        rooms.computeIfAbsent(roomId, id -> new ConcurrentHashMap<>()).putAll(form);
        return json(new JSONObject().put("result", "OK"));
    }

    /** What the server knows of the room: its id and stored settings. */
    private MockResponse viewInfo(Map<String, String> form) throws JSONException {
        String roomId = form.get("roomid");
        if (isEmpty(roomId) || isEmpty(form.get("userid")) || isEmpty(form.get("key"))) {
            return json(new JSONObject().put("success", false).put("msg", "roomid, userid and key are required"));
        }
        JSONObject meta = new JSONObject(rooms.getOrDefault(roomId, Map.of())).put("roomid", roomId);
        return json(new JSONObject().put("success", true).put("msg", "ok")
                .put("datas", new JSONObject().put("meta", meta)));
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** The run's certificate, written to a trust store that the JDK's default trust manager reads. */
    private static synchronized HeldCertificate trustedCertificate() throws IOException, GeneralSecurityException {
        if (certificate == null) {
            certificate = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("view.liveservice.example")
                    .build();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("room-server", certificate.certificate());
            File file = File.createTempFile("room-server", ".p12");
            file.deleteOnExit();
            String password = "changeit";
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, password.toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", password);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        return certificate;
    }
}
