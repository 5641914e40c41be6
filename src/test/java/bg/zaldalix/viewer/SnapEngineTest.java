package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import org.junit.Test;

/** SnapEngine: which snap wins inside the aperture, and that switched-off types are ignored. */
public class SnapEngineTest {
    static final float[] IDENTITY = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

    /** On a 200x200 view, world (x, y) shows at pixel ((x + 1) * 100, (1 - y) * 100). */
    static DrawingData scene() {
        DrawingData d = DrawingEditsRulesTest.data("LINE", "LINE", "CIRCLE");
        // Owner 0: (-0.5,0)-(0.5,0); owner 1: (0.2,-0.2)-(0.2,0.6); owner 2: circle r 0.05 at (0.6,0.6).
        d.compactLines = new float[] { -0.5f, 0, 0, 0.5f, 0, 0, 0, 0,  0.2f, -0.2f, 0, 0.2f, 0.6f, 0, 0, 1 };
        d.curves = new float[] { 0.6f, 0.6f, 0, 0.05f, 0, 0, 0, 0.05f, 0, 0, (float) (2 * Math.PI), 0, 2,
                0, 0, 0, 0, 0, 0, 0 };
        return d;
    }

    private static SnapEngine.Hit find(DrawingData d, float x, float y, int mask) {
        SnapSettings s = new SnapSettings();
        s.mask = mask;
        return SnapEngine.find(d, IDENTITY, 200, 200, x, y, 10, s, null);
    }

    @Test
    public void strongestSnapInsideTheAperture() {
        DrawingData d = scene();
        int all = SnapSettings.END | SnapSettings.MID | SnapSettings.CENTER
                | SnapSettings.INTERSECTION | SnapSettings.NEAREST;
        SnapEngine.Hit end = find(d, 57, 100, all);
        assertEquals(SnapSettings.END, end.type);
        // The cursor lies on the line, yet the endpoint 7 px away beats the nearest point.
        assertEquals(7, end.distance, 1e-6);
        assertEquals(SnapSettings.MID, find(d, 98, 100, all).type);
        SnapEngine.Hit cross = find(d, 123, 99, all);
        assertEquals(SnapSettings.INTERSECTION, cross.type);
        assertEquals(0.2, cross.x, 1e-6);
        assertEquals(1, cross.owner + cross.secondOwner);
        SnapEngine.Hit center = find(d, 162, 41, all);
        assertEquals(SnapSettings.CENTER, center.type);
        assertEquals(2, center.owner);
        // Nearest wins only where no other snap is in reach.
        assertEquals(SnapSettings.NEAREST, find(d, 80, 100, all).type);
    }

    @Test
    public void disabledTypesAreIgnored() {
        DrawingData d = scene();
        assertNull(find(d, 57, 100, SnapSettings.MID));
        assertNull(find(d, 123, 99, SnapSettings.END));
        assertNull(find(d, 162, 41, SnapSettings.END | SnapSettings.MID));
        assertEquals(SnapSettings.MID, find(d, 118, 80, SnapSettings.MID).type);
        d.lockedOwners = new int[] { 1, 0, 0 };
        assertNull(find(d, 57, 100, SnapSettings.END));
    }
}
