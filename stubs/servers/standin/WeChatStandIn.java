/*
 * Stand-in for WeChat Work's API (https://qyapi.weixin.qq.com/cgi-bin/...) and Douyin's open API
 * (https://open.douyin.com/oauth/access_token/), for running the service here; not the real services.
 * It serves HTTPS on port 443 with a keytool-made certificate and answers from what it is sent, with
 * WeChat's errcode where that is wrong. It also plays WeChat's part in callbacks: it encrypts and signs
 * an event as WeChat does, with the service's own settings from application.yml, and posts it.
 *
 *   java -cp CLASSPATH WeChatStandIn.java serve KEYSTORE.p12 PASSWORD
 *   java -cp CLASSPATH WeChatStandIn.java callback application|externalcontact URL '<xml>...</xml>'
 *   java -cp CLASSPATH WeChatStandIn.java verify application|externalcontact URL ECHOSTR
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.yaml.snakeyaml.Yaml;

public class WeChatStandIn {
    /**
     * Tokens issued here never expire in this stub and stay valid until the process stops, unlike
     * WeChat, where an access_token lapses after its expires_in of 7200 seconds.
     */
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> MSGIDS = ConcurrentHashMap.newKeySet();
    private static final Set<String> RESPONSE_CODES = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        Map<String, Map<String, Object>> settings = new Yaml().load(Files.readString(Paths.get("src/main/resources/application.yml")));
        Map<String, Object> qywx = settings.get("qywx");
        if ("serve".equals(args[0])) {
            serve(args[1], args[2].toCharArray(), String.valueOf(qywx.get("corpid")), String.valueOf(qywx.get("secret")));
            return;
        }
        Map<String, Object> app = settings.get(args[1]);
        String token = String.valueOf(app.get("token"));
        String aesKey = String.valueOf(app.get("encodingAESKey"));
        String corpId = String.valueOf(qywx.get("corpid"));
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = String.valueOf(new SecureRandom().nextInt(1_000_000_000));
        String encrypt = encrypt(aesKey, corpId, args[3]);
        String url = args[2] + "?msg_signature=" + signature(token, timestamp, nonce, encrypt) + "&timestamp=" + timestamp + "&nonce=" + nonce;
        HttpRequest.Builder request = "verify".equals(args[0])
                ? HttpRequest.newBuilder(URI.create(url + "&echostr=" + URLEncoder.encode(encrypt, StandardCharsets.UTF_8)))
                : HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/xml")
                        .POST(HttpRequest.BodyPublishers.ofString(envelope(corpId, encrypt)));
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        System.out.println(response.statusCode() + " " + response.body());
    }

    /** The callback body WeChat posts: the encrypted event in CDATA. */
    public static String envelope(String corpId, String encrypt) {
        // AgentID is always 1000002 in this stub, unlike WeChat, which sends the agent ID of the
        // app the callback is for.
        return "<xml><ToUserName><![CDATA[" + corpId + "]]></ToUserName><Encrypt><![CDATA[" + encrypt
                + "]]></Encrypt><AgentID><![CDATA[1000002]]></AgentID></xml>";
    }

    /** SHA1 of token, timestamp, nonce and cipher text, sorted and joined. */
    public static String signature(String token, String timestamp, String nonce, String encrypt) throws Exception {
        String[] parts = {token, timestamp, nonce, encrypt};
        Arrays.sort(parts);
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8)));
    }

    /** AES-256-CBC over 16 random bytes, the length, the message and the corp id, PKCS#7-padded to 32. */
    public static String encrypt(String encodingAesKey, String corpId, String message) throws Exception {
        byte[] key = Base64.getDecoder().decode(encodingAesKey + "=");
        byte[] text = message.getBytes(StandardCharsets.UTF_8);
        byte[] corp = corpId.getBytes(StandardCharsets.UTF_8);
        int length = 20 + text.length + corp.length;
        int pad = 32 - length % 32;
        ByteBuffer plain = ByteBuffer.allocate(length + pad);
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        plain.put(random).putInt(text.length).put(text).put(corp);
        while (plain.hasRemaining()) {
            plain.put((byte) pad);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.array()));
    }

    private static void serve(String keyStore, char[] password, String corpId, String secret) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                answer(exchange, corpId, secret);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("WeChat/Douyin stand-in on https://localhost:443");
    }

    private static void answer(HttpExchange exchange, String corpId, String secret) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + text);
        JSONObject reply = new JSONObject().put("errcode", 0).put("errmsg", "ok");
        if (path.equals("/oauth/access_token/")) {
            String code = body.optString("code");
            // Any non-empty code succeeds here and can be used again, unlike Douyin, where a code
            // must have been issued by Douyin and works only once.
            JSONObject data = code.isEmpty() ? new JSONObject().put("error_code", 10008).put("description", "code is empty")
                    : new JSONObject().put("error_code", 0).put("access_token", "act." + code).put("open_id", "open." + code).put("expires_in", 1296000);
            reply = new JSONObject().put("data", data).put("message", code.isEmpty() ? "error" : "success");
        } else if (path.equals("/cgi-bin/gettoken")) {
            if (!corpId.equals(query.get("corpid")) || !secret.equals(query.get("corpsecret"))) {
                reply.put("errcode", 40001).put("errmsg", "invalid credential");
            } else {
                String token = UUID.randomUUID().toString();
                TOKENS.add(token);
                reply.put("access_token", token).put("expires_in", 7200);
            }
        } else if (!TOKENS.contains(query.get("access_token"))) {
            reply.put("errcode", 40014).put("errmsg", "invalid access_token");
        } else if (path.equals("/cgi-bin/user/getuserinfo")) {
            // Any non-empty code is accepted and becomes the userid in this stub, unlike WeChat,
            // where a code must come from its login flow and works only once.
            String code = query.getOrDefault("code", "");
            if (code.isEmpty()) {
                reply.put("errcode", 40029).put("errmsg", "invalid code");
            } else {
                reply.put("userid", code).put("user_ticket", "ticket." + code);
            }
        } else if (path.equals("/cgi-bin/user/getuserdetail")) {
            String ticket = body.optString("user_ticket");
            if (!ticket.startsWith("ticket.")) {
                reply.put("errcode", 40129).put("errmsg", "invalid user_ticket");
            } else {
                String user = ticket.substring(7);
                reply.put("userid", user).put("mobile", String.format("138%08d", Math.abs(user.hashCode()) % 100_000_000))
                        .put("avatar", "https://localhost/avatar/" + user + ".png");
            }
        } else if (path.equals("/cgi-bin/externalcontact/get")) {
            String id = query.getOrDefault("external_userid", "");
            if (id.isEmpty()) {
                reply.put("errcode", 40096).put("errmsg", "invalid external_userid");
            } else {
                reply.put("external_contact", new JSONObject().put("external_userid", id).put("name", "客户" + id))
                        .put("follow_user", new JSONArray());
            }
        } else if (path.equals("/cgi-bin/externalcontact/get_corp_tag_list")) {
            JSONArray groups = new JSONArray();
            for (Object id : body.optJSONArray("group_id", new JSONArray())) {
                groups.put(new JSONObject().put("group_id", id).put("group_name", "标签组" + id).put("tag", new JSONArray()));
            }
            for (Object id : body.optJSONArray("tag_id", new JSONArray())) {
                groups.put(new JSONObject().put("group_id", "group." + id).put("group_name", "标签组" + id)
                        .put("tag", new JSONArray().put(new JSONObject().put("id", id).put("name", "标签" + id))));
            }
            reply.put("tag_group", groups);
        } else if (path.equals("/cgi-bin/message/send")) {
            if (body.optString("touser").isEmpty()) {
                reply.put("errcode", 81013).put("errmsg", "user & party & tag all invalid");
            } else {
                String msgid = UUID.randomUUID().toString();
                MSGIDS.add(msgid);
                reply.put("msgid", msgid);
                if ("template_card".equals(body.optString("msgtype"))) {
                    String responseCode = UUID.randomUUID().toString();
                    RESPONSE_CODES.add(responseCode);
                    reply.put("response_code", responseCode);
                }
            }
        } else if (path.equals("/cgi-bin/message/recall")) {
            // Any msgid issued here can be recalled at any later time until it is recalled once,
            // unlike WeChat, which recalls only messages sent within the last 24 hours.
            if (!MSGIDS.remove(body.optString("msgid"))) {
                reply.put("errcode", 40008).put("errmsg", "invalid msgid");
            }
        } else if (path.equals("/cgi-bin/message/update_template_card")) {
            if (!RESPONSE_CODES.remove(body.optString("response_code"))) {
                reply.put("errcode", 40008).put("errmsg", "invalid response_code");
            }
        } else {
            reply.put("errcode", 404).put("errmsg", "no such api: " + path);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
    }
}
