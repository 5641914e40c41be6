package bg.zaldalix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import org.junit.Test;

/** RecentDrawings: three entries at most, newest first, no repeats, and the stored text. */
public class RecentDrawingsTest {
    private static String uris(RecentDrawings r) {
        StringBuilder out = new StringBuilder();
        for (RecentDrawings.Entry e : r.entries()) out.append(e.uri).append(' ');
        return out.toString().trim();
    }

    @Test
    public void limitDedupeAndRoundTrip() {
        RecentDrawings r = new RecentDrawings();
        for (String uri : new String[] { "a", "b", "c", "b", "d" })
            r.opened(new RecentDrawings.Entry(uri, uri + ".dwg", null, DrawingSource.DEVICE));
        assertEquals("d b c", uris(r));
        List<RecentDrawings.Entry> snapshot = r.entries();
        r.remove("b");
        assertEquals(3, snapshot.size());
        r.opened(new RecentDrawings.Entry("e", "", "content://tree", null));

        RecentDrawings back = RecentDrawings.decode(r.encode());
        assertEquals("e d c", uris(back));
        RecentDrawings.Entry e = back.entries().get(0);
        assertEquals("Чертеж", e.name);
        assertEquals("content://tree", e.tree);
        assertEquals(DrawingSource.OTHER, e.source);
        assertNull(back.entries().get(1).tree);
        assertEquals(DrawingSource.DEVICE, back.entries().get(1).source);
        // Slots past the limit, blank and repeated URIs are dropped.
        assertEquals("x", uris(RecentDrawings.decode("0.uri=x\n1.uri=\n2.uri=x\n3.uri=y\n")));
        assertEquals("", uris(RecentDrawings.decode("0.uri=\\u00")));
        assertEquals("", uris(RecentDrawings.decode(null)));
    }
}
