/*
 * Renders a set of named line icons as an Android Drawable. The constructors fix a kind string and
 * a base color. Each draw call maps the 32x32 grid onto the current bounds, resets the shared
 * Paint's color, stroke width, style, cap and join, and then picks shapes by kind. Polylines go
 * through the line helper and everything else uses Canvas primitives. Some kinds switch the paint
 * to ViewerMenus.ACCENT, a fill style or a dash effect partway through, which is why the base
 * settings are reapplied at the start of every draw.
 */
package bg.zaldalix.viewer;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/** Small vector icons drawn on a 32x32 grid. */
final class UiIcon extends Drawable {
    /**
     * Selects the shape in draw by exact string match; a kind that matches no case gets three
     * vertical dots, and a null kind makes the String switch throw NullPointerException.
     */
    final String kind;
    /**
     * Base color applied at the start of each draw; several kinds later switch the paint to
     * ViewerMenus.ACCENT or to fixed colors of their own.
     */
    final int color;
    /**
     * One Paint shared by every shape and every draw call, so any case that sets a path effect
     * must clear it again, or it would bleed into the next shape.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Falls back to a fixed default stroke color when the caller gives none.
     */
    UiIcon(String kind) { this(kind, 0xFF666B6D); }

    UiIcon(String kind, int color) {
        this.kind = kind;
        this.color = color;
    }

    /**
     * Strokes an open polyline through x,y pairs given in grid units. The array needs an even
     * length of at least 2: an odd count makes p[i + 1] run past the end and throw. Callers close
     * a shape by repeating the first point last, for example the top rhombus ending back at
     * (3,10).
     */
    void line(Canvas canvas, float... p) {
        Path path = new Path();
        path.moveTo(p[0], p[1]);
        for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
        canvas.drawPath(path, paint);
    }

    @Override public void draw(Canvas canvas) {
        // The save here is paired with the restore at the end, so the translate, the scale and any
        // mirroring or rotation done by a case never leak into the caller's canvas.
        canvas.save();
        Rect b = getBounds();
        canvas.translate(b.left, b.top);
        // Maps grid units to pixels per axis, so 64x48 bounds give scales of 2 and 1.5. Stroke
        // widths and radii scale too, and non-square bounds therefore stretch the strokes
        // unevenly.
        canvas.scale(b.width() / 32f, b.height() / 32f);
        paint.setColor(color);
        paint.setStrokeWidth(1.35f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        switch (kind) {
            case "new":
            case "layers":
            case "current":
                // Stack of three layers: a closed rhombus on top with two open chevrons below it
                // at y 16 and 22.
                line(canvas, 3, 10, 16, 3, 29, 10, 16, 17, 3, 10);
                line(canvas, 3, 16, 16, 23, 29, 16);
                line(canvas, 3, 22, 16, 29, 29, 22);
                if (!kind.equals("layers")) {
                    paint.setColor(ViewerMenus.ACCENT);
                    // For "new" and "current", the top rhombus is stroked a second time in the
                    // accent color over the base-colored one.
                    line(canvas, 3, 10, 16, 3, 29, 10, 16, 17, 3, 10);
                    if (kind.equals("new")) {
                        // Plus sign centered at (23,26); its vertical bar reaches y 31, near the
                        // bottom edge of the grid.
                        line(canvas, 23, 21, 23, 31);
                        line(canvas, 18, 26, 28, 26);
                    } else {
                        canvas.drawCircle(16, 3, 2, paint);
                    }
                }
                break;
            case "lock":
            case "unlock":
                // Lock body spans y 13 to 30; both shackle variants start at its top edge, y 13.
                canvas.drawRoundRect(6, 13, 26, 30, 1, 1, paint);
                if (kind.equals("unlock")) {
                    // The open shackle rises from the left at x 11 and curves over to end at
                    // (25,9), leaving a gap above the body on the right side.
                    Path shackle = new Path();
                    shackle.moveTo(11, 13); shackle.lineTo(11, 8);
                    shackle.cubicTo(11, 0, 25, 0, 25, 9);
                    canvas.drawPath(shackle, paint);
                } else {
                    // Start 180 with sweep 180 draws the upper half of the oval 10..22 by 2..24,
                    // so both ends land at y 13 on the body.
                    canvas.drawArc(10, 2, 22, 24, 180, 180, false, paint);
                }
                // Keyhole: a small ring with a short stem below it.
                canvas.drawCircle(16, 21, 1.5f, paint);
                line(canvas, 16, 22, 16, 25);
                break;
            case "saveas":
            case "save":
                line(canvas, 4, 3, 24, 3, 29, 8, 29, 29, 4, 29, 4, 3);
                // The upper rectangle is the shutter and the lower one the label area, both inside
                // the outline drawn above.
                canvas.drawRect(9, 3, 23, 12, paint);
                canvas.drawRect(9, 19, 24, 29, paint);
                if (kind.equals("saveas")) {
                    paint.setColor(ViewerMenus.ACCENT);
                    line(canvas, 20, 16, 20, 27);
                    line(canvas, 15, 21, 25, 21);
                }
                break;
            case "print":
                canvas.drawRect(8, 2, 24, 11, paint);
                line(canvas, 7, 24, 3, 24, 3, 11, 29, 11, 29, 24, 25, 24);
                canvas.drawRect(8, 19, 24, 30, paint);
                canvas.drawCircle(25, 15, 1, paint);
                break;
            case "info":
                canvas.drawCircle(16, 16, 13, paint);
                canvas.drawCircle(16, 8, 1, paint);
                line(canvas, 16, 14, 16, 25);
                break;
            case "share":
                // Three node rings with two spokes from the left ring to the upper and lower rings
                // on the right.
                canvas.drawCircle(25, 5, 4, paint);
                canvas.drawCircle(7, 16, 4, paint);
                canvas.drawCircle(25, 27, 4, paint);
                line(canvas, 10, 14, 21, 7);
                line(canvas, 10, 18, 21, 25);
                break;
            case "undo":
            case "redo":
                // Mirrors horizontally (x becomes 32 - x) so redo reuses the undo arrow. The outer
                // restore undoes this transform.
                if (kind.equals("redo")) { canvas.translate(32, 0); canvas.scale(-1, 1); }
                line(canvas, 13, 4, 4, 12, 13, 20);
                Path arc = new Path();
                // The curve starts at the arrowhead tip (4,12) and sweeps right and down to
                // (27,27).
                arc.moveTo(4, 12); arc.cubicTo(22, 8, 28, 16, 27, 27);
                canvas.drawPath(arc, paint);
                break;
            case "text":
                line(canvas, 4, 5, 28, 5); line(canvas, 16, 5, 16, 28); line(canvas, 11, 28, 21, 28);
                break;
            case "mtext":
                canvas.drawRect(3, 3, 29, 29, paint);
                line(canvas, 8, 9, 24, 9); line(canvas, 8, 16, 24, 16); line(canvas, 8, 23, 19, 23);
                break;
            case "type":
                // Rules at y 6, 12, 18 and 24; rows where y % 12 == 0 (12 and 24) get long 8-unit
                // dashes, and the others get 3-unit dashes.
                for (int y = 6; y < 30; y += 6) {
                    paint.setPathEffect(new DashPathEffect(new float[] { y % 12 == 0 ? 8 : 3, 3 }, 0));
                    line(canvas, 3, y, 29, y);
                } paint.setPathEffect(null);
                break;
            case "polyline":
                line(canvas, 4, 25, 11, 6, 21, 24, 29, 9);
                // Vertex list matching the polyline above, each marked with a 4x4 square centered
                // on it.
                float[][] nodes = { { 4, 25 }, { 11, 6 }, { 21, 24 }, { 29, 9 } };
                for (float[] node : nodes) canvas.drawRect(node[0] - 2, node[1] - 2, node[0] + 2, node[1] + 2, paint);
                break;
            case "rectangle":
                canvas.drawRect(4, 7, 28, 25, paint);
                // Two small grip squares sit on opposite corners of the rectangle, (4,7) and
                // (28,25).
                canvas.drawRect(2, 5, 6, 9, paint);
                canvas.drawRect(26, 23, 30, 27, paint);
                break;
            case "line":
                line(canvas, 5, 27, 27, 5);
                canvas.drawRect(3, 25, 7, 29, paint);
                canvas.drawRect(25, 3, 29, 7, paint);
                break;
            case "circle":
                canvas.drawCircle(16, 16, 12, paint);
                line(canvas, 13, 16, 19, 16); line(canvas, 16, 13, 16, 19);
                break;
            case "arc":
                canvas.drawArc(3, 4, 29, 30, 195, 150, false, paint);
                canvas.drawCircle(4, 14, 2, paint); canvas.drawCircle(28, 14, 2, paint);
                break;
            case "area":
                line(canvas, 4, 23, 10, 5, 28, 10, 24, 27, 4, 23);
                line(canvas, 9, 21, 24, 12);
                break;
            case "properties":
                canvas.drawRect(7, 2, 25, 30, paint);
                paint.setColor(ViewerMenus.ACCENT);
                canvas.drawRect(10, 5, 22, 13, paint);
                paint.setColor(color);
                line(canvas, 10, 19, 22, 19); line(canvas, 10, 25, 22, 25);
                line(canvas, 14, 17, 14, 21); line(canvas, 19, 23, 19, 27);
                break;
            case "measure":
                // Nested save and rotate by -35 degrees about the grid center tilts the ruler. The
                // inner restore drops only the rotation and keeps the outer scale.
                canvas.save(); canvas.rotate(-35, 16, 16);
                canvas.drawRect(2, 10, 30, 22, paint);
                // Ticks at x 6, 10, 14 and so on up to 26. Where i % 8 == 6 (6, 14, 22) they run
                // to y 17, and the others stop at y 14.
                for (int i = 6; i < 30; i += 4) line(canvas, i, 10, i, (i % 8 == 6) ? 17 : 14);
                canvas.restore();
                break;
            case "space":
                canvas.drawRect(3, 5, 29, 27, paint);
                line(canvas, 3, 10, 29, 10); line(canvas, 11, 30, 21, 30);
                paint.setColor(ViewerMenus.ACCENT); line(canvas, 8, 22, 14, 14, 20, 20, 25, 13);
                break;
            case "xref":
                // Page outline with a folded top-right corner, traced in one polyline that ends by
                // drawing the fold edges.
                line(canvas, 19, 3, 5, 3, 5, 29, 28, 29, 28, 12, 19, 3, 19, 12, 28, 12);
                paint.setColor(ViewerMenus.ACCENT); canvas.drawRoundRect(9, 1, 16, 18, 3, 3, paint);
                break;
            case "views":
                canvas.drawRect(3, 3, 29, 29, paint); line(canvas, 3, 8, 29, 8);
                // The eye outline is two quadratic curves between (6,19) and (26,19), bulging up
                // toward y 6 and down toward y 31.
                Path eye = new Path(); eye.moveTo(6, 19); eye.quadTo(16, 6, 26, 19); eye.quadTo(16, 31, 6, 19);
                canvas.drawPath(eye, paint); canvas.drawCircle(16, 19, 4, paint);
                break;
            case "angle":
                line(canvas, 5, 4, 5, 27, 29, 27);
                // The oval 5..22 by 10..44 has its center at (13.5,27). Starting at 270 with a
                // 90-degree sweep draws from its top point (13.5,10) to its right point (22,27),
                // which sits on the baseline.
                canvas.drawArc(5, 10, 22, 44, 270, 90, false, paint);
                break;
            case "dark":
                // Crescent built from three cubic segments: an outer curve, a short lower closing
                // curve, and an inner curve returning to (23,4).
                Path moon = new Path(); moon.moveTo(23, 4); moon.cubicTo(3, -2, -4, 26, 16, 29);
                moon.cubicTo(24, 30, 29, 25, 30, 20);
                moon.cubicTo(18, 25, 11, 10, 23, 4);
                canvas.drawPath(moon, paint);
                break;
            case "light":
                canvas.drawCircle(16, 16, 6, paint);
                // Eight rays at 45-degree steps, each from radius 10 to radius 14. For i = 0 that
                // is (26,16) to (30,16).
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI * i / 4;
                    line(canvas, 16 + (float) Math.cos(a) * 10, 16 + (float) Math.sin(a) * 10,
                            16 + (float) Math.cos(a) * 14, 16 + (float) Math.sin(a) * 14);
                }
                break;
            case "microsoft":
                // Filled squares with fixed colors. The base color and stroke style are ignored
                // here, and the next draw resets the style.
                paint.setStyle(Paint.Style.FILL);
                int[] ms = { 0xFFF25022, 0xFF7FBA00, 0xFF00A4EF, 0xFFFFB900 };
                // i % 2 picks the column and i / 2 the row, giving 12x12 squares in four
                // quadrants. For i = 3, x = y = 14 and the square spans 17..29.
                for (int i = 0; i < 4; i++) { paint.setColor(ms[i]); int x = i % 2 * 14, y = i / 2 * 14; canvas.drawRect(x + 3, y + 3, x + 15, y + 15, paint); }
                break;
            case "settings-sliders":
                line(canvas, 3, 7, 29, 7); line(canvas, 3, 16, 29, 16); line(canvas, 3, 25, 29, 25);
                // Slider knobs at different positions along the three tracks.
                canvas.drawRoundRect(9, 4, 13, 10, 1, 1, paint); canvas.drawRoundRect(20, 13, 24, 19, 1, 1, paint); canvas.drawRoundRect(7, 22, 11, 28, 1, 1, paint);
                break;
            case "account":
                canvas.drawCircle(16, 16, 13, paint); canvas.drawCircle(16, 12, 4.5f, paint);
                // Start 195 with sweep 150 gives the shoulder curve under the head circle, clipped
                // by nothing but the outer ring.
                canvas.drawArc(7, 18, 25, 33, 195, 150, false, paint);
                break;
            case "close":
                line(canvas, 7, 7, 25, 25); line(canvas, 7, 25, 25, 7); break;
            case "check":
                line(canvas, 5, 17, 12, 24, 28, 7); break;
            case "plus":
                line(canvas, 16, 6, 16, 26); line(canvas, 6, 16, 26, 16); break;
            case "settings":
                Path gear = new Path();
                // The gear outline has 32 points at 11.25-degree steps. Points where i % 4 is 0 or
                // 1 sit at radius 13 and points where it is 2 or 3 sit at radius 10, which makes 8
                // flat-topped teeth.
                for (int i = 0; i < 32; i++) {
                    double a = Math.PI * i / 16;
                    float r = i % 4 < 2 ? 13f : 10f;
                    float x = 16 + (float) Math.cos(a) * r, y = 16 + (float) Math.sin(a) * r;
                    if (i == 0) gear.moveTo(x, y); else gear.lineTo(x, y);
                }
                gear.close(); canvas.drawPath(gear, paint); canvas.drawCircle(16, 16, 4.5f, paint);
                break;
            case "select":
                // Dashed selection box, with the dash cleared before the solid pointer is drawn.
                paint.setPathEffect(new DashPathEffect(new float[] { 4, 3 }, 0));
                canvas.drawRect(3, 3, 25, 25, paint);
                paint.setPathEffect(null);
                line(canvas, 17, 17, 20, 30, 23, 24, 29, 21, 17, 17);
                break;
            case "move":
                line(canvas, 16, 3, 16, 29); line(canvas, 3, 16, 29, 16);
                line(canvas, 11, 8, 16, 3, 21, 8); line(canvas, 11, 24, 16, 29, 21, 24);
                line(canvas, 8, 11, 3, 16, 8, 21); line(canvas, 24, 11, 29, 16, 24, 21);
                break;
            case "rotate":
                // The arc leaves a gap near the top right, and the corner polyline forms the
                // arrowhead there; refresh differs only in its angles and arrow position.
                canvas.drawArc(5, 5, 27, 27, 35, 290, false, paint); line(canvas, 27, 3, 27, 12, 18, 12); break;
            case "refresh":
                canvas.drawArc(5, 5, 27, 27, 45, 300, false, paint); line(canvas, 27, 4, 27, 13, 18, 13); break;
            case "copy":
                canvas.drawRect(10, 10, 28, 28, paint); line(canvas, 22, 6, 22, 3, 3, 3, 3, 22, 6, 22); break;
            case "paste":
                canvas.drawRoundRect(6, 6, 27, 29, 2, 2, paint); canvas.drawRoundRect(11, 3, 22, 9, 2, 2, paint);
                line(canvas, 11, 16, 22, 16); line(canvas, 11, 22, 20, 22); break;
            case "pages":
                canvas.drawRect(9, 7, 27, 30, paint); line(canvas, 5, 25, 3, 25, 3, 2, 21, 2, 21, 4);
                line(canvas, 13, 13, 23, 13); line(canvas, 13, 19, 23, 19); break;
            case "delete":
                canvas.drawRect(8, 9, 24, 30, paint); line(canvas, 5, 7, 27, 7); line(canvas, 12, 6, 12, 2, 20, 2, 20, 6);
                line(canvas, 13, 13, 13, 26); line(canvas, 19, 13, 19, 26); break;
            case "rename":
                // Text size 24 is in grid units, so it scales with the bounds. The typeface and
                // text size stay set on the shared paint, but only this case draws text.
                paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(24); paint.setStyle(Paint.Style.FILL);
                // The style goes back to STROKE straight after the letter, so the pencil outline
                // is drawn as lines.
                canvas.drawText("A", 2, 23, paint); paint.setStyle(Paint.Style.STROKE);
                // A closed pencil outline whose tip is at (15,28), beside the letter.
                line(canvas, 15, 28, 18, 21, 28, 11, 31, 14, 21, 24, 15, 28); break;
            case "draw":
                line(canvas, 5, 27, 8, 19, 24, 3, 29, 8, 13, 24, 5, 27);
                line(canvas, 8, 19, 13, 24); line(canvas, 21, 6, 26, 11); break;
            case "file":
                line(canvas, 6, 2, 21, 2, 28, 9, 28, 30, 6, 30, 6, 2); line(canvas, 21, 2, 21, 9, 28, 9);
                line(canvas, 11, 16, 23, 16); line(canvas, 11, 22, 23, 22); break;
            case "search":
                canvas.drawCircle(13, 13, 8, paint); line(canvas, 19, 19, 28, 28); break;
            case "open":
                line(canvas, 3, 10, 3, 27, 27, 27, 30, 13, 12, 13, 9, 8, 3, 8, 3, 10); break;
            case "home":
                line(canvas, 3, 15, 16, 3, 29, 15); line(canvas, 7, 13, 7, 29, 13, 29, 13, 20, 19, 20, 19, 29, 25, 29, 25, 13); break;
            case "back":
                line(canvas, 21, 5, 10, 16, 21, 27); break;
            case "forward":
                line(canvas, 11, 5, 22, 16, 11, 27); break;
            case "up":
                line(canvas, 16, 27, 16, 5); line(canvas, 6, 15, 16, 5, 26, 15); break;
            case "down":
                line(canvas, 16, 5, 16, 27); line(canvas, 6, 17, 16, 27, 26, 17); break;
            case "expand":
                line(canvas, 9, 20, 16, 13, 23, 20); line(canvas, 9, 12, 16, 5, 23, 12); break;
            case "collapse":
                line(canvas, 9, 12, 16, 19, 23, 12); line(canvas, 9, 20, 16, 27, 23, 20); break;
            case "weight":
                // Four rules at y 4, 11, 18 and 25 with widths 1, 2.5, 4 and 5.5. The next draw
                // resets the width.
                for (int i = 0; i < 4; i++) { paint.setStrokeWidth(1f + i * 1.5f); line(canvas, 3, 4 + i * 7, 29, 4 + i * 7); } break;
            case "language":
                line(canvas, 3, 7, 21, 7); line(canvas, 12, 2, 12, 7);
                Path curve = new Path(); curve.moveTo(19, 7); curve.cubicTo(17, 17, 9, 21, 3, 23); canvas.drawPath(curve, paint);
                line(canvas, 7, 11, 18, 22); line(canvas, 18, 29, 24, 14, 30, 29); line(canvas, 20, 24, 28, 24);
                break;
            case "device":
                canvas.drawRoundRect(8, 2, 24, 30, 3, 3, paint); line(canvas, 13, 5, 19, 5); line(canvas, 14, 27, 18, 27); break;
            case "snaps":
                // U-shape: two uprights joined by the lower half of an oval (start 0, sweep 180),
                // with accent squares capping both upright ends.
                line(canvas, 5, 4, 5, 18); canvas.drawArc(5, 8, 27, 30, 0, 180, false, paint); line(canvas, 27, 18, 27, 4);
                paint.setColor(ViewerMenus.ACCENT); canvas.drawRect(3, 3, 8, 10, paint); canvas.drawRect(24, 3, 29, 10, paint);
                break;
            case "pan":
                // Hand outline traced in one closed polyline that ends back at its start (8,19).
                line(canvas, 8, 19, 8, 10, 11, 8, 14, 10, 14, 3, 17, 2, 19, 4, 19, 13, 22, 8, 25, 9, 25, 18, 28, 14, 30, 16, 29, 24, 24, 30, 12, 30, 3, 21, 4, 18, 8, 19);
                break;
            case "fit":
                canvas.drawRect(4, 4, 28, 28, paint); line(canvas, 7, 25, 14, 18); line(canvas, 7, 20, 7, 25, 12, 25);
                line(canvas, 18, 14, 25, 7, 25, 12); line(canvas, 20, 7, 25, 7);
                break;
            case "color":
                // Draws a fixed grey circle and ignores the color field.
                paint.setColor(0xFFD0D5D7); canvas.drawCircle(16, 16, 12, paint); break;
            case "blocks":
                canvas.drawRect(4, 4, 22, 22, paint); canvas.drawCircle(23, 23, 7, paint);
                // Small filled square at the rectangle's lower-left corner; the style is set back
                // to STROKE afterwards.
                paint.setStyle(Paint.Style.FILL); canvas.drawRect(2, 20, 6, 24, paint); paint.setStyle(Paint.Style.STROKE);
                break;
            case "off":
            case "bulb":
                canvas.drawCircle(16, 11, 8, paint); line(canvas, 10, 17, 12, 24, 20, 24, 22, 17);
                line(canvas, 12, 27, 20, 27); line(canvas, 13, 30, 19, 30);
                // "off" reuses the bulb and adds a full diagonal slash.
                if (kind.equals("off")) line(canvas, 3, 29, 29, 3);
                break;
            case "cut":
                canvas.drawCircle(8, 23, 4, paint); canvas.drawCircle(24, 23, 4, paint); line(canvas, 10, 20, 25, 4); line(canvas, 22, 20, 7, 4); break;
            default:
                paint.setStyle(Paint.Style.FILL);
                // Fallback for unmatched kinds: filled dots at y 7, 16 and 25.
                for (int i = 7; i <= 25; i += 9) canvas.drawCircle(16, i, 1.7f, paint);
                break;
        }
        canvas.restore();
    }

    /**
     * Reports the grid size as the natural size, so at intrinsic bounds the scale factors in draw
     * are 1.
     */
    @Override public int getIntrinsicWidth() { return 32; }
    @Override public int getIntrinsicHeight() { return 32; }
    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    /**
     * Shapes leave most of the bounds unpainted, so the result is reported as translucent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
