/*
 * A one-line drawing is built from raw vertices. Owner 0 is moved by 0.25 in x, then undone and
 * redone, and each step is checked at vertices[7].
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Undo and redo of a move: the edit journal of DrawingEdits. */
@RunWith(RobolectricTestRunner.class)
public class DrawingEditsTest {
    private static DrawingData oneLine() {
        // Fourteen floats, as two records of seven; index 7 starts the second record and shifts
        // from 0.5 to 0.75 with the x move.
        float[] v = { 0, 0, 0, 1, 1, 1, 0, 0.5f, 0, 0, 1, 1, 1, 0 };
        return new DrawingData(v, new float[0], new String[0], new float[0],
                new String[] { "LINE\nLayer: 0" }, "");
    }

    @Test
    public void moveUndoRedo() {
        DrawingData data = oneLine();
        BitSet one = new BitSet();
        one.set(0);
        DrawingEdits.move(data, one, 0.25, 0, 0);
        assertEquals(0.75f, data.vertices[7], 1e-6f);
        assertTrue(DrawingEdits.canUndo(data));
        DrawingEdits.undo(data);
        assertEquals(0.5f, data.vertices[7], 1e-6f);
        // The single move was the only step, so after undoing it nothing is left to undo.
        assertFalse(DrawingEdits.canUndo(data));
        DrawingEdits.redo(data);
        assertEquals(0.75f, data.vertices[7], 1e-6f);
    }
}
