/*
 * Paints a dashed preview of the drawing session in progress, in screen pixels through the given
 * projection, plus a dot on each placed point. When a cursor is given and no text is awaited, it
 * joins a copy of the placed points as the live last point. The tool then selects a circle, arc,
 * rectangle or polyline shape, and curve turns model-space circles and arcs into screen ellipses.
 */
package bg.zaldalix.viewer;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

final class DrawOverlay {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    void draw(Canvas canvas, DrawSession session, double[] cursor,
            MeasurementDimensions.Projection projection, float density) {
        if (!session.active() || session.points.isEmpty()) return;
        // The copy keeps the session's own point list unchanged when the cursor is appended.
        List<double[]> points = new ArrayList<>(session.points);
        if (cursor != null && !session.waitingText) points.add(cursor);
        paint.setColor(0xff40cfee);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setPathEffect(new DashPathEffect(
                new float[]{6f * density, 3f * density}, 0f));
        Path path = new Path();
        float[] first = projection.point(points.get(0));
        // A null from projection.point means the point cannot be shown; returning at any such
        // check also skips the point dots.
        if (first == null) return;
        path.moveTo(first[0], first[1]);
        try {
            // CIRCLE draws a full circle centred on the first point and passing through the
            // second.
            if (session.tool == DrawSession.CIRCLE && points.size() > 1) {
                double radius = MeasurementSession.distance(
                        points.get(0), points.get(1));
                curve(canvas, projection, points.get(0)[0], points.get(0)[1],
                        points.get(0)[2], radius, 0.0, Math.PI * 2.0);
            } else if (session.tool == DrawSession.ARC && points.size() > 2) {
                double[] arc = DrawingPrimitives.arc(points.get(0), points.get(1),
                        points.get(2));
                curve(canvas, projection, arc[0], arc[1], arc[2], arc[3],
                        arc[4], arc[5]);
            } else if ((session.tool == DrawSession.RECTANGLE
                    || session.tool == DrawSession.MTEXT) && points.size() > 1) {
                double[] start = points.get(0);
                double[] corner = points.get(1);
                // The loop goes start, (corner x, start y), corner, (start x, corner y) and back
                // to start. The two constructed corners take the start point's height.
                double[][] loop = {
                        {corner[0], start[1], start[2]}, corner,
                        {start[0], corner[1], start[2]}, start
                };
                for (double[] point : loop) {
                    float[] screen = projection.point(point);
                    if (screen == null) return;
                    path.lineTo(screen[0], screen[1]);
                }
                canvas.drawPath(path, paint);
            } else {
                // Fallback polyline for other tools or too few points. With a single point only
                // moveTo has run, so nothing visible is stroked.
                for (int i = 1; i < points.size(); i++) {
                    float[] screen = projection.point(points.get(i));
                    if (screen == null) return;
                    path.lineTo(screen[0], screen[1]);
                }
                canvas.drawPath(path, paint);
            }
        } catch (IllegalArgumentException invalid) {
            // Invalid geometry: skip the preview shape but still mark the points.
        }
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        // Dots mark only the placed points, never the cursor.
        for (double[] reference : session.points) {
            float[] screen = projection.point(reference);
            if (screen != null) canvas.drawCircle(screen[0], screen[1], 3f * density, paint);
        }
    }

    /**
     * Builds an affine map: the unit circle goes to center + u * (projected +x radius point -
     * center) + v * (projected +y radius point - center), so a tilted view yields an ellipse. For
     * example, center (100, 100), x (150, 100) and y (100, 150) give a 50 px circle. Angles run
     * from the model's +x axis toward +y.
     */
    private void curve(Canvas canvas, MeasurementDimensions.Projection projection,
            double centerX, double centerY, double z, double radius, double start, double sweep) {
        float[] center = projection.point(new double[]{centerX, centerY, z});
        float[] x = projection.point(new double[]{centerX + radius, centerY, z});
        float[] y = projection.point(new double[]{centerX, centerY + radius, z});
        if (center == null || x == null || y == null) return;
        Path path = new Path();
        RectF unit = new RectF(-1f, -1f, 1f, 1f);
        path.addArc(unit, (float) Math.toDegrees(start), (float) Math.toDegrees(sweep));
        Matrix matrix = new Matrix();
        matrix.setValues(new float[]{x[0] - center[0], y[0] - center[0], center[0],
                x[1] - center[1], y[1] - center[1], center[1], 0f, 0f, 1f});
        path.transform(matrix);
        canvas.drawPath(path, paint);
    }
}
