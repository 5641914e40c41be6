package bg.zaldalix.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CadClipboard: the encoded placement round trip, refusal of malformed bytes, paste through the journal. */
@RunWith(RobolectricTestRunner.class)
public class CadClipboardTest {
    private static BitSet both() {
        BitSet s = new BitSet();
        s.set(0, 2);
        return s;
    }

    @Test
    public void encodeDecodeRoundTripAndMalformedBytes() {
        DrawingData d = DrawingEditsRulesTest.twoLines("LINE\nLayer: 0");
        CadClipboard.Placement p = CadClipboard.propertyGeometry(d, both(), new String[] { "copy:a", "copy:b" });
        byte[] bytes = CadClipboard.encode(p);
        CadClipboard.Placement back = CadClipboard.decode(bytes);
        assertArrayEquals(p.data.lines, back.data.lines, 0);
        assertArrayEquals(p.data.objects, back.data.objects);
        assertArrayEquals(p.keys, back.keys);
        assertEquals(p.x, back.x, 0);
        assertArrayEquals(bytes, CadClipboard.encode(back));

        byte[] version = bytes.clone();
        version[3] = 9;
        byte[] key = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1)
                .replace("copy:a", "cop:aa").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        byte[] infinite = bytes.clone();
        ByteBuffer.wrap(infinite).putDouble(4, Double.POSITIVE_INFINITY);
        for (byte[] bad : new byte[][] { Arrays.copyOf(bytes, bytes.length - 1),
                Arrays.copyOf(bytes, bytes.length + 1), version, key, infinite }) {
            try {
                CadClipboard.decode(bad);
                fail();
            } catch (IllegalArgumentException expected) { }
        }
    }

    @Test
    public void pastedCopyReplaysFromTheJournal() {
        DrawingData d = DrawingEditsRulesTest.twoLines("LINE\nLayer: 0");
        CadClipboard clipboard = new CadClipboard();
        clipboard.capture(d, both(), 0, 0, 0, false);
        BitSet pasted = clipboard.paste(d, 5, 0, 0);
        assertEquals(2, pasted.cardinality());
        assertTrue(clipboard.hasContent());
        assertEquals(4, d.objects.length);
        assertEquals(5f, d.coordinate(2, 0, 0), 1e-6f);
        DrawingData copy = DrawingEditsRulesTest.twoLines("LINE\nLayer: 0");
        DrawingEdits.replayEdits(copy, DrawingEdits.serializeEdits(d));
        assertEquals(4, copy.objects.length);
        assertEquals(6f, copy.coordinate(3, 1, 0), 1e-6f);
        assertEquals(1f, copy.coordinate(3, 1, 1), 1e-6f);
        // A second replay of the same pasted keys is refused.
        String journal = DrawingEdits.serializeEdits(d);
        String line = journal.substring(journal.indexOf("\nP ") + 1);
        DrawingData twice = DrawingEditsRulesTest.twoLines("LINE\nLayer: 0");
        try {
            DrawingEdits.replayEdits(twice, journal + line);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(2, twice.objects.length);
        }
    }
}
