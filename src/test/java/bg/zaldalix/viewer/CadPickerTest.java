package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import org.junit.Test;

/** CadPicker: the nearest line or curve within the tolerance, texts first, fills last. */
public class CadPickerTest {
    @Test
    public void picksNearestWithinTolerance() {
        DrawingData d = SnapEngineTest.scene();
        float[] m = SnapEngineTest.IDENTITY;
        assertEquals(0, CadPicker.pick(d, m, 200, 200, 100, 103, 5));
        assertEquals(-1, CadPicker.pick(d, m, 200, 200, 100, 106, 5));
        // Near both lines the closer one wins.
        assertEquals(1, CadPicker.pick(d, m, 200, 200, 119, 103, 5));
        assertEquals(0, CadPicker.pick(d, m, 200, 200, 124, 101, 5));
        // The circle is picked on its rim, not in its empty middle.
        assertEquals(2, CadPicker.pick(d, m, 200, 200, 165, 40, 2));
        assertEquals(-1, CadPicker.pick(d, m, 200, 200, 160, 40, 2));
        d.lockedOwners = new int[] { 1, 0, 0 };
        assertEquals(-1, CadPicker.pick(d, m, 200, 200, 100, 103, 5));
    }

    @Test
    public void fillsOnlyWhenNoEdgeIsHit() {
        // One triangle, owner 3, covering the screen's lower-left corner (7 floats per vertex).
        DrawingData d = new DrawingData(new float[0], new float[] {
                -1, -1, 0, 0, 0, 0, 3,  0.6f, -1, 0, 0, 0, 0, 3,  -1, 0.6f, 0, 0, 0, 0, 3 },
                new String[0], new float[0], new String[] { "LINE", "", "", "SOLID" }, "");
        d.compactLines = new float[] { -1, -0.5f, 0, 1, -0.5f, 0, 0, 0 };
        float[] m = SnapEngineTest.IDENTITY;
        assertEquals(3, CadPicker.pick(d, m, 200, 200, 30, 170, 3));
        assertEquals(0, CadPicker.pick(d, m, 200, 200, 30, 151, 3));
        assertEquals(-1, CadPicker.pick(d, m, 200, 200, 150, 30, 3));
    }
}
