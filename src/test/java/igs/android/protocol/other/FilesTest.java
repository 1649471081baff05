/*
 * Writes real files under a temporary folder. It checks FileCache's text, byte and error-log
 * storage and its clearing, and FileUtil's sizing, deletion, age-based cleanup and text reading.
 * It also checks where StoragePathHelper places a folder. file creates a zero-filled file of the
 * given size, making parent folders first.
 */
package igs.android.protocol.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** FileCache, FileUtil and StoragePathHelper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class FilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String name, int bytes) throws IOException {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void fileCacheSavesAndReadsTextBytesAndTheErrorLog() throws Exception {
        String dir = folder.getRoot().getAbsolutePath() + File.separator + "Cache" + File.separator;
        FileCache.setCacheDir(dir);
        // With append true each call adds its text and a newline, giving "one\ntwo\n". With false
        // the second write replaces the first, leaving "four\n". A missing file reads as "".
        FileCache.saveTextToRoot("a.txt", "one", true);
        FileCache.saveTextToRoot("a.txt", "two", true);
        assertEquals("one\ntwo\n", FileCache.readRootText("a.txt"));
        FileCache.saveText("sub" + File.separator, "a.txt", "three", false);
        FileCache.saveText("sub" + File.separator, "a.txt", "four", false);
        assertEquals("four\n", FileCache.readText("sub" + File.separator, "a.txt"));
        assertEquals("", FileCache.readRootText("none.txt"));

        assertTrue(FileCache.saveBytes("", "b.bin", new byte[]{1, -1, 16, 0}));
        // Each byte is stored as its unsigned decimal and a comma, so -1 is stored as 255.
        assertEquals("1,255,16,0,", new String(Files.readAllBytes(new File(dir + "b.bin").toPath()), StandardCharsets.UTF_8));

        assertTrue(FileCache.saveErrorLog("crash-7", new IllegalStateException("bad")));
        String log = FileCache.readErrorLog();
        // The log starts with the message line, then the exception's toString line.
        assertTrue(log.startsWith("crash-7\njava.lang.IllegalStateException: bad\n"));

        assertTrue(FileCache.getCacheSize() > 0);
        assertTrue(FileCache.clearCacheFile("b.bin"));
        assertFalse(new File(dir + "b.bin").exists());
        assertTrue(FileCache.clearCache());
        // clearCache removes the cache folder itself, not only its files.
        assertFalse(new File(dir).exists());
    }

    @Test
    public void fileUtilSizesDeletesAndReads() throws Exception {
        file("tree/a.bin", 524288);
        file("tree/deep/b.bin", 524288);
        // Two 524288-byte files, one nested, total 1048576 bytes, which is 1.0 at 1024 * 1024
        // bytes per unit. So the size counts subfolders.
        assertEquals(1.0, FileUtil.computeSizeMb(new File(folder.getRoot(), "tree")), 1e-9);
        assertTrue(FileUtil.deleteRecursively(folder.getRoot() + "/tree"));
        assertFalse(new File(folder.getRoot(), "tree").exists());

        File old = file("logs/old.txt", 1);
        File fresh = file("logs/fresh.txt", 1);
        // Backdated 8 days, past the 7-day limit. fresh.txt, just written, is kept.
        old.setLastModified(System.currentTimeMillis() - 8 * 24L * 3600 * 1000);
        assertTrue(FileUtil.deleteHistoryFiles(folder.getRoot() + "/logs", 7));
        assertFalse(old.exists());
        assertTrue(fresh.exists());

        Files.write(new File(folder.getRoot(), "x.cfg").toPath(), "a=1\nb=2\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder.getRoot(), "y.cfg").toPath(), "c=3".getBytes(StandardCharsets.UTF_8));
        // Lines are joined without their line breaks, so "a=1\nb=2\n" reads as "a=1b=2".
        assertEquals("a=1b=2", FileUtil.readFileTextByPath(folder.getRoot() + "/x.cfg"));
        String joined = FileUtil.readFilesBySuffix(folder.getRoot().getAbsolutePath(), ".cfg");
        // 6 + 3 = 9 characters shows the files are joined with nothing between. Order is not
        // checked because folder listing order is not fixed.
        assertEquals(9, joined.length());
        assertTrue(joined.contains("a=1b=2") && joined.contains("c=3"));
        // readAssetText keeps the asset's trailing newline.
        assertEquals("设备说明：IGS\n", FileUtil.readAssetText(BaseApplication.getInstance(), "readme.txt", "UTF-8"));
    }

    @Test
    public void storagePathHelperTakesTheInternalFilesFolder() {
        String path = StoragePathHelper.resolveStorageDir("Logs", "igs.android.protocol");
        // The result is the app's files folder plus "Logs" and a trailing separator, and the
        // folder exists once the call returns.
        assertEquals(BaseApplication.getInstance().getFilesDir().getPath() + File.separator + "Logs" + File.separator, path);
        assertTrue(new File(path).isDirectory());
    }
}
