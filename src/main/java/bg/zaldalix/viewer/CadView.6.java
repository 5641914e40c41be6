package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Locale;

public final class CadView extends GLSurfaceView {
    public interface SelectionListener { void selected(String summary); }
    /**
     * Pairs the view matrix with the drawing it belongs to. Readers load the volatile frame field
     * once, so the matrix and the data they use always come from the same publish.
     */
    public static final class Frame {
        final float[] matrix;
        final DrawingData data;

        Frame(float[] matrix, DrawingData data) {
            this.matrix = matrix;
            this.data = data;
        }
    }

    public volatile Frame frame;
    private volatile SnapEngine.Hit snapHit;
    private boolean touchActive, fingerDown, previewDragging;
    private float fingerX, fingerY;
    private volatile float cursorX = Float.NaN;
    private volatile float cursorY = Float.NaN;
    private volatile float[] movePreview;
    /**
     * A selected owner's grips, fills and lines are drawn with the preview matrix while a move is
     * shown.
     */
    private volatile BitSet selectedOwners = new BitSet();
    private volatile boolean cursorVisible;
    private volatile boolean editing;
    private boolean selectMode = true, moved, boxSelecting;
    private float downX, downY, boxX, boxY;
    private int editStage;
    private double[] editBase;
    private double[] measureHover;
    private SnapSettings snapSettings = new SnapSettings();
    private MeasurementSession measurement = new MeasurementSession();
    private final DrawSession drawing = new DrawSession();
    private volatile DisplaySettings displaySettings = new DisplaySettings();

    public static final class TextOverlay extends View {
        private final CadView view;
        private final ViewCompass compass = new ViewCompass(getContext());
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int renderBackground = 0xff000000;
        private final DrawOverlay drawConstruction = new DrawOverlay();
        private final MeasurementDimensions dimensions = new MeasurementDimensions();
        private float[] previewMatrix;

        public TextOverlay(Context context, CadView view) {
            super(context);
            this.view = view;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setTextLocale(new Locale("bg"));
        }

        /**
         * Maps a world point through the matrix and divides by w. The result is screen x, screen y
         * flipped so y grows downward, and depth in [-1, 1] when inside the clip volume. Example:
         * NDC (0.5, 0.5) on a 200x100 view gives (150, 25).
         */
        private float[] project(float[] matrix, float x, float y, float z) {
            float[] in = {x, y, z, 1}, out = new float[4];
            Matrix.multiplyMV(out, 0, matrix, 0, in, 0);
            return new float[] {
                    (out[0] / out[3] + 1f) * getWidth() / 2f,
                    (1f - out[1] / out[3]) * getHeight() / 2f, out[2] / out[3] };
        }

        /**
         * Negative owners and unselected owners always use the frame matrix, even while a move
         * preview exists.
         */
        private float[] ownerMatrix(Frame frame, int owner) {
            return previewMatrix != null && owner >= 0 && view.selectedOwners.get(owner)
                    ? previewMatrix : frame.matrix;
        }

        private void drawSelectionTools(Canvas canvas, Frame frame) {
            DrawingData data = frame.data;
            float density = getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            HashSet<Long> drawn = new HashSet<>();
            int owners = 0;
            int markers = 0;
            // Caps the walk at 50000 owners and 20000 markers so a huge selection cannot stall a
            // frame.
            for (int owner = view.selectedOwners.nextSetBit(0); owner >= 0
                    && owners++ < 50000 && markers < 20000; owner =
                    view.selectedOwners.nextSetBit(owner + 1)) {
                float[] matrix = ownerMatrix(frame, owner);
                // Owner grips are the gripPoints triples in [gripOffsets[owner], gripOffsets[owner
                // + 1]). An owner past the table gets an empty range and falls back to its base
                // point.
                int first = owner + 1 < data.gripOffsets.length ? data.gripOffsets[owner] : 0;
                int end = owner + 1 < data.gripOffsets.length ? data.gripOffsets[owner + 1] : 0;
                if (end > first) {
                    for (int index = first; index + 2 < end && markers < 20000; index += 3) {
                        if (grip(canvas, matrix, data.gripPoints[index],
                                data.gripPoints[index + 1], data.gripPoints[index + 2],
                                drawn, density)) markers++;
                    }
                } else if (owner * 3 + 2 < data.basePoints.length && grip(canvas, matrix,
                        data.basePoints[owner * 3], data.basePoints[owner * 3 + 1],
                        data.basePoints[owner * 3 + 2], drawn, density)) markers++;
            }
            // Endpoint grips for lines past the source line count; curve segments are skipped.
            for (int line = data.sourceLineCount(); line < data.lineCount() && markers < 20000; line++) {
                int owner = data.lineOwner(line);
                if (owner < 0 || !view.selectedOwners.get(owner) || data.curveLines.get(line))
                    continue;
                for (int end = 0; end < 2; end++) if (grip(canvas, ownerMatrix(frame, owner),
                        data.coordinate(line, end, 0),
                        data.coordinate(line, end, 1),
                        data.coordinate(line, end, 2), drawn, density)) markers++;
            }
            // Arc and circle grips from curve metadata, for owners without explicit grip points.
            for (int curve = 0; curve + 19 < data.curves.length && markers < 20_000;
                    curve += 20) {
                // Each curve record is 20 floats. Slot 12 holds the owner, 9 and 10 the start
                // angle and sweep, 0-2 the center, 3-5 and 6-8 the axis vectors, 13 the source
                // flags and 14-17 the bounds.
                int owner = Math.round(data.curves[curve + 12]);
                // Only owners with no explicit grip range take grips from curve metadata, so no
                // owner gets both kinds.
                if (owner >= 0 && view.selectedOwners.get(owner)
                        && (owner + 1 >= data.gripOffsets.length
                        || data.gripOffsets[owner + 1] <= data.gripOffsets[owner])) {
                    // A sweep of at least this size is treated as a full circle.
                    boolean circle = Math.abs(data.curves[curve + 10]) >= 6.283175307179587;
                    int count = circle ? 4 : 3;
                    // Point -1 is the center. A circle gets four quarter points. An arc gets its
                    // start, middle and end: a start of 0 with a sweep of pi gives angles 0, pi/2
                    // and pi.
                    for (int point = -1; point < count; point++) {
                        double angle = data.curves[curve + 9]
                                + (circle ? point * Math.PI / 2
                                        : data.curves[curve + 10] * point / 2f);
                        double cos = Math.cos(angle), sin = Math.sin(angle);
                                float px = point < 0 ? data.curves[curve]
                                        : (float) (data.curves[curve] + data.curves[curve + 3] * cos
                                        + data.curves[curve + 6] * sin);
                                float py = point < 0 ? data.curves[curve + 1]
                                        : (float) (data.curves[curve + 1] + data.curves[curve + 4] * cos
                                        + data.curves[curve + 7] * sin);
                                float pz = point < 0 ? data.curves[curve + 2]
                                        : (float) (data.curves[curve + 2] + data.curves[curve + 5] * cos
                                        + data.curves[curve + 8] * sin);
                                // Flagged curves only show grips inside their stored bounds.
                                int source = Math.round(data.curves[curve + 13]);
                                // Slots 14-17 are read as min x, min y, max x, max y.
                                if ((source & 1) != 0 && (px < data.curves[curve + 14]
                                        || px > data.curves[curve + 16]
                                        || py < data.curves[curve + 15]
                                        || py > data.curves[curve + 17])) continue;
                        // Markers counts only grips actually drawn, because grip returns false for
                        // skipped points.
                        if (grip(canvas, ownerMatrix(frame, owner), px, py, pz,
                                drawn, density)) markers++;
                    }
                }
            }
            drawMeasurement(canvas, frame);
            drawConstruction.draw(canvas, view.drawing, view.measureHover,
                    point -> projectPoint(frame.matrix, getWidth(), getHeight(),
                            point[0], point[1], point[2]), density);
            drawCursor(canvas, frame);
            SnapEngine.Hit hit = view.snapHit;
            if ((view.selectMode || view.pointToolActive()) && view.snapSettings.enabled
                    && hit != null) {
                // The snap marker uses the frame matrix, not the preview matrix.
                float[] p = project(frame.matrix, (float) hit.x, (float) hit.y, (float) hit.z);
                paint.setColor(DisplaySettings.contrast(renderBackground) == 0xff000000
                        ? 0xff008950 : 0xff21e792);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.5f * density);
                float size = 8f * density;
                SnapIcon icon = new SnapIcon(hit.type, paint.getColor());
                icon.setBounds(Math.round(p[0] - size), Math.round(p[1] - size),
                        Math.round(p[0] + size), Math.round(p[1] + size));
                icon.draw(canvas);
                // Reset text state left by earlier drawing with this paint.
                paint.setStyle(Paint.Style.FILL);
                paint.setTypeface(Typeface.DEFAULT);
                paint.setTextSize(12f * density);
                paint.setTextScaleX(1);
                paint.setTextSkewX(0);
                paint.setLetterSpacing(0);
                paint.setUnderlineText(false);
                paint.setStrikeThruText(false);
                // Clamps the label so it starts at least 130dp left of the right edge and sits at
                // least 16dp below the top.
                canvas.drawText(I18n.t(getContext(), SnapSettings.name(hit.type)),
                        Math.min(getWidth() - 130f * density, p[0] + 10f * density),
                        Math.max(16f * density, p[1] - 10f * density), paint);
            }
            if (view.boxSelecting && view.moved) {
                // Dragging leftward makes a crossing box, drawn green and dashed. Dragging
                // rightward makes a window box, drawn blue and solid.
                boolean crossing = view.boxX < view.downX;
                RectF rect = new RectF(Math.min(view.downX, view.boxX),
                        Math.min(view.pointerY(view.downY), view.boxY),
                        Math.max(view.downX, view.boxX),
                        Math.max(view.pointerY(view.downY), view.boxY));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(crossing ? 0x2236d999 : 0x223b9fff);
                canvas.drawRect(rect, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density);
                paint.setColor(crossing ? 0xff36d999 : 0xff3b9fff);
                paint.setPathEffect(crossing ? new DashPathEffect(
                        new float[] { 6f * density, 3f * density }, 0) : null);
                canvas.drawRect(rect, paint);
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        /**
         * Returns true only when a marker was drawn, so callers can count against their caps.
         */
        private boolean grip(Canvas canvas, float[] matrix, float x, float y, float z,
                HashSet<Long> drawn, float density) {
            // Skip points with non-finite coordinates.
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) return false;
            float[] point = project(matrix, x, y, z);
            // Depth outside [-1, 1] lies beyond the near or far clip plane.
            if (point[2] < -1 || point[2] > 1) return false;
            if (point[0] < 0 || point[1] < 0 || point[0] > getWidth()
                    || point[1] > getHeight()) return false;
            // One marker per small screen cell.
            long cell = 3;
            // Packs the cell's x index into the high 32 bits and its y index into the low 32 bits,
            // so nearby grips share one key. Example: at density 2 the cells are 6 px, and (100,
            // 50) maps to cell (17, 8).
            if (!drawn.add(((long) Math.round(point[0] / (cell * density)) << 32)
                    ^ (Math.round(point[1] / (cell * density)) & 0xffffffffL))) return false;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffffffff);
            canvas.drawCircle(point[0], point[1], 4.5f * density, paint);
            paint.setColor(0xff1e8cff);
            canvas.drawCircle(point[0], point[1], 3.2f * density, paint);
            return true;
        }

        void setExternalScale(boolean external) {
            compass.externalScale = external;
            invalidate();
        }
        void setHudTopInset(int inset) {
            compass.topInset = inset;
            invalidate();
        }
        private void drawMeasurement(Canvas canvas, Frame frame) {
            // Clears the accessibility description when measuring stops.
            if (!view.isMeasuring()) {
                if (getContentDescription() != null) setContentDescription(null);
                return;
            }
            String description = dimensions.draw(canvas, getContext(), view.measurement,
                    view.measureHover, new DrawingFormat(frame.data.units, view.displaySettings),
                    frame.data.worldScale,
                    point -> projectPoint(frame.matrix, getWidth(), getHeight(),
                            point[0], point[1], point[2]),
                    getResources().getDisplayMetrics().density, renderBackground);
            // Sets the description only when its text changed, not on every frame.
            if (!description.contentEquals(getContentDescription() == null
                    ? "" : getContentDescription())) setContentDescription(description);
        }

        private void drawCursor(Canvas canvas, Frame frame) {
            if (!view.cursorVisible) return;
            float density = getResources().getDisplayMetrics().density;
            // A NaN cursor position falls back to the view center.
            float x = Float.isFinite(view.cursorX) ? view.cursorX : getWidth() / 2f;
            float y = Float.isFinite(view.cursorY) ? view.cursorY : getHeight() / 2f;
            // Outside select mode and with no point tool active, a hand is drawn instead of the
            // crosshair.
            if (!view.selectMode && !view.pointToolActive()) {
                HandCursor hand = new HandCursor(view.fingerDown || view.touchActive,
                        DisplaySettings.contrast(renderBackground));
                int half = Math.round(17f * density);
                hand.setBounds(Math.round(x) - half, Math.round(y) - half,
                        Math.round(x) + half, Math.round(y) + half);
                hand.draw(canvas);
                return;
            }
            if (view.pointToolActive() && view.measureHover != null) {
                // Place the crosshair on the hovered measurement point.
                float[] point = projectPoint(frame.matrix, getWidth(), getHeight(),
                        view.measureHover[0], view.measureHover[1], view.measureHover[2]);
                if (point != null) {
                    x = point[0];
                    y = point[1];
                }
            }
            float[] preview = view.movePreview;
            boolean previewing = view.editStage == 2 && view.editBase != null && preview != null;
            if (previewing) {
                // Keep the crosshair on the moved base point.
                float[] projected = projectPoint(frame.matrix, getWidth(), getHeight(),
                        view.editBase[0] + preview[0],
                        view.editBase[1] + preview[1], view.editBase[2] + preview[2]);
                // If the moved base point does not project, or falls outside the clip depth, no
                // crosshair is drawn at all.
                if (projected == null || projected[2] < -1 || projected[2] > 1) return;
                x = projected[0];
                y = projected[1];
            }
            // Crosshair with a square aperture.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setPathEffect(null);
            paint.setColor(DisplaySettings.contrast(renderBackground));
            float length = 30f * density;
            float aperture = 4f * density;
            canvas.drawLine(x - length, y, x - aperture, y, paint);
            canvas.drawLine(x + aperture, y, x + length, y, paint);
            canvas.drawLine(x, y - length, x, y - aperture, paint);
            canvas.drawLine(x, y + aperture, x, y + length, paint);
            canvas.drawRect(x - aperture, y - aperture, x + aperture, y + aperture, paint);
            if (previewing) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xffffffff);
                canvas.drawCircle(x, y, aperture, paint);
                paint.setColor(0xff1e8cff);
                canvas.drawCircle(x, y, 2.7f * density, paint);
                if (view.fingerDown && view.previewDragging) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(density);
                    paint.setColor(DisplaySettings.contrast(renderBackground)
                            == 0xff000000 ? 0x66000000 : 0x88ffffff);
                    paint.setPathEffect(new DashPathEffect(
                            new float[] { 3f * density, 3f * density }, 0));
                    canvas.drawLine(x, y + 9f * density, view.fingerX, view.fingerY, paint);
                    paint.setPathEffect(null);
                    canvas.drawCircle(view.fingerX, view.fingerY, 7f * density, paint);
                }
            }
            // Leaves the shared paint in fill style with no path effect for later drawing.
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override protected void onDraw(Canvas canvas) {
            Frame active = view.frame;
            // Nothing is drawn while editing or before a frame with data exists.
            if (view.editing || active == null || active.data == null) return;
            // The preview matrix is computed once per draw and reused by ownerMatrix for every
            // grip.
            previewMatrix = CadView.previewMatrix(active, view.movePreview);
            renderBackground = view.background(active.data);
            drawSelectionTools(canvas, active);
            compass.draw(canvas, getWidth(), active.data, active.matrix);
        }
    }

    private final class RendererImpl implements Renderer {
        final CadOverlayTexture overlayTexture = new CadOverlayTexture();
        DrawingData data;
        LineBatches batches, curveBatches;
        SurfaceMesh surfaces;
        FloatBuffer fills, paper;
        ByteBuffer vertices;
        int fillVertices, selectionVertices;
        int program, strokeProgram, surfaceProgram;
        BitSet selection = new BitSet();
        int width = 1, height = 1;
        final ArrayList<int[]> flatRanges = new ArrayList<>();
        final ArrayList<LineBatches> appendedBatches = new ArrayList<>();
        final FloatBuffer gridLines = LineBatches.buffer(4 * 128 * 3);
        final DocumentOverlay documentOverlay;
        RendererImpl(Context context) { documentOverlay = new DocumentOverlay(context); }

        /**
         * Keeps the owners reference and pushes the same selection to surfaces, curve, base and
         * appended batches, and fills. Calls made before load are ignored.
         */
        void select(BitSet owners) {
            if (data == null || batches == null) return;
            selection = owners;
            if (surfaces != null) surfaces.select(data, owners);
            if (curveBatches != null) curveBatches.select(data, owners);
            batches.select(data, owners);
            for (LineBatches appended : appendedBatches) appended.select(data, owners);
            // Selected fill vertices get highlight values; the others get their original ones back.
            for (int i = 0; i < Math.min(data.fills.length, fillVertices * 7); i += 7) {
                boolean selected = owners.get(Math.max(0, Math.round(data.fills[i + 6])));
                fills.put(i + 3, selected ? 2f : data.fills[i + 3]);
                fills.put(i + 4, selected ? 0.65f : data.fills[i + 4]);
                fills.put(i + 5, selected ? 0f : data.fills[i + 5]);
            }
        }

        void load(DrawingData loaded) {
            // Load discards the old selection and document overlay before the new data replaces
            // them.
            selection = new BitSet();
            documentOverlay.clear();
            data = loaded;
            curveBatches = null;
            surfaces = new SurfaceMesh(loaded);
            // Runs of fill triangles that are not surface triangles.
            flatRanges.clear();
            // Fills hold 21 floats per triangle, three vertices of 7. Each range is {first vertex,
            // vertex count} for a run of triangles not flagged in surfaceTriangles. Example: 5
            // triangles with bits 1 and 2 set give {0, 3} and {9, 6}.
            for (int first = 0, count = loaded.fills.length / 21; first < count;) {
                int next = loaded.surfaceTriangles.nextClearBit(first);
                int end = loaded.surfaceTriangles.nextSetBit(next);
                if (end < 0) end = count; else end = Math.min(end, count);
                if (end > next) flatRanges.add(new int[] { next * 3, (end - next) * 3 });
                // Taking at least next + 1 makes every pass advance, so the loop always ends.
                first = Math.max(end, next + 1);
            }
            batches = new LineBatches(loaded, getResources().getDisplayMetrics().density);
            appendedBatches.clear();
            vertices = batches.plain;
            // Four bytes per float, in native order. The minimum of 7 floats keeps the buffer
            // non-empty when there are no fills.
            fills = ByteBuffer.allocateDirect(4 * Math.max(7, loaded.fills.length))
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) fills.put(loaded.fills)).position(0);
            fillVertices = loaded.fills.length / 7;
            // Geometry is rebuilt right away when the loaded drawing already has deleted owners.
            if (!loaded.deletedOwners.isEmpty()) refreshGeometry();
            paper = null;
            // Uses bounds[0..3] as min x, min y, max x, max y. Corners go in the order (min, min),
            // (max, min), (min, max), (max, max), all at z = 0.
            if (loaded.sheetBounds.length >= 8) {
                float[] bounds = loaded.sheetBounds;
                paper = LineBatches.buffer(12);
                ((Buffer) paper.put(new float[] {
                        bounds[0], bounds[1], 0f, bounds[2], bounds[1], 0f,
                        bounds[0], bounds[3], 0f, bounds[2], bounds[3], 0f })).position(0);
            }
        }
    }
}
