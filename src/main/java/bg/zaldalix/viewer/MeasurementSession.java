/*
 * Collects picked 3-D points into one distance, angle or area measurement and computes its value.
 * A caller picks a kind with start, feeds points through add, and can step back with back or close
 * an area with finish; these methods set the complete flag and the error text the caller shows.
 * Area validation runs in areaError: the summed cross-product normal must be long enough, every
 * point must lie near the plane it defines, and no two non-adjacent edges may cross once the
 * polygon is projected by dropping the normal's largest axis. The result getters read points
 * directly and return NaN when too few are present.
 */
package bg.zaldalix.viewer;

import java.util.ArrayList;
import java.util.List;

/**
 * One measurement built from picked 3-D points: a distance (2 points), an angle (3 points, the
 * first being the vertex) or an area (3+ points in one plane, closed by picking the first point
 * again or by {@link #finish()}).
 */
final class MeasurementSession {
    static final int ANGLE = 2;
    static final int AREA = 3;
    static final int DISTANCE = 1;
    /**
     * Cap on stored points; add refuses further points with an error once the list holds this
     * many.
     */
    static final int MAX_POINTS = 2048;
    /**
     * Set when a distance has 2 points, an angle 3, or an area passed finish; the next accepted
     * add clears the points and starts over.
     */
    boolean complete;
    /** One of DISTANCE, ANGLE or AREA; 0 when no measurement is active. */
    int kind;
    /**
     * Empty means no message; add and finish set it, while start, add and back clear it before
     * doing anything else.
     */
    String error = "";
    final ArrayList<double[]> points = new ArrayList<>();

    /**
     * Deep copy: the list is new and every point array is cloned, so editing either session's
     * points leaves the other unchanged.
     */
    MeasurementSession copy() {
        MeasurementSession copy = new MeasurementSession();
        copy.kind = kind;
        copy.complete = complete;
        copy.error = error;
        for (double[] point : points) copy.points.add(point.clone());
        return copy;
    }

    /**
     * A kind outside DISTANCE..AREA becomes 0, which leaves the session inactive so add rejects
     * every point; for example start(4) yields kind 0.
     */
    void start(int next) {
        kind = next < DISTANCE || next > AREA ? 0 : next;
        points.clear();
        complete = false;
        error = "";
    }

    boolean active() { return kind != 0; }

    boolean add(double[] point) {
        // Inactive sessions, null, short or non-finite points return false without setting error.
        if (!active() || point == null || point.length < 3) return false;
        for (int index = 0; index < 3; index++) if (!Double.isFinite(point[index])) return false;
        // Picking after completion restarts the measurement, so a third click on a finished
        // distance becomes the first point of a new one.
        if (complete) { points.clear(); complete = false; }
        error = "";
        // With three or more points, picking within 1e-10 of the first point closes the area
        // instead of adding a point, and the result is finish's.
        if (kind == AREA && points.size() >= 3 && distance(points.get(0), point) < 1e-10) return finish();
        // An angle compares against its vertex (the first point); other kinds compare against the
        // last point, so a repeated click is rejected with a message.
        if (!points.isEmpty() && distance(points.get(kind == ANGLE ? 0 : points.size() - 1), point) < 1e-12) {
            error = "Choose a different point.";
            return false;
        }
        if (points.size() >= MAX_POINTS) { error = "Too many measurement points."; return false; }
        points.add(point.clone());
        // Areas never complete here; only finish can mark them complete.
        if ((kind == DISTANCE && points.size() == 2) || (kind == ANGLE && points.size() == 3)) complete = true;
        return true;
    }

    /**
     * For a completed area this only reopens the polygon and keeps every point; a completed
     * distance or angle also loses its last point, e.g. 2 points become 1.
     */
    void back() {
        error = "";
        if (complete) { complete = false; if (kind == AREA) return; }
        if (!points.isEmpty()) points.remove(points.size() - 1);
    }

    boolean finish() {
        // Any kind other than AREA, or fewer than three points, fails with the same message.
        if (kind != AREA || points.size() < 3) { error = "Area: choose at least three points."; return false; }
        error = areaError(points);
        // Complete only when areaError found no problem.
        complete = error.isEmpty();
        return complete;
    }

    double distance() { return points.size() < 2 ? Double.NaN : distance(points.get(0), points.get(1)); }

    /**
     * Unsigned angle in radians between the two rays from the first point, within [0, PI].
     * Near-zero-length rays yield NaN.
     */
    double angle() {
        if (points.size() < 3) return Double.NaN;
        double[] first = sub(points.get(1), points.get(0));
        double[] second = sub(points.get(2), points.get(0));
        double firstLength = length(first), secondLength = length(second);
        if (firstLength < 1e-12 || secondLength < 1e-12) return Double.NaN;
        for (int index = 0; index < 3; index++) { first[index] /= firstLength; second[index] /= secondLength; }
        // atan2 of the cross length and dot of unit vectors gives the angle in [0, PI]; rays
        // (1,0,0) and (0,1,0) give atan2(1, 0) = PI/2.
        return Math.atan2(length(cross(first, second)), dot(first, second));
    }

    /**
     * For rays lying in the XY plane, the directed angle in radians within [0, 2*PI), measured
     * clockwise or counter-clockwise; otherwise the unsigned angle.
     */
    double angle(boolean clockwise) {
        double unsigned = angle();
        if (points.size() < 3) return unsigned;
        double[] first = sub(points.get(1), points.get(0));
        double[] second = sub(points.get(2), points.get(0));
        // The rays count as planar when their summed z parts stay within 1e-9 of the longer ray's
        // length; otherwise the unsigned angle is returned.
        if (Math.abs(first[2]) + Math.abs(second[2]) > Math.max(length(first), length(second)) * 1e-9) return unsigned;
        // The z component of the cross product supplies the sine term, so counter-clockwise turns
        // are positive.
        double signed = Math.atan2(first[0] * second[1] - first[1] * second[0], dot(first, second));
        if (clockwise) signed = -signed;
        // Folds into [0, 2*PI): -PI/2 % 2*PI is -PI/2, plus 2*PI gives 3*PI/2, and the final
        // modulo keeps 3*PI/2.
        return ((signed % (Math.PI * 2)) + Math.PI * 2) % (Math.PI * 2);
    }

    /** Half the magnitude of the polygon normal, i.e. the area of a planar polygon (3+ points). */
    double area() {
        if (points.size() < 3) return Double.NaN;
        // For the unit square (0,0,0),(1,0,0),(1,1,0),(0,1,0) the fan cross products are (0,0,1)
        // twice, so the normal is (0,0,2) and the area is 1.
        return length(normal(points)) * 0.5;
    }

    /** Sum of consecutive edge lengths, including the closing edge back to the first point. */
    double perimeter() {
        double total = 0;
        // The modulo wraps the last point back to the first; no points give 0, one point gives 0,
        // and two points count their segment twice.
        for (int index = 0; index < points.size(); index++) total += distance(points.get(index), points.get((index + 1) % points.size()));
        return total;
    }

    /**
     * Returns an empty string for a valid polygon, otherwise the message of the first check that
     * fails; radius, the farthest distance from the first point, scales every tolerance.
     */
    private static String areaError(List<double[]> values) {
        double[] areaNormal = normal(values);
        double normalLength = length(areaNormal);
        double[] origin = values.get(0);
        double radius = 0;
        for (double[] point : values) radius = Math.max(radius, distance(point, origin));
        // The normal length is an area, so the limit scales with radius squared: radius 10 gives
        // 1e-10, with a floor of 1e-24 for tiny polygons.
        double degenerateLimit = Math.max(1e-24, radius * radius * 1e-12);
        if (normalLength <= degenerateLimit) return "Area: polygon is degenerate or self-intersecting.";
        for (double[] point : values) {
            // Distance of each point from the plane through the first point, measured along the
            // unit normal, allowed up to radius*1e-7 but at least 1e-10.
            double distance = Math.abs(dot(sub(point, origin), areaNormal)) / normalLength;
            if (distance > Math.max(1e-10, radius * 1e-7)) return "Area: points must lie in one plane.";
        }
        // Projecting onto the two axes other than the normal's largest component keeps the polygon
        // from collapsing to a line in 2-D.
        int dominant = Math.abs(areaNormal[0]) > Math.abs(areaNormal[1]) ? 0 : 1;
        if (Math.abs(areaNormal[2]) > Math.abs(areaNormal[dominant])) dominant = 2;
        int first = (dominant + 1) % 3, second = (dominant + 2) % 3;
        int count = values.size();
        double tolerance = Math.max(1e-24, degenerateLimit);
        for (int left = 0; left < count; left++) {
            int leftEnd = (left + 1) % count;
            for (int right = left + 1; right < count; right++) {
                // Skips edges sharing a vertex: the next edge, and edge 0 paired with the closing
                // edge. With 4 points only edge pairs (0,2) and (1,3) are tested.
                if (right == leftEnd || (left == 0 && right == count - 1)) continue;
                double[] a = values.get(left), b = values.get(leftEnd), c = values.get(right), d = values.get((right + 1) % count);
                if (intersects(a, b, c, d, first, second, tolerance)) return "Area: polygon edges must not cross.";
            }
        }
        return "";
    }

    /**
     * Reports a proper crossing when each edge's endpoints lie strictly on opposite sides of the
     * other edge's line beyond epsilon; otherwise an endpoint that is nearly collinear and inside
     * the other edge's padded box counts as touching.
     */
    private static boolean intersects(double[] aValue, double[] bValue, double[] cValue, double[] dValue,
                                      int first, int second, double epsilon) {
        double ab1 = orient(aValue, bValue, cValue, first, second), ab2 = orient(aValue, bValue, dValue, first, second);
        double cd1 = orient(cValue, dValue, aValue, first, second), cd2 = orient(cValue, dValue, bValue, first, second);
        if (((ab1 > epsilon && ab2 < -epsilon) || (ab1 < -epsilon && ab2 > epsilon))
                && ((cd1 > epsilon && cd2 < -epsilon) || (cd1 < -epsilon && cd2 > epsilon))) return true;
        // orient values are doubled areas, so the square root turns epsilon into a length-scale
        // pad: epsilon 1e-10 gives 1e-5 * 1e-3 = 1e-8.
        double touchEpsilon = Math.sqrt(epsilon) * 1e-3;
        return (Math.abs(ab1) <= epsilon && between(aValue, bValue, cValue, first, second, touchEpsilon))
                || (Math.abs(ab2) <= epsilon && between(aValue, bValue, dValue, first, second, touchEpsilon))
                || (Math.abs(cd1) <= epsilon && between(cValue, dValue, aValue, first, second, touchEpsilon))
                || (Math.abs(cd2) <= epsilon && between(cValue, dValue, bValue, first, second, touchEpsilon));
    }

    /**
     * Bounding-box test padded by epsilon; callers pair it with a near-zero orient so it stands
     * for the point lying on the segment.
     */
    private static boolean between(double[] aValue, double[] bValue, double[] point, int first, int second, double epsilon) {
        return point[first] >= Math.min(aValue[first], bValue[first]) - epsilon
                && point[first] <= Math.max(aValue[first], bValue[first]) + epsilon
                && point[second] >= Math.min(aValue[second], bValue[second]) - epsilon
                && point[second] <= Math.max(aValue[second], bValue[second]) + epsilon;
    }

    /**
     * 2-D cross product of (b - a) and (point - a) in the chosen axes: positive when point is
     * counter-clockwise of a to b, negative when clockwise, near zero when collinear.
     */
    private static double orient(double[] aValue, double[] bValue, double[] point, int first, int second) {
        return (bValue[first] - aValue[first]) * (point[second] - aValue[second])
                - (bValue[second] - aValue[second]) * (point[first] - aValue[first]);
    }

    /**
     * Sums the cross products of the fan triangles from the first point; for a planar polygon the
     * result is perpendicular to the plane, twice the area long, and its direction follows the
     * winding. Fewer than three points give a zero vector.
     */
    private static double[] normal(List<double[]> values) {
        double[] result = new double[3];
        double[] origin = values.get(0);
        for (int index = 1; index + 1 < values.size(); index++) {
            double[] cross = cross(sub(values.get(index), origin), sub(values.get(index + 1), origin));
            for (int axis = 0; axis < 3; axis++) result[axis] += cross[axis];
        }
        return result;
    }

    static double distance(double[] a, double[] b) { return length(sub(a, b)); }
    private static double[] sub(double[] a, double[] b) { return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }
    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    /**
     * Nested hypot avoids the overflow or underflow that squaring large or tiny coordinates would
     * cause.
     */
    private static double length(double[] vector) { return Math.hypot(Math.hypot(vector[0], vector[1]), vector[2]); }
}
