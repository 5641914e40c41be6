/*
 * Exercises MeasurementSession as plain JUnit, without Android. session() starts a measurement
 * kind and feeds it points, asserting that each is accepted. The tests then check refused picks
 * and their error text, the complete flag and the distance, angle, area and perimeter results,
 * including what back() and finish() leave behind.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import org.junit.Test;

/** MeasurementSession: distance, angle and area values, repeated points, back and finish. */
public class MeasurementSessionTest {
    /**
     * Each fixture point must be accepted, so a refused setup fails here rather than in a later
     * assertion.
     */
    private static MeasurementSession session(int kind, double[]... points) {
        MeasurementSession s = new MeasurementSession();
        s.start(kind);
        for (double[] p : points) assertTrue(s.add(p));
        return s;
    }

    private static double[] p(double x, double y, double z) { return new double[] { x, y, z }; }

    @Test
    public void distanceAndRepeatedPicks() {
        MeasurementSession s = session(MeasurementSession.DISTANCE, p(0, 0, 0));
        assertFalse(s.add(p(0, 0, 0)));
        assertEquals("Choose a different point.", s.error);
        assertTrue(s.add(p(3, 4, 0)));
        assertTrue(s.complete);
        // This is a 3-4-5 triangle: (0, 0, 0) to (3, 4, 0) is exactly 5.
        assertEquals(5, s.distance(), 1e-12);
        s.back();
        assertFalse(s.complete);
        assertEquals(1, s.points.size());
        // back() dropped only the second point, so (0, 0, 2) completes a new distance from (0, 0,
        // 0).
        assertTrue(s.add(p(0, 0, 2)));
        // A pick after a finished distance starts a new one.
        assertTrue(s.add(p(9, 9, 9)));
        assertEquals(1, s.points.size());
        assertFalse(s.complete);
        // Kind 7 is none of the constants, and the restarted session refuses a point.
        s.start(7);
        assertFalse(s.add(p(1, 1, 1)));
    }

    @Test
    public void angleFromTheVertex() {
        MeasurementSession s = session(MeasurementSession.ANGLE, p(1, 1, 0), p(2, 1, 0));
        // The third point is compared with the vertex, not with the last point.
        assertFalse(s.add(p(1, 1, 0)));
        assertTrue(s.add(p(1, 2, 0)));
        // Arms from vertex (1, 1) to (2, 1) and (1, 2) meet at π/2, and angle(true) gives the
        // other side, 2π − π/2 = 3π/2.
        assertEquals(Math.PI / 2, s.angle(), 1e-12);
        assertEquals(3 * Math.PI / 2, s.angle(true), 1e-12);
        // Arms along x and z lie outside the XY plane, and there angle(true) still gives π/2.
        MeasurementSession tilted = session(MeasurementSession.ANGLE, p(0, 0, 0), p(1, 0, 0), p(0, 0, 1));
        assertEquals(Math.PI / 2, tilted.angle(true), 1e-12);
    }

    @Test
    public void areaClosesFinishesAndRefusesBadPolygons() {
        MeasurementSession s = session(MeasurementSession.AREA, p(0, 0, 0), p(2, 0, 0), p(2, 2, 0), p(0, 2, 0));
        // Repeating the first point closes the polygon without storing it again: four points, a 2
        // by 2 square with area 4 and perimeter 8.
        assertTrue(s.add(p(0, 0, 0)));
        assertTrue(s.complete);
        assertEquals(4, s.points.size());
        assertEquals(4, s.area(), 1e-12);
        assertEquals(8, s.perimeter(), 1e-12);
        // back() reopens the closed square but keeps all four points, and finish() closes it
        // again.
        s.back();
        assertFalse(s.complete);
        assertEquals(4, s.points.size());
        assertTrue(s.finish());

        // Edges (0,0)-(2,2) and (2,0)-(0,1) cross, so finish() refuses the bow-tie.
        MeasurementSession bow = session(MeasurementSession.AREA, p(0, 0, 0), p(2, 2, 0), p(2, 0, 0), p(0, 1, 0));
        assertFalse(bow.finish());
        assertEquals("Area: polygon edges must not cross.", bow.error);
        // The last point rises to z = 1 while the others stay at 0.
        MeasurementSession bent = session(MeasurementSession.AREA, p(0, 0, 0), p(1, 0, 0), p(1, 1, 0), p(0, 1, 1));
        assertFalse(bent.finish());
        assertEquals("Area: points must lie in one plane.", bent.error);
        // Three collinear points enclose no area.
        MeasurementSession line = session(MeasurementSession.AREA, p(0, 0, 0), p(1, 0, 0), p(2, 0, 0));
        assertFalse(line.finish());
        assertEquals("Area: polygon is degenerate or self-intersecting.", line.error);
    }
}
