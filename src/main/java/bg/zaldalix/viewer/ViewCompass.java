/*
 * Draws an orientation overlay in the top-right corner: a ring with N, E, S and W letters turned
 * by the view's twist, plus a small cube whose faces toward the viewer are shaded and labelled.
 * draw reduces a 4x4 matrix to a 3x3 rotation, projects the eight cube corners and paints the
 * facing sides back to front. It can also draw an annotation-scale pill at the top left, sized by
 * drawScale and shortened with fit. One Paint and one Path are reused by every call, so each step
 * sets the paint attributes it relies on.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Comparator;

final class ViewCompass {
    // Vertex indices of the six cube faces, in the order of NAMES and NORMALS.
    private static final int[][] FACES = {
        {1, 3, 7, 5}, {0, 4, 6, 2}, {2, 6, 7, 3}, {0, 1, 5, 4}, {4, 5, 7, 6}, {0, 2, 3, 1}
    };
    private static final float[][] NORMALS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    private static final String[] NAMES = {"RIGHT", "LEFT", "FRONT", "BACK", "TOP", "BOTTOM"};
    private final Context context;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;
    // When set, the annotation scale is not drawn beside the compass.
    boolean externalScale;
    // Vertical offset added below the top edge.
    int topInset;

    ViewCompass(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Builds a row-major 3x3 rotation: elements 0, 4, 8 and 1, 5, 9 are each scaled to unit length
     * as the first two rows, and the third row is their cross product. If either length is near
     * zero, the identity is returned. Example: the identity input gives rows (1,0,0) and (0,1,0),
     * and the cross product gives (0,0,1).
     */
    static float[] rotation(float[] m) {
        float sx0 = (float) Math.sqrt(m[0] * m[0] + m[4] * m[4] + m[8] * m[8]);
        float sy0 = (float) Math.sqrt(m[1] * m[1] + m[5] * m[5] + m[9] * m[9]);
        if (sx0 < 1e-12 || sy0 < 1e-12) return new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        float s0x = m[0] / sx0;
        float s0y = m[4] / sx0;
        float s0z = m[8] / sx0;
        return new float[]{
            s0x,
            s0y,
            s0z,
            m[1] / sy0,
            m[5] / sy0,
            m[9] / sy0,
            s0y * (m[9] / sy0) - s0z * (m[5] / sy0),
            s0z * (m[1] / sy0) - s0x * (m[9] / sy0),
            s0x * (m[5] / sy0) - s0y * (m[1] / sy0)
        };
    }

    /**
     * Draws a rounded pill holding a small title and a bold value, ending no further right than
     * limit. Each text is measured with the typeface and size it is drawn with, because
     * measureText depends on them.
     */
    private void drawScale(Canvas canvas, DrawingData data, float limit) {
        float x = 12f * density, y = 7f * density + topInset;
        String title = I18n.t(context, "Annotation scale");
        String value = data.annotationScale.isEmpty() ? "—" : data.annotationScale;
        AppTheme.Palette palette = AppTheme.current(context);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(11f * density);
        float titleWidth = paint.measureText(title);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(14f * density);
        float valueWidth = paint.measureText(value);
        float width = Math.min(limit - x, titleWidth + valueWidth + 32f * density);
        // Narrower than 76dp leaves no room for a readable pill, so nothing is drawn.
        if (width < 76f * density) return;
        paint.setStyle(Paint.Style.FILL);
        // Keeps the palette surface RGB and replaces its alpha with 0xa3, giving a translucent
        // backdrop.
        paint.setColor(0xa3000000 | (palette.surface & 0xffffff));
        canvas.drawRoundRect(x, y, x + width, y + 36f * density, 17f * density, 17f * density, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(palette.muted);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(11f * density);
        // The title gets the width left after the full value and 30dp of padding. The value then
        // gets what remains after the title's actual drawn width, so a shortened title frees room
        // for the value.
        String fittedTitle = fit(title, Math.max(0f, width - valueWidth - 30f * density));
        canvas.drawText(fittedTitle, x + 10f * density, y + 23f * density, paint);
        float titleDrawWidth = paint.measureText(fittedTitle);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(14f * density);
        paint.setColor(palette.ink);
        canvas.drawText(fit(value, width - titleDrawWidth - 30f * density), x + titleDrawWidth + 20f * density, y + 23f * density, paint);
    }

    /**
     * Returns value unchanged if it fits. Otherwise it drops one character at a time until the
     * prefix plus an ellipsis fits; if no prefix fits, only the ellipsis is returned. Measurement
     * uses the paint's current text settings.
     */
    private String fit(String value, float width) {
        if (paint.measureText(value) <= width) return value;
        int length = value.length();
        while (length > 0 && paint.measureText(value.substring(0, length) + "…") > width) length--;
        return value.substring(0, length) + "…";
    }

    void draw(Canvas canvas, int width, DrawingData data, float[] matrix) {
        float radius = 29f * density;
        // The compass sits 48dp in from the right edge, and drawScale's limit of width minus 98dp
        // keeps the pill clear of it.
        float cx = width - 48f * density, cy = 42f * density + topInset;
        float[] rotation = rotation(matrix);
        // The paint field keeps its settings between calls, so attributes that would distort
        // strokes and letters are reset here.
        paint.setPathEffect(null);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setTextScaleX(1f);
        paint.setTextSkewX(0f);
        paint.setLetterSpacing(0f);
        paint.setUnderlineText(false);
        paint.setStrikeThruText(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setColor(AppTheme.current(context).muted);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(12f * density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xffc2c7cd);
        String[] letters = {"N", "E", "S", "W"};
        // Angle of the first rotation row in the screen plane, which turns the letters. With twist
        // 0, N lands at -π/2, straight above the centre, and E lands at 0, to its right. The
        // letters sit on a 34dp radius, outside the 29dp ring.
        double twist = Math.atan2(-rotation[1], rotation[0]);
        for (int i = 0; i < 4; i++) {
            double angle = -Math.PI / 2 + i * Math.PI / 2 - twist;
            canvas.drawText(letters[i], cx + (float) Math.cos(angle) * 34f * density,
                cy + (float) Math.sin(angle) * 34f * density + 4f * density, paint);
        }
        float[][] projected = new float[8][3];
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of the corner index pick -1 or +1 for x, y and z. For example,
            // corner 5 (binary 101) is (1, -1, 1), matching the FACES table.
            float x = (i & 1) == 0 ? -1 : 1;
            float y = (i & 2) == 0 ? -1 : 1;
            float z = (i & 4) == 0 ? -1 : 1;
            float size = 14f * density;
            projected[i] = new float[]{
                cx + (rotation[0] * x + rotation[1] * y + rotation[2] * z) * size,
                cy - (rotation[3] * x + rotation[4] * y + rotation[5] * z) * size,
                rotation[6] * x + rotation[7] * y + rotation[8] * z
            };
        }
        ArrayList<Integer> visible = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // A face points toward the viewer when its normal has a positive component along the
            // third rotation row. The 0.001 margin drops faces seen edge-on.
            float d = rotation[6] * NORMALS[i][0] + rotation[7] * NORMALS[i][1] + rotation[8] * NORMALS[i][2];
            if (d > 0.001f) visible.add(i);
        }
        // Ascending order paints the most oblique faces first, so the face most squarely toward
        // the viewer is drawn last, on top.
        visible.sort(Comparator.comparingDouble(i -> rotation[6] * NORMALS[i][0]
            + rotation[7] * NORMALS[i][1] + rotation[8] * NORMALS[i][2]));
        for (int faceIndex : visible) {
            int[] face = FACES[faceIndex];
            path.reset();
            float sx = 0, sy = 0;
            for (int i = 0; i < face.length; i++) {
                float[] point = projected[face[i]];
                if (i == 0) path.moveTo(point[0], point[1]);
                else path.lineTo(point[0], point[1]);
                sx += point[0];
                sy += point[1];
            }
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(faceIndex == 4 ? 0xffa9afb6 : faceIndex < 2 ? 0xff77818c : 0xff919ba5);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xff48525e);
            paint.setStrokeWidth(1.2f * density);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff35404d);
            // The label is centred on the average of the four projected corners. A lone visible
            // face is seen head-on and gets a larger 9dp label.
            paint.setTextSize((visible.size() == 1 ? 9 : 6) * density);
            canvas.drawText(NAMES[faceIndex], sx / 4, sy / 4 + 2f * density, paint);
        }
        if (!externalScale && data != null && "0".equals(data.activeSpace)) {
            drawScale(canvas, data, width - 98f * density);
        }
    }
}
