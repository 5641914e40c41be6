/*
 * Builds the provider through Robolectric under its authority and makes share files with create.
 * It checks query, getType and openFile on them, and that create removes an old file, rewrites the
 * name and refuses an unserved extension. A query gets null for a path that climbs out, an
 * unserved extension, an extra segment or another authority.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import java.nio.file.Files;
import java.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LayoutShareProvider: only its own pdf/dwg/dxf/zaldalix files are served, read-only. */
@RunWith(RobolectricTestRunner.class)
public class LayoutShareProviderTest {
    @Test
    public void servesOnlyItsOwnFiles() throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = LayoutShareProvider.AUTHORITY;
        LayoutShareProvider p = Robolectric.buildContentProvider(LayoutShareProvider.class).create(info).get();

        File old = LayoutShareProvider.create(c, "old");
        Files.write(old.toPath(), new byte[] { 1 });
        // Backdated by 90,000,000 ms, that is 25 hours, so the next create is expected to delete
        // it.
        old.setLastModified(System.currentTimeMillis() - 90_000_000L);
        // The slash and colon in "A/B:c" become underscores, giving "A_B_c.dxf".
        File shared = LayoutShareProvider.create(c, "A/B:c", "dxf");
        assertFalse(old.exists());
        Files.write(shared.toPath(), new byte[] { 1, 2, 3 });
        Uri uri = LayoutShareProvider.uri(shared);
        // Column 0 carries the display name and column 1 the size, here 3 bytes.
        try (Cursor row = p.query(uri, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("A_B_c.dxf", row.getString(0));
            assertEquals(3, row.getLong(1));
        }
        assertEquals("image/vnd.dxf", p.getType(uri));
        assertNotNull(p.openFile(uri, "r"));
        // Opening in mode "w" must fail with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> p.openFile(uri, "w"));
        assertThrows(IOException.class, () -> LayoutShareProvider.create(c, "x", "txt"));

        // Outside the share folder, an unserved extension, two segments, another authority.
        Files.write(new File(c.getCacheDir(), "secret.pdf").toPath(), new byte[] { 1 });
        Files.write(new File(shared.getParentFile(), "note.txt").toPath(), new byte[] { 1 });
        String base = "content://" + LayoutShareProvider.AUTHORITY + "/";
        // Four URIs: an encoded climb to a file in the cache folder, a txt file inside the share
        // folder, the folder name as an extra segment, and a foreign authority.
        for (String bad : new String[] { base + "..%2Fsecret.pdf", base + "note.txt",
                base + "layout-share/" + shared.getName(), "content://other/" + shared.getName() })
            assertNull(bad, p.query(Uri.parse(bad), null, null, null, null));
    }
}
