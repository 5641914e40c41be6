/*
 * Finds which drawing objects a rubber-band box on screen selects and returns their owner indices
 * as a BitSet. pick projects the lines, curves, texts and fills of DrawingData through the matrix
 * m into a w-by-h screen using CadPicker and CurveMath. It then tests the projected geometry
 * against the box with intersects and inside. Each piece marks its owner in s when it touches the
 * box, and in a second set when any part lies outside. Owners that are negative or locked are
 * ignored.
 */
package bg.zaldalix.viewer;

import java.util.BitSet;

final class SelectionBox {

    static BitSet pick(DrawingData d, float[] m, int w, int h,
                       float x1, float y1, float x2, float y2) {
        double minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
        double minY = Math.min(y1, y2), maxY = Math.max(y1, y2);
        // Dragging right to left selects everything touched; left to right only what is fully enclosed.
        boolean crossing = x2 < x1;

        BitSet s = new BitSet();
        // Owners with at least one part outside the box; this set is only used at the end, to
        // prune s in window mode.
        BitSet outside = new BitSet();
        double[] p1 = new double[3];
        double[] p2 = new double[3];

        for (int i = 0; i < d.lineCount(); i++) {
            // The interrupt flag is checked once every 4096 lines, and an interrupted pick returns
            // an empty set rather than a partial one.
            if ((i & 0xFFF) == 0 && Thread.currentThread().isInterrupted()) return new BitSet();
            // Lines flagged in curveLines are skipped in this loop.
            if (d.curveLines.get(i)) continue;
            int o = d.lineOwner(i);
            if (o < 0 || d.isLocked(o)) continue;

            CadPicker.project(m, d.coordinate(i, 0, 0),
                d.coordinate(i, 0, 1), d.coordinate(i, 0, 2), w, h, p1);
            CadPicker.project(m, d.coordinate(i, 1, 0),
                d.coordinate(i, 1, 1), d.coordinate(i, 1, 2), w, h, p2);

            // A line touches the box when its projected segment crosses it. It counts as outside
            // when either end fails inside, and that includes the third-coordinate range check.
            if (intersects(p1, p2, minX, minY, maxX, maxY)) s.set(o);
            if (!inside(p1, minX, minY, maxX, maxY) || !inside(p2, minX, minY, maxX, maxY)) {
                outside.set(o);
            }
        }

        // Curves take 20 floats apiece, with the owner at offset 12, the start parameter at 9 and
        // the span at 10.
        for (int i = 0; i < d.curves.length; i += 20) {
            int o = Math.round(d.curves[i + 12]);
            if (o < 0 || d.isLocked(o)) continue;
            double[] screen = new double[9];
            double[] point = new double[3];
            // A curve that CurveMath.project rejects is skipped entirely, so it neither selects
            // its owner nor marks it outside.
            if (!CurveMath.project(d.curves, i, m, w, h, screen)) continue;
            double start = d.curves[i + 9];
            double span = d.curves[i + 10];
            boolean hit = false;
            boolean pass = false;
            CurveMath.point(d.curves, i, start, point);
            CadPicker.project(m, point[0], point[1], point[2], w, h, p1);
            if (CurveMath.visible(d.curves, i, point)) pass = !inside(p1, minX, minY, maxX, maxY);
            // Approximate the curve with 128 straight segments.
            for (int step = 1; step <= 128; step++) {
                CurveMath.point(d.curves, i, start + step * span / 128.0, point);
                CadPicker.project(m, point[0], point[1], point[2], w, h, p2);
                // Only points that CurveMath.visible accepts feed hit and pass, but p1 advances
                // after every step, so a segment is tested only when its end point is visible.
                if (CurveMath.visible(d.curves, i, point)) {
                    hit |= intersects(p1, p2, minX, minY, maxX, maxY);
                    pass |= !inside(p2, minX, minY, maxX, maxY);
                }
                System.arraycopy(p2, 0, p1, 0, 3);
            }
            if (hit) s.set(o);
            if (pass) outside.set(o);
        }

        for (int i = 0; i < d.texts.length; i++) {
            // Each text uses 14 floats in textData: the origin at 0 to 2, two direction vectors at
            // 3 to 5 and 6 to 8 that scale the local x and y of the bounds, and the owner at 13.
            int base = i * 14;
            int o = Math.round(d.textData[base + 13]);
            if (o < 0 || d.isLocked(o)) continue;
            float[] bb = d.textBounds[i];
            // Without measured bounds, a box 0.7 units wide per character and 1.25 units tall is
            // assumed; a 5-character string gives x from 0 to 3.5 and y from -0.25 to 1.
            if (bb == null) bb = new float[]{0f, -0.25f, Math.max(1, d.displayTexts[i].length()) * 0.7f, 1f};
            double tx1 = Double.POSITIVE_INFINITY;
            double tx2 = Double.NEGATIVE_INFINITY;
            double ty1 = Double.POSITIVE_INFINITY;
            double ty2 = Double.NEGATIVE_INFINITY;
            // The four local corners are projected and their screen min and max form an
            // axis-aligned rectangle. That rectangle is tested by plain overlap and containment,
            // with no third-coordinate check.
            for (float tx : new float[]{bb[0], bb[2]}) {
                for (float ty : new float[]{bb[1], bb[3]}) {
                    CadPicker.project(m,
                        d.textData[base] + tx * d.textData[base + 3] + ty * d.textData[base + 6],
                        d.textData[base + 1] + tx * d.textData[base + 4] + ty * d.textData[base + 7],
                        d.textData[base + 2] + tx * d.textData[base + 5] + ty * d.textData[base + 8],
                        w, h, p1);
                    tx1 = Math.min(tx1, p1[0]); tx2 = Math.max(tx2, p1[0]);
                    ty1 = Math.min(ty1, p1[1]); ty2 = Math.max(ty2, p1[1]);
                }
            }
            if (tx1 <= maxX && tx2 >= minX && ty1 <= maxY && ty2 >= minY) s.set(o);
            if (tx1 < minX || tx2 > maxX || ty1 < minY || ty2 > maxY) outside.set(o);
        }

        // Fills are triangles of 21 floats each, with three vertices 7 floats apart and the owner
        // stored at offset 6.
        for (int i = 0; i < d.fills.length; i += 21) {
            int o = Math.round(d.fills[i + 6]);
            if (o < 0 || d.isLocked(o)) continue;
            double[][] p = new double[3][3];
            for (int v = 0; v < 3; v++) {
                CadPicker.project(m, d.fills, i + v * 7, w, h, p[v]);
                if (!inside(p[v], minX, minY, maxX, maxY)) outside.set(o);
            }
            boolean edge = false;
            for (int j = 0; j < 3; j++) edge |= intersects(p[j], p[(j + 1) % 3], minX, minY, maxX, maxY);
            // The triangle also counts as hit when it contains the centre of the box.
            double sx = (minX + maxX) / 2;
            double sy = (minY + maxY) / 2;
            boolean center = true;
            double target = 0;
            for (int j = 0; j < 3; j++) {
                double[] a = p[j];
                double[] b = p[(j + 1) % 3];
                // side is the cross product of an edge with the vector to the centre, and the
                // centre is inside when all nonzero signs agree. For the triangle (0,0), (4,0),
                // (0,4) and centre (1,1), the three edges give 4, 8 and 4, all positive. A zero
                // side, where the centre lies on an edge line, is ignored.
                double side = (b[0] - a[0]) * (sy - a[1]) - (b[1] - a[1]) * (sx - a[0]);
                if (side != 0) {
                    if (target != 0 && Math.signum(side) != target) center = false;
                    target = Math.signum(side);
                }
            }
            if (edge || center) s.set(o);
        }

        // In window mode an owner survives only if some part touched the box and no part was
        // outside.
        if (!crossing) s.andNot(outside);
        return s;
    }

    /**
     * The test is closed, so border points count as inside, and the third coordinate must also lie
     * in [-1, 1].
     */
    static boolean inside(double[] p, double x1, double y1, double x2, double y2) {
        return p[2] >= -1 && p[2] <= 1 && p[0] >= x1 && p[0] <= x2 && p[1] >= y1 && p[1] <= y2;
    }

    // Liang-Barsky clipping of the segment a-b against the box.
    static boolean intersects(double[] a, double[] b, double x1, double y1, double x2, double y2) {
        if (inside(a, x1, y1, x2, y2) || inside(b, x1, y1, x2, y2)) return true;
        // Rejects the segment quickly when both ends lie beyond the same side of the box.
        if (Math.max(a[0], b[0]) < x1 || Math.min(a[0], b[0]) > x2
            || Math.max(a[1], b[1]) < y1 || Math.min(a[1], b[1]) > y2) return false;
        // The segment is a + t(b - a) for t in [0,1], and each boundary narrows that range. For
        // a=(0,5), b=(10,5) and a box with x from 2 to 4, t1 becomes 0.2 and t2 becomes 0.4, so
        // the segment hits.
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {a[0] - x1, x2 - a[0], a[1] - y1, y2 - a[1]};
        double t1 = 0;
        double t2 = 1;
        for (int i = 0; i < 4; i++) {
            // A zero direction component means the segment runs parallel to that boundary, and it
            // misses only when it starts on the outer side.
            if (Math.abs(p[i]) < 1e-12) {
                if (q[i] < 0) return false;
            } else {
                double r = q[i] / p[i];
                if (p[i] < 0) t1 = Math.max(t1, r);
                else t2 = Math.min(t2, r);
                if (t1 > t2) return false;
            }
        }
        return true;
    }
}
