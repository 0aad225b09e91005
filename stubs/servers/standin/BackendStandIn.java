/*
 * Stand-in for the ERP backend (qywx.serverUrl: the *.ihtm pages) and its file server (qywx.ip), for
 * running the service here; not the real backend. Every page answers {stat, errMsg, data}, data being
 * what it was sent (query, form or JSON); StafBind.ihtm remembers the user that StafChec.ihtm then
 * accepts; ClueSourGetOrAdd.ihtm gives one id per name; FileUpload.ihtm stores the uploaded files and
 * returns them as data.items; GET /upload/... serves the folder that FileUtil.saveFile fills.
 *
 *   java -cp CLASSPATH BackendStandIn.java PORT FOLDER    (FOLDER: system.strParent)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendStandIn {
    private static final Set<String> BOUND = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> CLUE_SOURCES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[1]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, folder);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("backend stand-in on http://localhost:" + args[0]);
    }

    private static void answer(HttpExchange exchange, Path folder) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/upload/")) {
            Path file = folder.resolve(path.substring(1)).normalize();
            boolean found = file.startsWith(folder) && Files.isRegularFile(file);
            exchange.sendResponseHeaders(found ? 200 : 404, found ? Files.size(file) : -1);
            if (found) {
                Files.copy(file, exchange.getResponseBody());
            }
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + type + " "
                + (type.startsWith("multipart/") ? body.length + " bytes" : new String(body, StandardCharsets.UTF_8)));
        JSONObject data = new JSONObject();
        put(data, exchange.getRequestURI().getRawQuery());
        if (type.startsWith("application/json") || type.startsWith("text/plain")) {
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            json.keySet().forEach(key -> data.put(key, json.get(key)));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            put(data, new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/")) {
            data.put("items", store(body, type.substring(type.indexOf("boundary=") + 9), folder));
        }
        JSONObject reply = new JSONObject().put("stat", "OK").put("errMsg", "").put("data", data);
        String page = path.substring(path.lastIndexOf('/') + 1);
        String user = data.optString("user_id");
        if (page.equals("StafBind.ihtm") && !user.isEmpty()) {
            BOUND.add(user);
        } else if (page.equals("StafChec.ihtm") && !BOUND.contains(user)) {
            reply.put("stat", "ERR").put("errMsg", "员工未绑定：" + user);
        } else if (page.equals("ClueSourGetOrAdd.ihtm")) {
            String name = data.optString("name");
            reply.put("data", new JSONObject().put("id", CLUE_SOURCES.computeIfAbsent(name, n -> String.valueOf(CLUE_SOURCES.size() + 1))).put("name", name));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
    }

    private static void put(JSONObject data, String form) {
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            data.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
    }

    /** The files of a multipart body, stored under folder/upload; their names and URL paths. */
    private static JSONArray store(byte[] body, String boundary, Path folder) throws Exception {
        JSONArray items = new JSONArray();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("filename=\"");
            if (head < 0 || name < 0 || name > head) {
                continue;
            }
            String fileName = new String(part.substring(name + 10, part.indexOf('"', name + 10)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String stored = UUID.randomUUID() + "_" + Paths.get(fileName).getFileName();
            Files.createDirectories(folder.resolve("upload"));
            Files.write(folder.resolve("upload").resolve(stored), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            items.put(new JSONObject().put("name", fileName).put("path", "/upload/" + stored));
        }
        return items;
    }
}
