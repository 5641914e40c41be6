/*
 * Tests that a clipboard placement survives an encode-decode round trip, that corrupted bytes are
 * refused with IllegalArgumentException, and that a paste is written to the edit journal. The
 * journal replay must rebuild the pasted copies on a fresh two-line drawing, and a repeated paste
 * entry must be rejected.
 */
package bg.zaldalix.viewer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.*;
import org.junit.Test;

/** CadClipboard: the encoded placement round trip, refusal of malformed bytes, paste through the journal. */
public class CadClipboardTest {
    @Test
    public void encodeDecodeRoundTripAndMalformedBytes() {
        DrawingData d = DrawingEditsRulesTest.twoLines("LINE");
        CadClipboard.Placement p = CadClipboard.propertyGeometry(d, DrawingEditsRulesTest.owners(0, 1), new String[] { "copy:a", "copy:b" });
        byte[] bytes = CadClipboard.encode(p);
        // Re-encoding the decoded placement and comparing bytes checks the round trip without
        // needing equality on Placement.
        assertArrayEquals(bytes, CadClipboard.encode(CadClipboard.decode(bytes)));
        // A locked owner in the selection is left out of the geometry, as the capture leaves it out.
        DrawingData locked = DrawingEditsRulesTest.twoLines("LINE");
        locked.lockedOwners = new int[] { 0, 1 };
        assertEquals(1, CadClipboard.propertyGeometry(locked, DrawingEditsRulesTest.owners(0, 1), new String[] { "copy:a" }).data.objects.length);

        byte[] version = bytes.clone();
        version[3] = 9;
        // ISO_8859_1 maps each byte to one char and back, and both keys are six characters long,
        // so only the key bytes change and the length stays the same.
        byte[] key = new String(bytes, ISO_8859_1)
                .replace("copy:a", "cop:aa").getBytes(ISO_8859_1);
        byte[] infinite = bytes.clone();
        ByteBuffer.wrap(infinite).putDouble(4, Double.POSITIVE_INFINITY);
        // Cutting one byte off and adding one byte check that both truncation and trailing data
        // are refused.
        for (byte[] bad : new byte[][] { Arrays.copyOf(bytes, bytes.length - 1),
                Arrays.copyOf(bytes, bytes.length + 1), version, key, infinite }) {
            assertThrows(IllegalArgumentException.class, () -> CadClipboard.decode(bad));
        }
    }

    @Test
    public void pastedCopyReplaysFromTheJournal() {
        DrawingData d = DrawingEditsRulesTest.twoLines("LINE");
        CadClipboard clipboard = new CadClipboard();
        clipboard.capture(d, DrawingEditsRulesTest.owners(0, 1), 0, 0, 0, false);
        // The paste offset is 5 in x, so the first point of copy 2 reads x 5.
        BitSet pasted = clipboard.paste(d, 5, 0, 0);
        assertEquals(2, pasted.cardinality());
        assertTrue(clipboard.hasContent());
        assertEquals(4, d.objects.length);
        assertEquals(5f, d.coordinate(2, 0, 0), 1e-6f);
        DrawingData copy = DrawingEditsRulesTest.twoLines("LINE");
        DrawingEdits.replayEdits(copy, DrawingEdits.serializeEdits(d));
        assertEquals(4, copy.objects.length);
        assertEquals(6f, copy.coordinate(3, 1, 0), 1e-6f);
        assertEquals(1f, copy.coordinate(3, 1, 1), 1e-6f);
        // A second replay of the same pasted keys is refused.
        String journal = DrawingEdits.serializeEdits(d);
        // The slice runs from the first line starting with "P " to the end, so appending it
        // repeats the paste entries.
        String line = journal.substring(journal.indexOf("\nP ") + 1);
        DrawingData twice = DrawingEditsRulesTest.twoLines("LINE");
        assertThrows(IllegalArgumentException.class, () -> DrawingEdits.replayEdits(twice, journal + line));
        // The refused replay must leave the drawing at its two original objects.
        assertEquals(2, twice.objects.length);
    }
}
