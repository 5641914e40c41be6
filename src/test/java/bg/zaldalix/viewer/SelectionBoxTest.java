package bg.zaldalix.viewer;

import static bg.zaldalix.viewer.DrawingEditsRulesTest.owners;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** SelectionBox: a left-to-right drag is a window, right-to-left a crossing. */
public class SelectionBoxTest {
    @Test
    public void windowOrCrossingByDragDirection() {
        // On screen: owner 0 from (50,100) to (150,100), owner 1 from (120,120) to (120,40).
        DrawingData d = SnapEngineTest.scene();
        float[] m = SnapEngineTest.IDENTITY;
        assertEquals(owners(0), SelectionBox.pick(d, m, 200, 200, 40, 90, 160, 130));
        assertEquals(owners(0, 1), SelectionBox.pick(d, m, 200, 200, 160, 130, 40, 90));
        assertEquals(owners(0), SelectionBox.pick(d, m, 200, 200, 40, 130, 160, 90));
        // Curves: crossing catches the one it touches, a window the one it holds.
        assertEquals(owners(1, 2), SelectionBox.pick(d, m, 200, 200, 170, 30, 110, 50));
        assertEquals(owners(2), SelectionBox.pick(d, m, 200, 200, 150, 30, 170, 50));
        assertEquals(owners(), SelectionBox.pick(d, m, 200, 200, 60, 150, 10, 190));
        // A window leaves out an arc whose start point alone lies outside it (start (165,40), end (160,35)).
        d.curves[10] = (float) (Math.PI / 2);
        assertEquals(owners(), SelectionBox.pick(d, m, 200, 200, 150, 30, 170, 39.97f));
        d.lockedOwners = new int[] { 0, 1, 0 };
        assertEquals(owners(0), SelectionBox.pick(d, m, 200, 200, 160, 130, 40, 90));
    }
}
