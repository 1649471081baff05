/*
 * Starts a JDK HttpServer on a free loopback port before each test and points HttpUtil at it. The
 * server echoes the request method, query and body as one line and picks the status from the path.
 * Each assertion therefore shows exactly what HttpUtil sent and how it reacts to 200, 404 and 500.
 * The contentType field carries the last request's Content-Type header from the server thread to
 * the test thread. JsonUtil is checked separately on a generic wrapper type, a plain class and
 * malformed input.
 */
package igs.android.protocol.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import igs.android.protocol.bean.shared.GenericBean;
import igs.android.protocol.bluetooth.bean.shared.SensorBean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** HttpUtil against a local echo server, and JsonUtil. */
@RunWith(RobolectricTestRunner.class)
public class HttpJsonTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile String contentType;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers "METHOD query body"; /fail answers 500
        server.createContext("/", exchange -> {
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // getQuery is null when the URL has no query, so such requests echo the word null, and
            // an empty body leaves a trailing space: a plain GET gives "GET null ".
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            // Paths starting with /fail get 500, paths starting with /none get 404, and all others
            // get 200.
            int code = exchange.getRequestURI().getPath().startsWith("/fail") ? 500
                    : exchange.getRequestURI().getPath().startsWith("/none") ? 404 : 200;
            exchange.sendResponseHeaders(code, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops with no grace delay, so each test gets a fresh server.
        server.stop(0);
    }

    @Test
    public void requestsReachTheServerAndAFailedAnswerThrows() throws Exception {
        assertEquals("GET null ", HttpUtil.get(base + "/a"));
        assertEquals("GET k=v ", HttpUtil.getWithParams(base + "/a", "k=v"));
        Map<String, String> form = new LinkedHashMap<>();
        form.put("SecretKey", "s");
        form.put("DeviceNicks", "IGS-01");
        // LinkedHashMap keeps insertion order, so the encoded fields appear in the order they were
        // put.
        assertEquals("POST null SecretKey=s&DeviceNicks=IGS-01", HttpUtil.postForm(base + "/a", form));
        form.put("DeviceNicks", "A&B=C D家");
        // Form encoding turns & into %26 and = into %3D, the space into +, and the non-ASCII
        // character into its three UTF-8 bytes.
        assertEquals("POST null SecretKey=s&DeviceNicks=A%26B%3DC+D%E5%AE%B6", HttpUtil.postForm(base + "/a", form));
        assertEquals("POST null {\"n\":1}", HttpUtil.postJson(base + "/a", new JSONObject().put("n", 1)));
        // postJson labels its body as JSON; the handler captured the header.
        assertEquals("application/json", contentType);
        try {
            HttpUtil.get(base + "/fail");
            fail("a 500 answer was taken");
        } catch (Exception e) {
            // The exception message carries the status code.
            assertTrue(e.getMessage().contains("500"));
        }
    }

    @Test
    public void downloadFileAnswersItsCodes() throws Exception {
        // The dl folder does not exist yet in the fresh temporary root, so downloadFile has to
        // create it.
        String path = folder.getRoot() + "/dl/file.txt";
        // Returns 5 for a successful download, whose file holds the server's echo of the GET. A
        // 404 answer gives 1 and an unsupported scheme gives 6.
        assertEquals(5, HttpUtil.downloadFile(base + "/file.txt", path));
        assertEquals("GET null ", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertEquals(1, HttpUtil.downloadFile(base + "/none.txt", path));
        assertEquals(6, HttpUtil.downloadFile("nope://host/file.txt", path));
    }

    @Test
    public void jsonParsesToATypeOrAClassAndBadJsonGivesNull() {
        GenericBean<List<SensorBean>> bean = JsonUtil.parseJson(
                "{\"state\":1,\"data\":[{\"SensorNumber\":2,\"Device\":{\"DeviceNick\":\"A\"}}]}",
                new TypeToken<GenericBean<List<SensorBean>>>() { }.getType());
        // The name joins the device nick and the sensor number: A and 2 give A_2.
        assertEquals("A_2", bean.data.get(0).getSensorName());
        DeviceInfo info = JsonUtil.parseJsonToClass("{\"deviceType\":4,\"connected\":true}", DeviceInfo.class);
        assertEquals(4, info.deviceType);
        assertTrue(info.connected);
        // Malformed JSON, and an array where an object is expected, both give null rather than an
        // exception.
        assertNull(JsonUtil.parseJson("{bad", DeviceInfo.class));
        assertNull(JsonUtil.parseJsonToClass("[1]", DeviceInfo.class));
    }
}
