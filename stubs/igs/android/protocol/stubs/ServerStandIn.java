package igs.android.protocol.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's servers, which can't be had here: a small HTTP server on 127.0.0.1.
 * It answers the sensor-list path (a form POST of SecretKey and DeviceNicks) from its own data file,
 * stubs/sensor-data.json, as GenericBean JSON: state 1 with the sensors of the named devices, state 2
 * for a nick it doesn't know, state 5 when SecretKey or DeviceNicks is missing. Any other GET is served
 * from a folder of files, as the update host does. The SDK's fixed URLs reach it through the JVM's
 * http.proxyHost and http.proxyPort, so it sees absolute URLs.
 * By hand: java ... igs.android.protocol.stubs.ServerStandIn PORT [DATA_FILE] [FOLDER]
 */
public class ServerStandIn {
    public static final String SENSOR_LIST_PATH = "/api/3.0/sensor/list_by_deviceNick_for_ios";

    private final File sensorData;
    private final File folder;
    private HttpServer server;
    /** Each request as "METHOD URI", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Each form body posted to the sensor-list path, in order. */
    public final List<String> forms = Collections.synchronizedList(new ArrayList<>());

    public ServerStandIn(File sensorData, File folder) {
        this.sensorData = sensorData;
        this.folder = folder;
    }

    /** Starts on the port (0 for any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && SENSOR_LIST_PATH.equals(path)) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            forms.add(body);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            reply(exchange, 200, sensorList(parseForm(body)).toString().getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(exchange.getRequestMethod()) && folder != null) {
            File file = new File(folder, path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private JsonObject sensorList(Map<String, String> form) throws IOException {
        JsonObject bean = new JsonObject();
        String key = form.get("SecretKey");
        String nicks = form.get("DeviceNicks");
        if (key == null || key.isEmpty() || nicks == null || nicks.isEmpty()) {
            bean.addProperty("state", 5);
            bean.addProperty("message", "缺少参数SecretKey或DeviceNicks");
            return bean;
        }
        JsonArray devices;
        try (Reader reader = Files.newBufferedReader(sensorData.toPath(), StandardCharsets.UTF_8)) {
            devices = new Gson().fromJson(reader, JsonArray.class);
        }
        JsonArray sensors = new JsonArray();
        for (String nick : nicks.split(",")) {
            JsonObject device = find(devices, nick);
            if (device == null) {
                bean.addProperty("state", 2);
                bean.addProperty("message", "未找到设备：" + nick);
                return bean;
            }
            JsonObject owner = new JsonObject();
            owner.addProperty("DeviceNick", nick);
            owner.add("DeviceType", device.get("DeviceType"));
            for (JsonElement element : device.getAsJsonArray("Sensors")) {
                JsonObject sensor = element.getAsJsonObject().deepCopy();
                sensor.add("Device", owner);
                sensors.add(sensor);
            }
        }
        bean.addProperty("state", 1);
        bean.addProperty("message", "");
        bean.add("data", sensors);
        return bean;
    }

    private static JsonObject find(JsonArray devices, String nick) {
        for (JsonElement element : devices) {
            if (nick.equals(element.getAsJsonObject().get("DeviceNick").getAsString())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File data = new File(args.length > 1 ? args[1] : "stubs/sensor-data.json");
        File folder = args.length > 2 ? new File(args[2]) : null;
        ServerStandIn standIn = new ServerStandIn(data, folder);
        System.out.println("ServerStandIn on 127.0.0.1:" + standIn.start(port));
    }
}
