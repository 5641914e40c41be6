package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import org.junit.Test;

/** CurveMath: arc membership across the zero angle, clipping, the perpendicular foot. */
public class CurveMathTest {
    @Test
    public void arcsClipsAndClosestPoint() {
        assertTrue(CurveMath.within(0.1, 6.2, 0.5));
        assertFalse(CurveMath.within(6.1, 6.2, 0.5));
        // A negative span runs backwards from the start.
        assertTrue(CurveMath.within(6.1, 6.2, -0.5));
        assertFalse(CurveMath.within(0.1, 6.2, -0.5));
        assertTrue(CurveMath.within(3, 0, -CurveMath.TAU));

        // Arc of radius 2 about (1,1,0) from 0 to PI/2, clipped to x <= 2.5 (flags bit 0).
        float[] arc = { 1, 1, 0, 2, 0, 0, 0, 2, 0, 0, (float) (Math.PI / 2), 0, 0, 1, -9, -9, 2.5f, 9, 0, 0 };
        double[] p = new double[3];
        CurveMath.point(arc, 0, Math.PI / 2, p);
        assertEquals(1, p[0], 1e-6);
        assertEquals(3, p[1], 1e-6);
        assertTrue(CurveMath.visible(arc, 0, p));
        assertFalse(CurveMath.visible(arc, 0, new double[] { 3, 1, 0 }));
        assertEquals(Math.PI / 4, CurveMath.closestWorld(arc, 0, new double[] { 3, 3, 5 }), 1e-6);
        // Beyond the arc's end the nearest point is an end, not a foot of the perpendicular.
        assertTrue(Double.isNaN(CurveMath.closestWorld(arc, 0, new double[] { 1, -3, 0 })));
    }
}
