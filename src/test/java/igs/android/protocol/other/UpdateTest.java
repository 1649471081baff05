/*
 * Drives the update check, the update scheduler and the download task against a local HTTP server
 * that serves the update-host resource folder. The server is reached by making it the JVM's HTTP
 * proxy, so any absolute URL lands there. setUp starts it, fakes the installed package as code 3
 * named 1.3 and builds an activity. Each check first writes the version file's URL into the static
 * TestApp.appKey, then runs an UpdateTask on a real thread. Listener callbacks append to a shared
 * events list that tests poll through await. tearDown undoes the process-wide proxy properties and
 * key.
 */
package igs.android.protocol.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import igs.android.protocol.stubs.ServerStandIn;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** The update check against the update host stand-in, UpdateScheduler, and DownloadTask. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class UpdateTest {
    /**
     * The server serves this folder, and the tests read app.apk from it directly, so the expected
     * bytes and length always match what was served.
     */
    private static final File HOST = new File("src/test/resources/update-host");
    private final ServerStandIn server = new ServerStandIn(null, HOST);
    /**
     * Both listeners add one name per callback. Tests compare its text and poll its size, so an
     * unexpected or repeated callback breaks the expected count.
     */
    private final List<String> events = new ArrayList<>();
    private final TestApp app = (TestApp) BaseApplication.getInstance();
    private Activity page;

    /**
     * Only the no-update and declined outcomes are recorded. The other callbacks stay empty so
     * they never add to the counts the tests wait on.
     */
    private final UpdateTask.UpdateListener listener = new UpdateTask.UpdateListener() {
        @Override public void onNoUpdate() { events.add("noUpdate"); }
        @Override public void onUpdateDeclined() { events.add("declined"); }
        @Override public void onCheckStart() { }
        @Override public void onCheckFailed() { }
        @Override public void onUpdateCancelled() { }
        @Override public void onDownloadStart() { }
        @Override public void onDownloadSuccess() { }
        @Override public void onDownloadFailed() { }
        @Override public void onUpdateFound(Bundle bundle) { }
        @Override public void onUpdateInfo(Bundle bundle) { }
    };

    private final DownloadTask.DownloadListener download = new DownloadTask.DownloadListener() {
        @Override public void onSuccess() { events.add("success"); }
        @Override public void onError(String errorMsg) { events.add("error"); }
        @Override public void onCancel() { events.add("cancel"); }
    };

    @Before
    public void setUp() throws Exception {
        // Java's URL connections then send every plain-HTTP request to the local server with the
        // full URL in the request line, which is why the scheduler test records the host name.
        // start(0) binds a free port and returns it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Older than the version 4 that the dialog for version.json announces, so that file offers
        // an update.
        installed.versionCode = 3;
        installed.versionName = "1.3";
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Static, so it would otherwise carry the last URL into the next test.
        TestApp.appKey = null;
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, about five seconds plus idle time. It idles the
     * main looper each round because Robolectric runs work posted from background threads only
     * when the test idles it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void check(String versionFile) {
        TestApp.appKey = "http://updates.example/" + versionFile;
        UpdateTask task = new UpdateTask(app, page);
        task.setListener(listener);
        // A fresh cached pool runs the check on a real thread, leaving the test thread free to
        // idle the looper in await.
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private AlertDialog updateDialog() throws InterruptedException {
        // The dialog appears only after the background check has finished, so it is awaited rather
        // than read at once.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().endsWith("软件升级"));
        return dialog;
    }

    @Test
    public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
        check("version.json");
        AlertDialog dialog = updateDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("发现新版本：1.4　版本号：4"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity finishing is the sign that download and install are done.
        await(page::isFinishing);

        // The path is joined to getAppDir with no separator, so the test relies on that string
        // ending in one.
        File file = new File(app.getAppDir() + "Download/app.apk");
        assertArrayEquals(Files.readAllBytes(new File(HOST, "app.apk").toPath()), Files.readAllBytes(file.toPath()));
        // the shadow hands back the most recent start first
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent opens the downloaded file by its file URI with the APK MIME type.
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void theSameVersionOrAPathOutsideTheAppFolderGivesNoUpdate() throws Exception {
        // Each check is awaited before the next starts, because both go through the static
        // TestApp.appKey, which the second call overwrites.
        check("version-same.json");
        await(() -> events.size() == 1);
        check("version-escape.json");
        await(() -> events.size() == 2);
        assertEquals("[noUpdate, noUpdate]", events.toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void decliningTheUpdateTellsTheListener() throws Exception {
        check("version.json");
        updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button click reaches its listener through a message on the main looper, so the
        // looper is idled before events is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[declined]", events.toString());
    }

    @Test
    public void forceCheckRunsOneCheck() throws Exception {
        TestApp.appKey = "http://updates.example/version.json";
        UpdateScheduler scheduler = UpdateScheduler.getInstance();
        try {
            scheduler.forceCheck();
            await(() -> server.requests.size() == 1);
            // After the first request the test waits 300 ms more. A second request in that window
            // would appear in the list and fail the assert.
            Thread.sleep(300);
            assertEquals("[GET http://updates.example/version.json]", server.requests.toString());
        } finally {
            // Stopped in finally because the scheduler is a singleton whose loop would otherwise
            // run on into later tests.
            scheduler.stopLoop();
        }
    }

    @Test
    public void downloadTaskReportsSuccessErrorAndCancel() throws Exception {
        String target = app.getAppDir() + "dl" + File.separator + "a.apk";
        DownloadTask task = new DownloadTask(page, "http://updates.example/app.apk", target, true);
        task.setListener(download);
        task.execute();
        // Read right after execute(), so the progress dialog must already be showing when execute
        // returns.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        await(() -> events.size() == 1);
        assertEquals("success", events.get(0));
        long length = new File(HOST, "app.apk").length();
        assertEquals(length, new File(target).length());
        // The dialog's maximum is expected to equal the answer's length, here the size of app.apk.
        assertEquals(length, progress.getMax());

        // The two-argument form takes no activity and shows no dialog. A file the server lacks
        // must end in onError.
        DownloadTask missing = new DownloadTask("http://updates.example/none.apk", target);
        missing.setListener(download);
        missing.execute();
        await(() -> events.size() == 2);
        assertEquals("error", events.get(1));

        DownloadTask cancelled = new DownloadTask(page, "http://updates.example/app.apk", target, true);
        cancelled.setListener(download);
        cancelled.execute();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> events.size() == 3);
        assertEquals("cancel", events.get(2));

        // a chunked answer has no length to show, so the listener gets an error
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            // With com.sun.net.httpserver a length of 0 means a chunked body of any size, so the
            // ten zero bytes go out without a Content-Length header.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10]);
            }
        });
        chunked.start();
        try {
            DownloadTask unsized = new DownloadTask("http://127.0.0.1:" + chunked.getAddress().getPort() + "/a.apk", target);
            unsized.setListener(download);
            unsized.execute();
            await(() -> events.size() == 4);
            assertEquals("error", events.get(3));
        } finally {
            chunked.stop(0);
        }
    }
}
