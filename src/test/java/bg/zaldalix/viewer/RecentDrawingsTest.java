/*
 * Drives one RecentDrawings through opened, remove, encode and decode, checking the order and
 * limit after each step. It then decodes hand-written, blank, broken and null stored text.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;

/** RecentDrawings: three entries at most, newest first, no repeats, and the stored text. */
public class RecentDrawingsTest {
    private static String uris(RecentDrawings r) {
        StringBuilder out = new StringBuilder();
        for (RecentDrawings.Entry e : r.entries()) out.append(e.uri).append(' ');
        return out.toString().trim();
    }

    private static void open(RecentDrawings r, String uris) {
        // Each URI doubles as its own display name, with no tree and the DEVICE source.
        for (String uri : uris.split(" ")) r.opened(new RecentDrawings.Entry(uri, uri, null, DrawingSource.DEVICE));
    }

    @Test
    public void limitDedupeAndRoundTrip() {
        RecentDrawings r = new RecentDrawings();
        open(r, "a b a");
        assertEquals("a b", uris(r));
        open(r, "c d");
        // Opening c and then d pushes b, the oldest, past the limit: "a b" becomes "d c a".
        assertEquals("d c a", uris(r));
        List<RecentDrawings.Entry> snapshot = r.entries();
        r.remove("c");
        // entries() is expected to return a snapshot, so removing c afterwards leaves its size at
        // 3.
        assertEquals(3, snapshot.size());
        // An empty name and a null source go in here; after the round trip they come back as the
        // default name and OTHER.
        r.opened(new RecentDrawings.Entry("e", "", "content://tree", null));

        RecentDrawings back = RecentDrawings.decode(r.encode());
        assertEquals("e d a", uris(back));
        RecentDrawings.Entry e = back.entries().get(0);
        assertEquals("Чертеж", e.name);
        assertEquals("content://tree", e.tree);
        assertEquals(DrawingSource.OTHER, e.source);
        assertNull(back.entries().get(1).tree);
        assertEquals(DrawingSource.DEVICE, back.entries().get(1).source);
        // Slots past the limit, blank and repeated URIs are dropped.
        assertEquals("x", uris(RecentDrawings.decode("0.uri=x\n1.uri=\n2.uri=x\n3.uri=y\n")));
        // A cut-off escape sequence must not throw; the whole text decodes to no entries.
        assertEquals("", uris(RecentDrawings.decode("0.uri=\\u00")));
        assertEquals("", uris(RecentDrawings.decode(null)));
    }
}
