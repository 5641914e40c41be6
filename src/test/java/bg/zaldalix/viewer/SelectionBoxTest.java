package bg.zaldalix.viewer;

import static org.junit.Assert.assertEquals;

import java.util.BitSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SelectionBox: a left-to-right drag is a window, right-to-left a crossing. */
@RunWith(RobolectricTestRunner.class)
public class SelectionBoxTest {
    private static BitSet set(int... bits) {
        BitSet s = new BitSet();
        for (int b : bits) s.set(b);
        return s;
    }

    @Test
    public void windowOrCrossingByDragDirection() {
        // Screen: owner 0 from (50,100) to (150,100); owner 1 from (120,120) to (120,40).
        DrawingData d = SnapEngineTest.scene();
        float[] m = SnapEngineTest.IDENTITY;
        // Box (40..160, 90..130): line 0 fully in, line 1 only partly, the circle out.
        assertEquals(set(0), SelectionBox.pick(d, m, 200, 200, 40, 90, 160, 130));
        assertEquals(set(0, 1), SelectionBox.pick(d, m, 200, 200, 160, 130, 40, 90));
        // Dragging up does not change the mode; only x decides.
        assertEquals(set(0), SelectionBox.pick(d, m, 200, 200, 40, 130, 160, 90));
        // Crossing catches a curve it touches, a window one it holds.
        assertEquals(set(1, 2), SelectionBox.pick(d, m, 200, 200, 170, 30, 110, 50));
        assertEquals(set(2), SelectionBox.pick(d, m, 200, 200, 150, 30, 170, 50));
        // A box that crosses no segment and holds no end point picks nothing.
        assertEquals(set(), SelectionBox.pick(d, m, 200, 200, 60, 150, 10, 190));
        d.lockedOwners = new int[] { 0, 1, 0 };
        assertEquals(set(0), SelectionBox.pick(d, m, 200, 200, 160, 130, 40, 90));
    }
}
