/*
 * Exercises DrawingEdits on a tiny DrawingData with two compact lines, owned by objects 0 and 1. A
 * journal serialized after a move, a rotate and a delete must replay onto an identical drawing. It
 * must be refused when the text, the active space, earlier edits or a non-finite number differ.
 * Keyed journals find owners by key rather than by position. Also covered are the 100-step undo
 * depth, redo being cleared by a new edit, locked owners, and the checks on transform arguments.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import java.util.BitSet;
import org.junit.Test;

/** DrawingEdits: journal round trip and refusals, undo limit, locks, finite transforms. */
public class DrawingEditsRulesTest {
    /**
     * Every array is empty except the object texts, which is enough for edits that touch only the
     * compact lines.
     */
    static DrawingData data(String... objects) {
        return new DrawingData(new float[0], new float[0], new String[0], new float[0], objects, "");
    }

    /** Owner 0: (0,0,0)-(1,0,0), owner 1: (0,1,0)-(1,1,0), as compact lines. */
    static DrawingData twoLines(String firstText) {
        DrawingData d = data(firstText, "LINE\nLayer: 0");
        // Eight floats per line; the first six are the two ends, so indices 0–5 belong to owner 0
        // and 8–13 to owner 1.
        d.compactLines = new float[] { 0, 0, 0, 1, 0, 0, 0, 0,  0, 1, 0, 1, 1, 0, 0, 1 };
        return d;
    }

    static BitSet owners(int... owners) {
        BitSet set = new BitSet();
        for (int owner : owners) set.set(owner);
        return set;
    }

    /**
     * A refusal must throw and must also leave editJournal empty, so nothing from the journal
     * stays applied.
     */
    private static void refused(DrawingData data, String journal) {
        assertThrows(IllegalArgumentException.class, () -> DrawingEdits.replayEdits(data, journal));
        assertEquals(0, data.editJournal.size());
    }

    @Test
    public void journalReplaysOnTheSameDrawingOnly() {
        DrawingData edited = twoLines("LINE");
        DrawingEdits.move(edited, owners(0), 2, 0, 0);
        DrawingEdits.rotate(edited, owners(0), 2, 0, 0, Math.PI / 2);
        DrawingEdits.delete(edited, owners(1));
        String journal = DrawingEdits.serializeEdits(edited);
        // "F" follows the "MA" field when no keys are configured; a keyed drawing writes "K"
        // instead.
        assertTrue(journal, journal.startsWith("SCEDITS 3 MA F"));
        DrawingData copy = twoLines("LINE");
        DrawingEdits.replayEdits(copy, journal);
        assertArrayEquals(new float[] { 2, 0, 0, 2, 1, 0 }, java.util.Arrays.copyOf(copy.compactLines, 6), 1e-5f);
        assertTrue(copy.deletedOwners.get(1));
        assertEquals(journal, DrawingEdits.serializeEdits(copy));
        // Undo reports one step, and undoing the delete clears owner 1's deleted bit.
        assertEquals(1, DrawingEdits.undo(copy));
        assertFalse(copy.deletedOwners.get(1));
        // The move's 2.0 turned into NaN must make the whole replay fail.
        refused(twoLines("LINE"), journal.replace(" 2.0 ", " NaN "));
        // An unkeyed journal names its drawing by fingerprint and space; an edited drawing takes none.
        refused(twoLines("CIRCLE"), journal);
        DrawingData layout = twoLines("LINE");
        layout.activeSpace = "1";
        refused(layout, journal);
        // The drawing that produced the journal already holds edits, so replaying onto it throws.
        assertThrows(IllegalArgumentException.class, () -> DrawingEdits.replayEdits(edited, journal));
    }

    @Test
    public void keyedJournalFollowsKeysNotText() {
        DrawingData edited = twoLines("LINE");
        // Keys are given per owner index: A1 for owner 0 and B2 for owner 1.
        edited.configureObjectKeys(new String[] { "A1", "B2" });
        DrawingEdits.move(edited, owners(1), 0, 3, 0);
        String journal = DrawingEdits.serializeEdits(edited);
        assertTrue(journal, journal.startsWith("SCEDITS 3 MA K\n"));
        DrawingData reordered = twoLines("ARC");
        reordered.configureObjectKeys(new String[] { "B2", "A1" });
        DrawingEdits.replayEdits(reordered, journal);
        assertEquals(3f, reordered.compactLines[1], 1e-6f);
        assertEquals(1f, reordered.compactLines[9], 1e-6f);
        // Without keys a K journal is refused; with keys that miss, it changes nothing.
        refused(twoLines("LINE"), journal);
        DrawingData missing = twoLines("LINE");
        missing.configureObjectKeys(new String[] { "C3", "D4" });
        DrawingEdits.replayEdits(missing, journal);
        // None of the keys match, so the replay succeeds but owner 0's y stays 0.
        assertEquals(0f, missing.compactLines[1], 0f);
    }

    @Test
    public void undoKeepsTheLast100StepsAndANewEditDropsRedo() {
        DrawingData data = twoLines("LINE");
        // 101 moves of +1 in x, but only 100 can be undone. The oldest move survives, leaving x at
        // 1.
        for (int i = 0; i < 101; i++) DrawingEdits.move(data, owners(0), 1, 0, 0);
        int undone = 0;
        while (DrawingEdits.undo(data) > 0) undone++;
        assertEquals(100, undone);
        assertEquals(1f, data.compactLines[0], 1e-4f);
        // After one redo, 99 redo steps remain; a move on another owner must discard them all.
        DrawingEdits.redo(data);
        assertTrue(DrawingEdits.canRedo(data));
        DrawingEdits.move(data, owners(1), 0, 1, 0);
        assertFalse(DrawingEdits.canRedo(data));
    }

    @Test
    public void lockedOwnersAreNotEditedAndTransformsMustBeFinite() {
        DrawingData data = twoLines("LINE");
        // Owner 0 is locked here (a nonzero entry). The move edits nothing, and the delete of both
        // owners removes only owner 1.
        data.lockedOwners = new int[] { 1, 0 };
        assertEquals(0, DrawingEdits.move(data, owners(0), 5, 0, 0));
        assertEquals(1, DrawingEdits.delete(data, owners(0, 1)));
        assertTrue(!data.deletedOwners.get(0) && data.deletedOwners.get(1));
        // Both owners are unlocked now. NaN, infinity, and scale factors of 0, -2 or 1e13 all
        // throw. The journal keeps only the delete, and x stays 0.
        data.lockedOwners = new int[] { 0, 0 };
        assertThrows(IllegalArgumentException.class, () -> DrawingEdits.move(data, owners(0), Double.NaN, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> DrawingEdits.rotate(data, owners(0), 0, 0, 0, 1 / 0.0));
        for (double factor : new double[] { 0, -2, 1e13 })
            assertThrows(IllegalArgumentException.class, () -> DrawingEdits.scale(data, owners(0), 0, 0, 0, factor));
        assertEquals(1, data.editJournal.size());
        assertEquals(0f, data.compactLines[0], 0f);
    }
}
