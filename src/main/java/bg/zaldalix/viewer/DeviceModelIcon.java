/*
 * Draws a small three-dimensional device icon: a rounded slab whose proportions, corners,
 * thickness and screen details come from a DeviceAppearance, seen from a fixed tilted viewpoint.
 * The static draw builds a throwaway instance whose constructor samples the rounded outline once.
 * drawModel then fits the projected slab into the canvas, which sets the scale and offset fields
 * that screen and outline read, so those two must only run after that fitting step. The back face,
 * the shaded side strips and a perspective-mapped front face are painted in that order, farthest
 * first.
 */
package bg.zaldalix.viewer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Surface;

import java.util.Arrays;

final class DeviceModelIcon {
    /**
     * Outline samples in model units: four corners times nine samples per quarter circle. On a
     * y-down canvas they run clockwise, starting where the top edge meets the top-right corner.
     */
    private final float[][] perimeter = new float[36][2];
    private final float width;
    /**
     * Height is fixed at 2, so the slab spans y from -1 to 1 and x from -width/2 to width/2,
     * centred on the origin; the crease lines later rely on this centring.
     */
    private final float height = 2f;
    private final float depth;
    private final float radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float scale;
    private float ox;
    private float oy;

    private DeviceModelIcon(DeviceAppearance appearance) {
        width = appearance.aspect * height;
        float minor = Math.min(width, height);
        // Thickness is a share of the shorter side, and a closed FOLD is 1.8 times thicker. For
        // example, aspect 0.5 gives width 1 and depths of 0.11 for most kinds, 0.198 for a closed
        // fold and 0.055 for a tablet.
        float thicknessRatio = appearance.kind == DeviceAppearance.Kind.TABLET ? 0.055f : 0.11f;
        float folded = appearance.kind == DeviceAppearance.Kind.FOLD && !appearance.expanded ? 1.8f : 1f;
        depth = minor * thicknessRatio * folded;
        radius = minor * appearance.cornerFraction;

        float[][] corners = {
                {width / 2f - radius, -1f + radius},
                {width / 2f - radius, 1f - radius},
                {-width / 2f + radius, 1f - radius},
                {-width / 2f + radius, -1f + radius}
        };
        // Each corner's arc starts 90 degrees after the previous one, so corner 0 sweeps -90 to 0
        // degrees and corner * 9 + segment fills all 36 slots. Straight edges are implied between
        // one corner's last sample and the next corner's first; with radius 0, a corner's nine
        // samples coincide.
        for (int corner = 0; corner < 4; corner++) {
            for (int segment = 0; segment <= 8; segment++) {
                double angle = Math.toRadians(-90 + corner * 90 + 90.0 * segment / 8);
                int index = corner * 9 + segment;
                perimeter[index][0] = corners[corner][0] + radius * (float) Math.cos(angle);
                perimeter[index][1] = corners[corner][1] + radius * (float) Math.sin(angle);
            }
        }
    }

    // Fixed view rotation: 25 degrees in the x/z plane, 12 degrees in the y/z plane, then 8 degrees in the x/y plane.
    private float[] rotated(float x, float y, float z) {
        float x1 = x * 0.9063078f - z * 0.4226183f;
        float z1 = x * 0.4226183f + z * 0.9063078f;
        float y1 = y * 0.9781476f + 0.2079117f * z1;
        return new float[]{x1 * 0.9902681f + 0.1391731f * y1, x1 * -0.1391731f + y1 * 0.9902681f,
                y * -0.2079117f + z1 * 0.9781476f};
    }

    /**
     * Perspective with the eye at z = 6: a point rotated to z = 1 is magnified by 6 / 5 = 1.2 and
     * one at z = -1 by 6 / 7, so nearer parts look larger.
     */
    private float[] project(float x, float y, float z) {
        float[] r = rotated(x, y, z);
        float perspective = 6f / (6f - r[2]);
        return new float[]{r[0] * perspective, r[1] * perspective, r[2]};
    }

    private float[] screen(float x, float y, float z) {
        float[] p = project(x, y, z);
        return new float[]{ox + p[0] * scale, oy + p[1] * scale};
    }

    private Path outline(float z) {
        Path path = new Path();
        for (int point = 0; point < perimeter.length; point++) {
            float[] p = screen(perimeter[point][0], perimeter[point][1], z);
            if (point == 0) {
                path.moveTo(p[0], p[1]);
            } else {
                path.lineTo(p[0], p[1]);
            }
        }
        path.close();
        return path;
    }

    static void draw(Canvas canvas, DeviceAppearance appearance) {
        new DeviceModelIcon(appearance).drawModel(canvas, appearance);
    }

    private void drawModel(Canvas canvas, DeviceAppearance appearance) {
        float minx = Float.POSITIVE_INFINITY, maxx = Float.NEGATIVE_INFINITY;
        float miny = Float.POSITIVE_INFINITY, maxy = Float.NEGATIVE_INFINITY;
        for (float[] point : perimeter) {
            for (float z : new float[]{-depth / 2f, depth / 2f}) {
                float[] p = project(point[0], point[1], z);
                minx = Math.min(minx, p[0]);
                maxx = Math.max(maxx, p[0]);
                miny = Math.min(miny, p[1]);
                maxy = Math.max(maxy, p[1]);
            }
        }
        // Fits the projected bounding box of both faces into 39 by 40 canvas units and centres it
        // at (24, 23); extents of 1.3 by 2.2 give a scale of min(30, 18.2) = 18.2.
        scale = Math.min(39f / (maxx - minx), 40f / (maxy - miny));
        ox = 24f - (minx + maxx) * scale / 2f;
        oy = 23f - (miny + maxy) * scale / 2f;

        paint.setColor(0x35000000);
        canvas.drawOval(10, 40, 40, 46, paint);

        paint.setColor(0xff45505f);
        canvas.drawPath(outline(-depth / 2f), paint);

        Integer[] order = new Integer[perimeter.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Painter's order: edges are sorted by the rotated depth of their start point, ascending.
        // Given the perspective in project, this means farthest first, so nearer side strips cover
        // farther ones.
        Arrays.sort(order, (first, second) -> Float.compare(
                rotated(perimeter[first][0], perimeter[first][1], 0f)[2],
                rotated(perimeter[second][0], perimeter[second][1], 0f)[2]));
        for (int ordered : order) {
            int next = (ordered + 1) % perimeter.length;
            float[] a = perimeter[ordered];
            float[] b = perimeter[next];
            float[] a0 = screen(a[0], a[1], depth / 2f);
            float[] b0 = screen(b[0], b[1], depth / 2f);
            float[] b1 = screen(b[0], b[1], -depth / 2f);
            float[] a1 = screen(a[0], a[1], -depth / 2f);
            Path side = new Path();
            side.moveTo(a0[0], a0[1]);
            side.lineTo(b0[0], b0[1]);
            side.lineTo(b1[0], b1[1]);
            side.lineTo(a1[0], a1[1]);
            side.close();
            // The outward normal of an edge in the front plane is (edgeY, -edgeX) normalized,
            // because the perimeter runs clockwise on a y-down canvas. The 0.0001 floor avoids
            // dividing by zero for coincident samples.
            float edgeX = b[0] - a[0], edgeY = b[1] - a[1];
            float edgeLength = (float) Math.hypot(edgeX, edgeY);
            float[] normal = rotated(edgeY / Math.max(0.0001f, edgeLength), -edgeX / Math.max(0.0001f, edgeLength), 0f);
            // Brightness is 135 plus 95 times the dot product of the rotated normal with (0.6,
            // -0.6, 0.5), clamped to 60..235. The top edge's normal (0, -1, 0) rotates to about
            // (-0.136, -0.969, 0.208), giving 0.603 and a level of 192; green and blue are raised
            // slightly.
            int lit = Math.max(60, Math.min(235, Math.round(135 + 95 * (0.6f * normal[0] - 0.6f * normal[1] + 0.5f * normal[2]))));
            paint.setColor(Color.rgb(lit, Math.min(255, lit + 7), Math.min(255, lit + 17)));
            canvas.drawPath(side, paint);
        }

        // The front-face corners in model units are listed in the same order as mapped, so
        // setPolyToPoly yields a perspective matrix taking flat model coordinates onto the
        // projected front face. Everything up to the final restore, including stroke widths, is in
        // model units.
        float[] front = {-width / 2f, -1f, width / 2f, -1f, width / 2f, 1f, -width / 2f, 1f};
        float[] mapped = new float[8];
        for (int point = 0; point < 4; point++) {
            float[] p = screen(front[point * 2], front[point * 2 + 1], depth / 2f);
            mapped[point * 2] = p[0];
            mapped[point * 2 + 1] = p[1];
        }
        Matrix matrix = new Matrix();
        // If no matrix fits the four points, the front face is left out; the canvas has not been
        // saved yet, so no restore is owed.
        if (!matrix.setPolyToPoly(front, 0, mapped, 0, 4)) {
            return;
        }
        canvas.save();
        canvas.concat(matrix);

        paint.setShader(new LinearGradient(-width / 2f, -1f, width / 2f, 1f,
                new int[]{0xffd1d8e2, 0xff384351, 0xff758698}, null, Shader.TileMode.CLAMP));
        RectF body = new RectF(-width / 2f, -1f, width / 2f, 1f);
        canvas.drawRoundRect(body, radius, radius, paint);
        paint.setShader(null);

        float bezel = Math.min(width, height) * 0.055f;
        RectF inner = new RectF(body);
        inner.inset(bezel, bezel);
        float innerRadius = Math.max(0.015f, radius - bezel);
        // A closed FLIP shows only its outer screen: the glass is cut to the top 56 percent of the
        // inner area, the cutout is skipped and two ringed dots are drawn near the bottom-left
        // instead.
        boolean outerScreen = appearance.kind == DeviceAppearance.Kind.FLIP && !appearance.expanded;
        paint.setColor(0xff202733);
        canvas.drawRoundRect(inner, innerRadius, innerRadius, paint);

        RectF glass = new RectF(inner);
        if (outerScreen) {
            glass.bottom = inner.top + inner.height() * 0.56f;
        }
        Path glassPath = new Path();
        glassPath.addRoundRect(glass, innerRadius, innerRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(glassPath);
        paint.setShader(new LinearGradient(glass.left, glass.top, glass.right, glass.bottom,
                new int[]{0xff17223c, 0xff28539a, 0xff78b9e3}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(glass, paint);
        paint.setShader(new LinearGradient(glass.left, glass.top, glass.right, glass.bottom,
                0x90ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        Path reflection = new Path();
        reflection.moveTo(glass.left, glass.top);
        reflection.lineTo(glass.right, glass.top);
        reflection.lineTo(glass.left, glass.bottom * 0.4f);
        reflection.close();
        canvas.drawPath(reflection, paint);
        paint.setShader(null);
        canvas.restore();

        // Crease lines pass through the origin, the middle of the body. A FOLD's crease is
        // vertical in rotations 0 and 180 and horizontal in 90 and 270; a FLIP's is the reverse.
        boolean horizontalFold = appearance.rotation == Surface.ROTATION_90
                || appearance.rotation == Surface.ROTATION_270;
        if (appearance.expanded && (appearance.kind == DeviceAppearance.Kind.FOLD
                || appearance.kind == DeviceAppearance.Kind.FLIP)) {
            paint.setColor(0x85050e1e);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.035f);
            boolean verticalCrease = appearance.kind == DeviceAppearance.Kind.FOLD
                    ? !horizontalFold : horizontalFold;
            if (verticalCrease) {
                canvas.drawLine(0f, glass.top, 0f, glass.bottom, paint);
            } else {
                canvas.drawLine(glass.left, 0f, glass.right, 0f, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }

        // cutout holds left, top, right and bottom as fractions of the glass. The hole is at least
        // 0.035 each way, and its centre is clamped inside the glass, 0.02 below the top. For
        // example, {0.45, 0.02, 0.55, 0.05} on a 0.89 by 1.89 glass gives a hole 0.089 by 0.057.
        if (appearance.cutout != null && !outerScreen) {
            float holeWidth = Math.max(0.035f, (appearance.cutout[2] - appearance.cutout[0]) * glass.width());
            float holeHeight = Math.max(0.035f, (appearance.cutout[3] - appearance.cutout[1]) * glass.height());
            float centerX = glass.left + (appearance.cutout[0] + appearance.cutout[2]) / 2f * glass.width();
            float centerY = glass.top + (appearance.cutout[1] + appearance.cutout[3]) / 2f * glass.height();
            centerX = Math.max(glass.left + holeWidth / 2f, Math.min(glass.right - holeWidth / 2f, centerX));
            centerY = Math.max(glass.top + holeHeight / 2f + 0.02f, Math.min(glass.bottom - holeHeight / 2f, centerY));
            paint.setColor(0xff080d17);
            canvas.drawRoundRect(centerX - holeWidth / 2f, centerY - holeHeight / 2f,
                    centerX + holeWidth / 2f, centerY + holeHeight / 2f,
                    Math.min(holeWidth, holeHeight) / 2f, Math.min(holeWidth, holeHeight) / 2f, paint);
        }

        if (outerScreen) {
            float knob = Math.min(width, height) * 0.055f;
            for (int i = 0; i < 2; i++) {
                float x = inner.left + knob * 2f + i * knob * 2.7f;
                float y = inner.bottom - knob * 2f;
                paint.setColor(0xff080d17);
                canvas.drawCircle(x, y, knob, paint);
                paint.setColor(0xff507292);
                canvas.drawCircle(x, y, knob * 0.4f, paint);
            }
        }

        canvas.restore();
        paint.setShader(null);
    }
}
