package bg.zaldalix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.BitSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DrawingEdits: the journal's round trip and refusals, the undo limit, locks, finite transforms. */
@RunWith(RobolectricTestRunner.class)
public class DrawingEditsRulesTest {
    /** Two lines, owners 0 and 1, as compact lines (x1 y1 z1 x2 y2 z2 colour owner). */
    static DrawingData twoLines(String firstText) {
        DrawingData d = new DrawingData(new float[0], new float[0], new String[0], new float[0],
                new String[] { firstText, "LINE\nLayer: 0" }, "");
        d.compactLines = new float[] { 0, 0, 0, 1, 0, 0, 0, 0,  0, 1, 0, 1, 1, 0, 0, 1 };
        return d;
    }

    private static BitSet owners(int... owners) {
        BitSet set = new BitSet();
        for (int owner : owners) set.set(owner);
        return set;
    }

    private static void refused(DrawingData data, String journal) {
        try {
            DrawingEdits.replayEdits(data, journal);
            fail("journal accepted: " + journal);
        } catch (IllegalArgumentException expected) {
            assertEquals(0, data.editJournal.size());
        }
    }

    @Test
    public void journalReplaysOnTheSameDrawingOnly() {
        DrawingData edited = twoLines("LINE\nLayer: 0");
        DrawingEdits.move(edited, owners(0), 2, 0, 0);
        DrawingEdits.rotate(edited, owners(0), 2, 0, 0, Math.PI / 2);
        DrawingEdits.delete(edited, owners(1));
        String journal = DrawingEdits.serializeEdits(edited);
        assertTrue(journal, journal.startsWith("SCEDITS 3 MA F"));

        DrawingData copy = twoLines("LINE\nLayer: 0");
        DrawingEdits.replayEdits(copy, journal);
        for (int i = 0; i < 6; i++) assertEquals(edited.compactLines[i], copy.compactLines[i], 1e-5f);
        assertEquals(2f, copy.compactLines[3], 1e-5f);
        assertEquals(1f, copy.compactLines[4], 1e-5f);
        assertTrue(copy.deletedOwners.get(1));
        assertEquals(journal, DrawingEdits.serializeEdits(copy));
        // Three steps to undo, the replayed drawing is no longer fresh.
        assertEquals(1, DrawingEdits.undo(copy));
        assertTrue(!copy.deletedOwners.get(1));
        refused(twoLines("LINE\nLayer: 0"), journal.replace(" 2.0 ", " NaN "));

        // An unkeyed journal names its drawing by fingerprint: other object text is refused,
        DrawingData other = twoLines("CIRCLE\nLayer: 0");
        refused(other, journal);
        // and so is another space of the same drawing.
        DrawingData layout = twoLines("LINE\nLayer: 0");
        layout.activeSpace = "1";
        refused(layout, journal);
        // A drawing that already has edits takes no journal.
        try {
            DrawingEdits.replayEdits(edited, journal);
            fail();
        } catch (IllegalArgumentException expected) { }
    }

    @Test
    public void keyedJournalFollowsKeysNotText() {
        DrawingData edited = twoLines("LINE\nLayer: 0");
        edited.configureObjectKeys(new String[] { "A1", "B2" });
        DrawingEdits.move(edited, owners(1), 0, 3, 0);
        String journal = DrawingEdits.serializeEdits(edited);
        assertTrue(journal, journal.startsWith("SCEDITS 3 MA K\n"));

        // The same keys in another order and with other text: the edit finds B2.
        DrawingData reordered = twoLines("ARC\nLayer: 0");
        reordered.configureObjectKeys(new String[] { "B2", "A1" });
        DrawingEdits.replayEdits(reordered, journal);
        assertEquals(3f, reordered.compactLines[1], 1e-6f);
        assertEquals(1f, reordered.compactLines[9], 1e-6f);
        // Without keys a K journal is refused; with keys that miss, it changes nothing.
        refused(twoLines("LINE\nLayer: 0"), journal);
        DrawingData missing = twoLines("LINE\nLayer: 0");
        missing.configureObjectKeys(new String[] { "C3", "D4" });
        DrawingEdits.replayEdits(missing, journal);
        assertEquals(0f, missing.compactLines[1], 0f);
    }

    @Test
    public void undoKeepsTheLast100StepsAndANewEditDropsRedo() {
        DrawingData data = twoLines("LINE\nLayer: 0");
        for (int i = 0; i < 101; i++) DrawingEdits.move(data, owners(0), 1, 0, 0);
        int undone = 0;
        while (DrawingEdits.undo(data) > 0) undone++;
        assertEquals(100, undone);
        assertEquals(1f, data.compactLines[0], 1e-4f);
        DrawingEdits.redo(data);
        assertTrue(DrawingEdits.canRedo(data));
        DrawingEdits.move(data, owners(1), 0, 1, 0);
        assertTrue(!DrawingEdits.canRedo(data));
        assertEquals(0, DrawingEdits.redo(data));
    }

    @Test
    public void lockedOwnersAreNotEditedAndTransformsMustBeFinite() {
        DrawingData data = twoLines("LINE\nLayer: 0");
        data.lockedOwners = new int[] { 1, 0 };
        assertEquals(0, DrawingEdits.move(data, owners(0), 5, 0, 0));
        assertEquals(0f, data.compactLines[0], 0f);
        assertEquals(1, DrawingEdits.delete(data, owners(0, 1)));
        assertTrue(!data.deletedOwners.get(0) && data.deletedOwners.get(1));

        data.lockedOwners = new int[] { 0, 0 };
        for (double bad : new double[] { Double.NaN, Double.POSITIVE_INFINITY }) {
            try {
                DrawingEdits.move(data, owners(0), bad, 0, 0);
                fail();
            } catch (IllegalArgumentException expected) { }
        }
        for (double factor : new double[] { 0, -2, 1e13 }) {
            try {
                DrawingEdits.scale(data, owners(0), 0, 0, 0, factor);
                fail("factor " + factor);
            } catch (IllegalArgumentException expected) { }
        }
        assertEquals(1, data.editJournal.size());
        assertEquals(0f, data.compactLines[0], 0f);
    }
}
