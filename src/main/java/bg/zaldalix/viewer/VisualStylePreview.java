/*
 * Draws a small preview of a box with three visible faces and a cone, inside a fixed 100 by 74
 * design area that is scaled and centred in the view. The colours, outlines and extra strokes
 * depend on the style constant. onDraw paints the background and sets up the transform.
 * WIREFRAME_2D then draws flat outlines and returns early; every other style draws the box faces
 * through face and edge, then the cone. All helpers share one Paint, so each one leaves it at fill
 * style and full alpha for the next draw.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

/** Small preview icon of a cube and a cone drawn in the given visual style. */
final class VisualStylePreview extends View {
    /**
     * Passed through VisualStyle.valid in the constructor, and every branch in the drawing code
     * compares against this value.
     */
    final int style;
    /**
     * Shared by every helper and changed on each call, so colour, style, alpha and shader carry
     * over unless they are reset.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    VisualStylePreview(Context context, int style) {
        super(context);
        this.style = VisualStyle.valid(style);
        // The preview is only decoration, so accessibility services skip it.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Builds a closed polygon from flattened x,y pairs, so it needs an even count of at least two;
     * (48,24, 68,13, 89,25, 69,37) gives four corners.
     */
    private Path path(float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        path.close();
        return path;
    }

    /**
     * Fills the polygon, then for some styles strokes its outline with the same points.
     */
    private void face(Canvas canvas, int fill, float... points) {
        Path path = path(points);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawPath(path, paint);
        // Only CONCEPTUAL, SHADED_EDGES, SKETCHY and XRAY outline each filled face. SKETCHY uses an
        // opaque darker edge, and the others a translucent one.
        if (style == VisualStyle.CONCEPTUAL || style == VisualStyle.SHADED_EDGES
                || style == VisualStyle.SKETCHY || style == VisualStyle.XRAY) {
            edge(canvas, style == VisualStyle.SKETCHY ? 0xFF263C43 : 0x9930444B, points);
        }
    }

    /**
     * Strokes the closed polygon, then puts the paint back to FILL at alpha 255 so later fills are
     * not drawn half transparent or as outlines.
     */
    private void edge(Canvas canvas, int color, float... points) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(style == VisualStyle.SKETCHY ? 0.7f : 0.85f);
        canvas.drawPath(path(points), paint);
        // SKETCHY adds a second stroke shifted by (0.7, -0.45) at alpha 125 of 255, about half
        // opacity. This gives a doubled, sketchy edge.
        if (style == VisualStyle.SKETCHY) {
            canvas.save();
            canvas.translate(0.7f, -0.45f);
            paint.setAlpha(125);
            canvas.drawPath(path(points), paint);
            canvas.restore();
        }
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Clears any gradient left on the paint so the background is a flat colour.
        paint.setShader(null);
        paint.setColor(style == VisualStyle.WIREFRAME_2D ? 0xFF141C24
                : style == VisualStyle.REALISTIC ? 0xFF56B1BD : 0xFF69C3C8);
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(0, 0, getWidth(), getHeight(), paint);
        c.save();
        // Fits the design area without distortion: a 200x74 view gives min(2, 1) = 1, and the x
        // offset (200 - 100) / 2 = 50 centres it.
        float scale = Math.min(getWidth() / 100f, getHeight() / 74f);
        c.translate((getWidth() - 100f * scale) / 2f, (getHeight() - 74f * scale) / 2f);
        c.scale(scale, scale);
        // Draws a circle and two rectangles as strokes, then restores the canvas and skips all the
        // shaded geometry.
        if (style == VisualStyle.WIREFRAME_2D) {
            paint.setColor(0xFFD6E3EB);
            paint.setStrokeWidth(0.9f);
            paint.setStyle(Paint.Style.STROKE);
            c.drawCircle(36f, 43f, 17f, paint);
            c.drawRect(48f, 12f, 69f, 54f, paint);
            c.drawRect(24f, 22f, 55f, 64f, paint);
            paint.setStyle(Paint.Style.FILL);
            c.restore();
            return;
        }
        // Corners of the box faces in design units, with shared corners such as (69,37) so the
        // faces meet edge to edge.
        float[] top = {48f, 24f, 68f, 13f, 89f, 25f, 69f, 37f};
        float[] left = {48f, 24f, 69f, 37f, 69f, 64f, 48f, 51f};
        float[] right = {69f, 37f, 89f, 25f, 89f, 52f, 69f, 64f};
        // WIREFRAME and HIDDEN draw outlines only, with no filled faces.
        boolean wireframe = style == VisualStyle.WIREFRAME || style == VisualStyle.HIDDEN;
        if (!wireframe) {
            // These colours serve every style except GRAY and CONCEPTUAL, which pick their own;
            // XRAY and SKETCHY then override them below.
            int topColor = style == VisualStyle.GRAY ? 0xFFB9C0BF
                    : style == VisualStyle.CONCEPTUAL ? 0xFFF17E49 : 0xFFF12617;
            int leftColor = style == VisualStyle.GRAY ? 0xFF8B9696
                    : style == VisualStyle.CONCEPTUAL ? 0xFFA36CBB : 0xFF9D1915;
            int rightColor = style == VisualStyle.GRAY ? 0xFF576969
                    : style == VisualStyle.CONCEPTUAL ? 0xFF6C528B : 0xFF591D19;
            if (style == VisualStyle.XRAY) {
                topColor = 0x555DC8D1;
                leftColor = 0x777A9BBA;
                rightColor = 0x77464A7A;
            }
            if (style == VisualStyle.SKETCHY) {
                topColor = 0xFFBDDBD6;
                leftColor = 0xFFA4C6C6;
                rightColor = 0xFF9FC1BD;
            }
            face(c, topColor, top);
            face(c, leftColor, left);
            face(c, rightColor, right);
        } else {
            int edge = style == VisualStyle.WIREFRAME ? 0xFFD02C24 : 0xFF234047;
            edge(c, edge, top);
            edge(c, edge, left);
            edge(c, edge, right);
            if (style == VisualStyle.WIREFRAME) {
                // WIREFRAME also draws a translucent closed stroke through (48,51), (69,39) and
                // (89,52) inside the box.
                edge(c, 0x99CB3229, 48, 51, 69, 39, 89, 52);
            }
        }
        // The cone body is a triangle with its apex at (25,9) and its base at y 58, and the oval
        // from 7 to 43 by 52 to 64 forms its base.
        Path base = path(25, 9, 7, 58, 43, 58);
        if (!wireframe) {
            paint.setColor(style == VisualStyle.GRAY ? 0xFF687979
                    : style == VisualStyle.CONCEPTUAL ? 0xFF528C99
                    : style == VisualStyle.SKETCHY ? 0xFFA5C8C6
                    : style == VisualStyle.XRAY ? 0x664C85B7 : 0xFF081A9A);
            if (style == VisualStyle.REALISTIC) {
                // A horizontal gradient across the cone's width, clamped outside x 7 to 42.
                paint.setShader(new LinearGradient(7, 0, 42, 0,
                        new int[] {0xFF030F56, 0xFF133DD8, 0xFF020735}, null, Shader.TileMode.CLAMP));
            }
            c.drawPath(base, paint);
            c.drawOval(7, 52, 43, 64, paint);
            // Removes the gradient so later fills use plain colours.
            paint.setShader(null);
        }
        if (wireframe || style == VisualStyle.SHADED_EDGES || style == VisualStyle.SKETCHY
                || style == VisualStyle.XRAY) {
            int line = style == VisualStyle.WIREFRAME ? 0xFF275BBB : 0xFF24494F;
            edge(c, line, 25, 9, 7, 58, 43, 58);
            paint.setColor(line);
            paint.setStyle(Paint.Style.STROKE);
            c.drawOval(7, 52, 43, 64, paint);
            if (style != VisualStyle.HIDDEN) {
                // Six lines from the apex to the base at x = 9, 15, 21, 27, 33 and 39; HIDDEN
                // leaves them out.
                for (int i = 0; i < 6; i++) c.drawLine(25, 9, i * 6 + 9, 60, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }
        if (style == VisualStyle.REALISTIC) {
            paint.setColor(0x55FFFFFF);
            // A translucent white patch over the top face.
            c.drawPath(path(49, 24, 68, 14, 87, 25, 69, 29), paint);
        }
        // Pairs with the save before scaling, so the transform does not leak out of onDraw.
        c.restore();
    }
}
