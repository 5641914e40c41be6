/*
 * Evaluates and hit-tests elliptical arcs packed in a float array, whose slice from `at` holds a
 * centre (0–2), two axis vectors (3–5, 6–8), a start angle (9), a signed span (10), a flag whose
 * lowest bit enables clipping (13) and a clip box (14–17). A point at parameter t is centre +
 * first axis·cos t + second axis·sin t. `project` turns a slice into a nine-value screen form, and
 * `closest` searches that form for the visible arc parameter nearest a screen point, using
 * sampling, Newton steps, derivative roots and clip-edge crossings. `closestWorld` reuses
 * `closest` for a 3D point by expressing the arc in a 2D frame of its own plane, and `closestFull`
 * searches a whole unclipped ellipse.
 */
package bg.zaldalix.viewer;

/** Parameter-domain analytic curve math. */
final class CurveMath {
    static final double TAU = Math.PI * 2.0;

    /**
     * True when angle lies on the arc from start sweeping span radians in the sweep's direction,
     * modulo TAU, with 1e-7 slack at the far end. With start 0 and span π/2, angle −0.1 gives
     * delta ≈ 6.18 and fails; with span −π/2 the same angle gives delta 0.1 and passes.
     */
    static boolean within(double angle, double start, double span) {
        // Spans at or just under a full turn accept every angle, so rounding in a stored full
        // circle leaves no gap at the seam.
        if (Math.abs(span) >= 6.283185107179587) return true;
        // The double modulo maps the negative remainders of Java's % into [0, TAU).
        final double delta = ((span >= 0.0 ? angle - start : start - angle)
                % TAU + TAU) % TAU;
        return delta <= Math.abs(span) + 1e-7;
    }

    /**
     * Writes the 3D point at parameter into out[0..2]; out needs room for three values.
     */
    static void point(float[] curve, int at, double parameter, double[] out) {
        final double c = Math.cos(parameter);
        final double s = Math.sin(parameter);
        for (int i = 0; i < 3; i++) {
            out[i] = curve[at + i]
                    + curve[at + 3 + i] * c
                    + curve[at + 6 + i] * s;
        }
    }

    /**
     * With the clip bit clear every point passes; otherwise only x and y are tested, against min
     * x, min y, max x, max y in slots 14–17 with 1e-9 slack, and z is ignored.
     */
    static boolean visible(float[] curve, int at, double[] point) {
        if ((Math.round(curve[at + 13]) & 1) == 0) return true;
        return point[0] >= curve[at + 14] - 1e-9
                && point[0] <= curve[at + 16] + 1e-9
                && point[1] >= curve[at + 15] - 1e-9
                && point[1] <= curve[at + 17] + 1e-9;
    }

    /**
     * Fills out with nine values in the layout `closest` reads: the projected centre, then each
     * axis's projected tip minus that centre. Returns false as soon as any of the three
     * projections fails, possibly with out partly filled.
     */
    static boolean project(float[] curve, int at, float[] view,
            int a, int b, double[] out) {
        double[] origin = new double[3];
        if (!CadPicker.project(view, curve, at, a, b, origin)) return false;
        System.arraycopy(origin, 0, out, 0, 3);
        for (int axis = 0; axis < 2; axis++) {
            double[] tip = new double[3];
            if (!CadPicker.project(view,
                    (double) curve[at] + curve[at + 3 + axis * 3],
                    (double) curve[at + 1] + curve[at + 4 + axis * 3],
                    (double) curve[at + 2] + curve[at + 5 + axis * 3],
                    a, b, tip)) return false;
            for (int i = 0; i < 3; i++) out[axis * 3 + 3 + i] = tip[i] - origin[i];
        }
        return true;
    }

    /**
     * Returns the arc parameter whose screen position from proj is nearest (x, y) among points on
     * the arc that pass `visible`, or NaN when no candidate qualifies; distances are squared and
     * use proj's x and y only.
     */
    static double closest(float[] curve, int at, double[] proj,
            double x, double y) {
        final double start = curve[at + 9];
        final double span = curve[at + 10];
        double best = start, bestDistance = Double.POSITIVE_INFINITY;
        // 65 evenly spaced samples, both ends included, seed the Newton search.
        final int steps = 64;
        for (int i = 0; i <= steps; i++) {
            final double parameter = start + span * i / steps;
            final double c = Math.cos(parameter);
            final double s = Math.sin(parameter);
            final double px = proj[0] + proj[3] * c + proj[6] * s - x;
            final double py = proj[1] + proj[4] * c + proj[7] * s - y;
            final double distance = px * px + py * py;
            if (distance < bestDistance) {
                best = parameter;
                bestDistance = distance;
            }
        }
        // Newton refinement of the best sample, stopping at the arc's ends.
        for (int iteration = 0; iteration < 12; iteration++) {
            final double c = Math.cos(best);
            final double s = Math.sin(best);
            final double px = proj[0] + proj[3] * c + proj[6] * s - x;
            final double py = proj[1] + proj[4] * c + proj[7] * s - y;
            final double d1x = -proj[3] * s + proj[6] * c;
            final double d1y = -proj[4] * s + proj[7] * c;
            final double d2x = -proj[3] * c - proj[6] * s;
            final double d2y = -proj[4] * c - proj[7] * s;
            // Newton's method on half the squared distance: the numerator is its first derivative
            // (offset·tangent) and the denominator its second (tangent² + offset·curvature); steps
            // are clamped to ±0.4 rad so a poor curvature estimate cannot jump across the ellipse.
            final double denominator = d1x * d1x + d1y * d1y + px * d2x + py * d2y;
            if (Math.abs(denominator) < 1e-12) break;
            final double step = Math.max(-0.4, Math.min(0.4,
                    (px * d1x + py * d1y) / denominator));
            final double next = best - step;
            // A step leaving the arc ends the refinement instead of being clamped, keeping the
            // last in-range value.
            if (!within(next, start, span)) break;
            best = next;
            if (Math.abs(step) < 1e-12) break;
        }
        // Capacity 24 covers the three seeds, at most 13 derivative roots (the count is capped at
        // 16) and up to 8 clip-edge crossings added below.
        final double[] candidates = new double[24];
        int count = 0;
        candidates[count++] = best;
        candidates[count++] = start;
        candidates[count++] = start + span;
        double previousParameter = start;
        double previousDerivative = derivative(proj, x, y, previousParameter);
        for (int i = 0; i < steps; i++) {
            final double parameter = start + span * (i + 1) / steps;
            final double derivative = derivative(proj, x, y, parameter);
            // A sample whose derivative is exactly zero is itself a stationary point; it is
            // recorded once the next sample moves off zero.
            if (previousDerivative == 0.0 && derivative != 0.0
                    && count < 16) {
                candidates[count++] = previousParameter;
            } else if (previousDerivative * derivative < 0.0) {
                double low = previousParameter, high = parameter;
                double lowValue = previousDerivative;
                for (int iteration = 0; iteration < 40; iteration++) {
                    final double middle = (low + high) * 0.5;
                    final double middleValue = derivative(proj, x, y, middle);
                    if ((lowValue < 0.0) == (middleValue < 0.0)) {
                        low = middle;
                        lowValue = middleValue;
                    } else high = middle;
                }
                if (count < 16)
                    candidates[count++] = (low + high) * 0.5;
            }
            previousParameter = parameter;
            previousDerivative = derivative;
        }
        // With clipping on, the nearest visible point may lie where the arc crosses a box edge.
        // For one coordinate, centre + u cos t + v sin t = bound becomes R cos(t − φ) = bound −
        // centre with R = hypot(u, v) and φ = atan2(v, u), so t = φ ± acos(value / R); edges the
        // arc never reaches (|value| > R) and zero amplitudes are skipped.
        if ((Math.round(curve[at + 13]) & 1) != 0) {
            for (int axis = 0; axis < 2; axis++) {
                for (int side = 0; side < 2; side++) {
                    final double ux = curve[at + 3 + axis];
                    final double uy = curve[at + 6 + axis];
                    final double amplitude = Math.hypot(ux, uy);
                    final double value = curve[at + 14 + axis + side * 2]
                            - curve[at + axis];
                    if (!(amplitude > 1e-12 && Math.abs(value) <= amplitude))
                        continue;
                    final double phase = Math.atan2(uy, ux);
                    final double offset = Math.acos(value / amplitude);
                    candidates[count++] = phase - offset;
                    candidates[count++] = phase + offset;
                }
            }
        }
        // Only candidates on the arc and inside the clip box compete here, so the answer can
        // differ from the Newton result when that point is clipped.
        bestDistance = Double.POSITIVE_INFINITY;
        best = Double.NaN;
        double[] viewPoint = new double[3];
        for (int i = 0; i < count; i++) {
            final double parameter = candidates[i];
            // `within` reduces modulo TAU, so crossing angles from atan2 and acos outside the
            // stored range still match.
            if (!within(parameter, start, span)) continue;
            point(curve, at, parameter, viewPoint);
            if (!visible(curve, at, viewPoint)) continue;
            final double c = Math.cos(parameter);
            final double s = Math.sin(parameter);
            final double px = proj[0] + proj[3] * c + proj[6] * s - x;
            final double py = proj[1] + proj[4] * c + proj[7] * s - y;
            final double distance = px * px + py * py;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = parameter;
            }
        }
        return best;
    }

    /**
     * Half the derivative of the squared screen distance at parameter, the offset from (x, y)
     * dotted with the tangent; it is zero at every nearest and farthest point.
     */
    private static double derivative(double[] proj, double x, double y,
            double parameter) {
        final double c = Math.cos(parameter);
        final double s = Math.sin(parameter);
        final double px = proj[0] + proj[3] * c + proj[6] * s - x;
        final double py = proj[1] + proj[4] * c + proj[7] * s - y;
        return px * (-proj[3] * s + proj[6] * c)
                + py * (-proj[4] * s + proj[7] * c);
    }

    /**
     * Nearest parameter on the whole ellipse in proj, without arc limits or clipping. Each of 64
     * intervals over [0, TAU) offers its bisected derivative root or else its start, the nearest
     * is polished by up to 12 Newton steps clamped to ±0.3 rad, and the result is not reduced, so
     * it may fall outside [0, TAU).
     */
    static double closestFull(double[] proj, double x, double y) {
        final int steps = 64;
        double best = 0.0, bestDistance = Double.POSITIVE_INFINITY;
        double lastParameter = 0.0;
        double lastDerivative = derivative(proj, x, y, lastParameter);
        for (int i = 0; i < steps; i++) {
            final double parameter = TAU * (i + 1) / steps;
            final double derivative = derivative(proj, x, y, parameter);
            double root = lastParameter;
            if (lastDerivative * derivative < 0.0) {
                double low = lastParameter, high = parameter;
                double lowValue = lastDerivative;
                for (int iteration = 0; iteration < 45; iteration++) {
                    final double middle = (low + high) * 0.5;
                    final double middleValue = derivative(proj, x, y, middle);
                    if ((lowValue < 0.0) == (middleValue < 0.0)) {
                        low = middle;
                        lowValue = middleValue;
                    } else high = middle;
                }
                root = (low + high) * 0.5;
            }
            final double c = Math.cos(root), s = Math.sin(root);
            final double px = proj[0] + proj[3] * c + proj[6] * s - x;
            final double py = proj[1] + proj[4] * c + proj[7] * s - y;
            final double distance = px * px + py * py;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = root;
            }
            lastParameter = parameter;
            lastDerivative = derivative;
        }
        for (int iteration = 0; iteration < 12; iteration++) {
            final double c = Math.cos(best), s = Math.sin(best);
            final double px = proj[0] + proj[3] * c + proj[6] * s - x;
            final double py = proj[1] + proj[4] * c + proj[7] * s - y;
            final double d1x = -proj[3] * s + proj[6] * c;
            final double d1y = -proj[4] * s + proj[7] * c;
            final double d2x = -proj[3] * c - proj[6] * s;
            final double d2y = -proj[4] * c - proj[7] * s;
            final double denominator = d1x * d1x + d1y * d1y + px * d2x + py * d2y;
            if (Math.abs(denominator) < 1e-24) break;
            final double step = Math.max(-0.3, Math.min(0.3,
                    (px * d1x + py * d1y) / denominator));
            best -= step;
            if (Math.abs(step) < 1e-13) break;
        }
        return best;
    }

    /**
     * Builds an orthonormal frame in the arc's plane: first axis along e, second along f with its
     * e-component removed. In that frame e is (|e|, 0) and f is (e·f/|e|, |f⊥|), which forms the
     * proj given to `closest`, and the point's offset from the centre is projected onto both frame
     * axes. Axes shorter than 1e-15 give NaN.
     */
    static double closestWorld(float[] curve, int at, double[] point) {
        final double ex = curve[at + 3], ey = curve[at + 4], ez = curve[at + 5];
        final double fx = curve[at + 6], fy = curve[at + 7], fz = curve[at + 8];
        final double ehx = Math.sqrt(ex * ex + ey * ey + ez * ez);
        if (ehx < 1e-15) return Double.NaN;
        final double efDot = (ex * fx + ey * fy + ez * fz) / ehx;
        final double fux = fx - efDot * ex / ehx;
        final double fuy = fy - efDot * ey / ehx;
        final double fuz = fz - efDot * ez / ehx;
        final double fhx = Math.sqrt(fux * fux + fuy * fuy + fuz * fuz);
        if (fhx < 1e-15) return Double.NaN;
        final double dx = point[0] - curve[at];
        final double dy = point[1] - curve[at + 1];
        final double dz = point[2] - curve[at + 2];
        final double parameter = closest(curve, at, new double[] {
            0, 0, 0, ehx, 0, 0, efDot, fhx, 0
        }, (dx * ex + dy * ey + dz * ez) / ehx,
                (dx * fux + dy * fuy + dz * fuz) / fhx);
        // The planar answer is kept only if the 3D offset is also perpendicular to the tangent; a
        // NaN from `closest` fails this check too.
        return isPerpendicular(curve, at, parameter, point)
                ? parameter : Double.NaN;
    }

    /**
     * Checks that the offset from point to the curve is orthogonal to the tangent relative to
     * their lengths, |d·t| ≤ 1e-8·|d|·|t|; the 1e-12 floor on the scale lets a point lying on the
     * curve, where d is zero, pass.
     */
    static boolean isPerpendicular(float[] curve, int at, double parameter,
            double[] point) {
        if (!Double.isFinite(parameter)) return false;
        final double c = Math.cos(parameter), s = Math.sin(parameter);
        double dotProduct = 0.0, derivativeSquared = 0.0, targetSquared = 0.0;
        for (int i = 0; i < 3; i++) {
            final double d = curve[at + i] + curve[at + 3 + i] * c
                    + curve[at + 6 + i] * s - point[i];
            final double dp = -curve[at + 3 + i] * s + curve[at + 6 + i] * c;
            dotProduct += d * dp;
            derivativeSquared += dp * dp;
            targetSquared += d * d;
        }
        final double scale = Math.max(1e-12, Math.sqrt(derivativeSquared * targetSquared));
        return Math.abs(dotProduct) <= scale * 1e-8;
    }
}
