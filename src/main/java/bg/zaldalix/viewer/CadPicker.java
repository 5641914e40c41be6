/*
 * Hit-tests a screen point against a drawing's projected geometry and returns the owner index of
 * what was hit, or -1. Every primitive is projected to pixels with the same matrix. Lines and
 * curves compete for the nearest hit within the tolerance, and the first text block containing the
 * point wins outright. Filled triangles are tested only when nothing else was hit. Owners the
 * drawing reports as locked are skipped throughout.
 */
package bg.zaldalix.viewer;

final class CadPicker {
    /**
     * Reads x, y and z from three consecutive floats starting at offset.
     */
    static boolean project(
        float[] matrix,
        float[] source,
        int offset,
        int width,
        int height,
        double[] output
    ) {
        return project(
            matrix,
            source[offset],
            source[offset + 1],
            source[offset + 2],
            width,
            height,
            output
        );
    }

    static boolean project(
        float[] matrix,
        double x,
        double y,
        double z,
        int width,
        int height,
        double[] output
    ) {
        // Column-major matrix: elements 3, 7, 11 and 15 give clip w, and a w near zero cannot be
        // divided by.
        double clipW = matrix[3] * x + matrix[7] * y + matrix[11] * z + matrix[15];
        if (Math.abs(clipW) < 1e-12) return false;

        output[0] = (matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12]) / clipW;
        output[1] = (matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13]) / clipW;
        output[2] = (matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14]) / clipW;
        // NDC to pixels with y pointing down: NDC (0, 0) on an 800 by 600 view gives (400, 300),
        // and (-1, 1) gives (0, 0). output[2] stays as NDC depth, in range within -1..1.
        output[0] = (output[0] + 1.0) * width / 2.0;
        output[1] = (1.0 - output[1]) * height / 2.0;
        return true;
    }

    /**
     * Squared distance from (px, py) to segment a-b, where t is the projection clamped to the
     * segment; a zero-length segment measures to a. Example: a = (0,0), b = (10,0) and p = (15,3)
     * give t = 1.5, clamped to 1, and 5² + 3² = 34.
     */
    private static double distance(double px, double py, double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double length2 = dx * dx + dy * dy;
        double t = length2 > 0 ? ((px - a[0]) * dx + (py - a[1]) * dy) / length2 : 0;
        t = Math.max(0, Math.min(1, t));
        double x = px - a[0] - t * dx;
        double y = py - a[1] - t * dy;
        return x * x + y * y;
    }

    /**
     * Twice the signed area of triangle a, b, p; its sign tells which side of a-b the point lies
     * on.
     */
    private static double cross(double px, double py, double[] a, double[] b) {
        return (b[0] - a[0]) * (py - a[1]) - (b[1] - a[1]) * (px - a[0]);
    }

    static int pick(
        DrawingData data,
        float[] matrix,
        int width,
        int height,
        float x,
        float y,
        float tolerance
    ) {
        return pick(data, matrix, width, height, x, y, tolerance, 0);
    }

    static int pick(
        DrawingData data,
        float[] matrix,
        int width,
        int height,
        float x,
        float y,
        float tolerance,
        int style
    ) {
        double[] a = new double[3];
        double[] b = new double[3];
        double[] c = new double[3];

        // Lines and curves compete for the same nearest hit; fills reuse it when nothing else was hit.
        double bestDistance = tolerance * tolerance;
        int picked = -1;
        for (int i = 0; i < data.lineCount(); i++) {
            // Curve segments are skipped here because the curve pass below measures the exact
            // curve.
            if (data.curveLines.get(i)) continue;
            // When the style hides edges, surface outline segments cannot be picked.
            if (VisualStyle.hidesEdges(style) && data.surfaceLines.get(i)) continue;
            if (!project(
                matrix,
                data.coordinate(i, 0, 0),
                data.coordinate(i, 0, 1),
                data.coordinate(i, 0, 2),
                width,
                height,
                a
            )) continue;
            if (!project(
                matrix,
                data.coordinate(i, 1, 0),
                data.coordinate(i, 1, 1),
                data.coordinate(i, 1, 2),
                width,
                height,
                b
            )) continue;
            // Skips segments with both ends nearer than the near plane or both beyond the far
            // plane; segments crossing the range still count.
            if ((a[2] < -1 && b[2] < -1) || (a[2] > 1 && b[2] > 1)) continue;

            double distance = distance(x, y, a, b);
            // Squared distances avoid square roots; with <=, a later segment at equal distance
            // replaces an earlier one.
            if (distance <= bestDistance && !data.isLocked(data.lineOwner(i))) {
                bestDistance = distance;
                picked = data.lineOwner(i);
            }
        }

        double[] control = new double[9];
        double[] curvePoint = new double[3];
        // Curve records are 20 floats with the owner at offset 12; the loop bound ignores a
        // trailing partial record.
        for (int i = 0; i + 19 < data.curves.length; i += 20) {
            int owner = Math.round(data.curves[i + 12]);
            if (data.isLocked(owner)) continue;
            if (!CurveMath.project(data.curves, i, matrix, width, height, control)) continue;
            // CurveMath.project fills control, which the closest-parameter search then uses.
            double parameter = CurveMath.closest(data.curves, i, control, x, y);
            if (!Double.isFinite(parameter)) continue;

            CurveMath.point(data.curves, i, parameter, curvePoint);
            project(
                matrix,
                curvePoint[0],
                curvePoint[1],
                curvePoint[2],
                width,
                height,
                a
            );
            double dx = x - a[0];
            double dy = y - a[1];
            double distance = dx * dx + dy * dy;
            // The closest point must lie within the depth range and beat the best line or curve so
            // far.
            if (!(a[2] >= -1 && a[2] <= 1 && distance <= bestDistance)) continue;
            bestDistance = distance;
            picked = owner;
        }

        double bestDepth = Double.POSITIVE_INFINITY;
        float[] worldCorner = new float[3];
        int textsScanned = 0;
        // At most 1000 on-screen texts are fully tested; texts culled before the screen check do
        // not count toward the cap.
        for (int i = 0; i < data.texts.length && textsScanned < 1000; i++) {
            // Text records are 14 floats: origin at 0, right vector at 3, up vector at 6,
            // alignment at 12 and owner at 13.
            int j = i * 14;
            if (data.isLocked(Math.round(data.textData[j + 13]))) continue;
            if (!project(matrix, data.textData, j, width, height, a)) continue;
            if (a[2] < -1 || a[2] > 1) continue;

            for (int axis = 0; axis < 3; axis++) {
                worldCorner[axis] = data.textData[j + axis] + data.textData[j + 3 + axis];
            }
            project(matrix, worldCorner, 0, width, height, b);
            for (int axis = 0; axis < 3; axis++) {
                worldCorner[axis] = data.textData[j + axis] + data.textData[j + 6 + axis];
            }
            project(matrix, worldCorner, 0, width, height, c);

            double upPixels = Math.hypot(c[0] - a[0], c[1] - a[1]);
            double rightPixels = Math.hypot(b[0] - a[0], b[1] - a[1]);
            // Texts under 3 or over 3000 pixels tall, or with no visible width, cannot be picked.
            if (upPixels < 3 || upPixels > 3000 || rightPixels < 1e-9) continue;

            double ux = b[0] - a[0];
            double uy = b[1] - a[1];
            double vx = c[0] - a[0];
            double vy = c[1] - a[1];
            double determinant = ux * vy - uy * vx;
            if (Math.abs(determinant) < 1e-9) continue;

            double px = x - a[0];
            double py = y - a[1];
            // Solves (px, py) = u·(ux, uy) + v·(vx, vy) by Cramer's rule, giving the point in text
            // units. Example: ux = 10, uy = 0, vx = 0, vy = -10 and point (5, -5) give determinant
            // -100, u = -50 / -100 = 0.5 and v = -50 / -100 = 0.5.
            double u = (px * vy - py * vx) / determinant;
            double v = (py * ux - px * uy) / determinant;
            float[] box = data.textBounds[i];
            // Without stored bounds, the box is estimated from the longest row at 0.7 units per
            // character, with rows spaced 1.6666666 times the layout value at offset 1.
            if (box == null) {
                int columns = 1;
                for (String row : data.textRows[i]) columns = Math.max(columns, row.length());
                float textWidth = columns * 0.7f;
                float blockHeight = (data.textRows[i].length - 1) * 1.6666666f * data.textLayout[i * 6 + 1] + 0.25f;
                int align = Math.round(data.textData[j + 12]);
                float[] origin = CadText.offsets(align, textWidth, -1f, blockHeight);
                float scaleX = 1f;
                float scaleY = 1f;
                float fit = data.textLayout[i * 6 + 2];
                // With bit 0x100 clear and a positive fit width, horizontal modes 3 and 5 stretch
                // the width to the fit, and mode 3 also scales the height by the same factor.
                if ((align & 0x100) == 0 && fit > 0) {
                    int horizontal = align & 15;
                    if (horizontal == 3 || horizontal == 5) {
                        scaleX = fit / textWidth;
                        if (horizontal == 3) scaleY = scaleX;
                    }
                }
                box = new float[] {
                    origin[0],
                    -(origin[1] + blockHeight * scaleY),
                    origin[0] + textWidth * scaleX,
                    -(origin[1] + -1f * scaleY)
                };
            }

            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            // Mapping the box corners to pixels gives a screen rectangle; texts wholly off screen
            // are skipped before they are counted.
            for (float cornerU : new float[] {box[0], box[2]}) {
                for (float cornerV : new float[] {box[1], box[3]}) {
                    double screenX = a[0] + ux * cornerU + vx * cornerV;
                    double screenY = a[1] + uy * cornerU + vy * cornerV;
                    minX = Math.min(minX, screenX);
                    maxX = Math.max(maxX, screenX);
                    minY = Math.min(minY, screenY);
                    maxY = Math.max(maxY, screenY);
                }
            }
            if (maxX < 0 || maxY < 0 || minX > width || minY > height) continue;
            textsScanned++;

            // Converts the pixel tolerance to text units: |determinant| / |v| is the pixel
            // distance per unit of u measured across the v axis, and likewise for v.
            double padU = tolerance * Math.hypot(vx, vy) / Math.abs(determinant);
            double padV = tolerance * Math.hypot(ux, uy) / Math.abs(determinant);
            if (!(u >= box[0] - padU && u <= box[2] + padU
                && v >= box[1] - padV && v <= box[3] + padV)) continue;

            // The first text containing the point wins immediately, ahead of any line or curve
            // already picked.
            return Math.round(data.textData[j + 13]);
        }

        // A line or curve hit takes precedence over fills.
        if (picked >= 0) return picked;

        // Fill records are 21 floats: three vertices of 7 floats with positions at 0, 7 and 14,
        // and the owner at 6; surfaceTriangles is indexed per triangle.
        for (int i = 0; i < data.fills.length; i += 21) {
            boolean surface = data.surfaceTriangles.get(i / 21);
            if (surface && !VisualStyle.surfaces(style)) continue;
            if (data.isLocked(Math.round(data.fills[i + 6]))) continue;
            if (!project(matrix, data.fills, i, width, height, a)) continue;
            if (!project(matrix, data.fills, i + 7, width, height, b)) continue;
            if (!project(matrix, data.fills, i + 14, width, height, c)) continue;
            if ((a[2] < -1 && b[2] < -1 && c[2] < -1)
                || (a[2] > 1 && b[2] > 1 && c[2] > 1)) continue;

            // Twice the signed area of a, b, c; a value near zero means the triangle is edge-on on
            // screen.
            double determinant = cross(c[0], c[1], a, b);
            if (Math.abs(determinant) < 1e-9) continue;

            double first = cross(x, y, a, b);
            double second = cross(x, y, b, c);
            double third = cross(x, y, c, a);
            // Accepting all three signs alike covers both windings, and zeros count points on an
            // edge as inside.
            boolean inside = (first >= 0 && second >= 0 && third >= 0)
                || (first <= 0 && second <= 0 && third <= 0);
            if (!inside) continue;

            // Barycentric depth: second weights a, third weights b and first weights c, each
            // divided by the full area.
            double depth = (
                second * a[2]
                    + third * b[2]
                    + first * c[2]
            ) / determinant;
            // Surface triangles replace the pick only when nearer than bestDepth; other fills
            // always replace it and also reset bestDepth, so the last containing fill wins unless
            // a later, nearer surface covers it.
            if (surface && !(depth < bestDepth)) continue;
            picked = Math.round(data.fills[i + 6]);
            bestDepth = depth;
        }
        return picked;
    }
}
