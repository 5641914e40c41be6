package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import org.junit.Test;

/** AdaptiveGrid: 1-2-5 steps, the line cap, fixed majors and the tint. */
public class AdaptiveGridTest {
    @Test
    public void stepsLinesAndMajors() {
        assertEquals(2, AdaptiveGrid.step(0.03), 1e-12);
        assertEquals(0.5, AdaptiveGrid.step(0.01), 1e-12);
        assertEquals(1, AdaptiveGrid.step(1 / 48.0), 1e-12);
        assertTrue(Double.isNaN(AdaptiveGrid.step(0)));
        AdaptiveGrid.Lines g = AdaptiveGrid.build(-10, -10, 10, 10, 0.03);
        assertEquals(2, g.step, 0);
        assertEquals(22 * 5, g.values.length);
        // x = -10, the first line, is a multiple of 5 steps and so major; x = -8 is not.
        assertEquals(-10, g.values[0], 0);
        assertEquals(1, g.values[4], 0);
        assertEquals(0, g.values[9], 0);
        assertEquals(1, g.values[5 * 5 + 4], 0);
        // 1000 x 1000 at step 2 needs 1004 lines: coarsened to 5, then 10.
        AdaptiveGrid.Lines coarse = AdaptiveGrid.build(0, 0, 1000, 1000, 0.03);
        assertEquals(10, coarse.step, 0);
        assertNull(AdaptiveGrid.build(0, 0, 0, 10, 0.03));
        assertNull(AdaptiveGrid.build(0, 0, 10, 10, Double.NaN));
        assertEquals(0xFF131313, AdaptiveGrid.color(0xFF000000, false));
        assertEquals(0xFFDBDBDB, AdaptiveGrid.color(0xFFFFFFFF, true));
    }
}
