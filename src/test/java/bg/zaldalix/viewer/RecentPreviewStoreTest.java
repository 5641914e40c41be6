/*
 * Fills the recent-previews folder with hash-named PNGs for four entries, plus two strays, then
 * calls retain with those four entries. It polls the folder until four files remain, for at most
 * about two seconds, before comparing the sorted names.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RecentPreviewStore: thumbnails are named by the URI's SHA-256; only the first three are kept. */
@RunWith(RobolectricTestRunner.class)
public class RecentPreviewStoreTest {
    private static String name(String uri) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(uri.getBytes(StandardCharsets.UTF_8));
        // Formatting with %064x keeps leading zero bytes, so every name is 64 hex digits followed
        // by .png.
        return String.format("%064x", new BigInteger(1, hash)) + ".png";
    }

    @Test
    public void retainKeepsTheFirstThreeHashNamedFiles() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File dir = new File(c.getFilesDir(), "recent-previews");
        dir.mkdirs();
        List<RecentDrawings.Entry> entries = new ArrayList<>();
        for (String uri : new String[] { "content://a", "content://b", "content://c", "content://d" }) {
            entries.add(new RecentDrawings.Entry(uri, null, null, null));
            new File(dir, name(uri)).createNewFile();
        }
        // One stray has a hash name but a .tmp suffix and the other has no hash name; only the
        // .tmp file is expected to be removed.
        new File(dir, name("content://x") + ".tmp").createNewFile();
        new File(dir, "notes.png").createNewFile();
        new RecentPreviewStore(c).retain(entries);
        String[] expected = { name("content://a"), name("content://b"), name("content://c"), "notes.png" };
        Arrays.sort(expected);
        // retain may finish off the calling thread, so the test waits in steps of 20 ms, at most
        // 100 of them, until exactly four names are left.
        for (int wait = 0; wait < 100 && dir.list().length != 4; wait++) Thread.sleep(20);
        String[] left = dir.list();
        Arrays.sort(left);
        assertArrayEquals(expected, left);
    }
}
