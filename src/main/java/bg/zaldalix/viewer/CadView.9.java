package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.ScaleGestureDetector;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class CadView extends GLSurfaceView {
    /**
     * A Frame pairs the matrix with its data, so one volatile write publishes both together.
     */
    public volatile Frame frame;
    private volatile BitSet selectedOwners = new BitSet();
    private final ScaleGestureDetector scale;

    public static final class Frame {
        final float[] matrix; final DrawingData data;
        Frame(float[] matrix, DrawingData data) { this.matrix = matrix; this.data = data; }
    }

    /** Canvas overlay that draws the paper frame, arcs and texts of the current frame. */
    static final class DocumentOverlay {
        private DrawingData cachedData;
        private Map<String, String> fontFiles;
        private int height;
        private float[] previewMatrix;
        private int renderBackground;
        private BitSet selectedOwners;
        private int visualStyle;
        private int width;
        private final Paint paint = new Paint(1);
        private TextLayoutEngine.Layout[] layouts = new TextLayoutEngine.Layout[0];
        private CadText.Run[][] layoutRuns = new CadText.Run[0][];
        private final Map<Typeface, Float> capRatios = new HashMap<>();
        private final Map<CadText.Run, RunStyle> runStyles = new WeakHashMap<>();
        private final Path glyphPath = new Path();
        private final RectF glyphBounds = new RectF();
        private final TextLayoutEngine.Metrics metrics = new TextLayoutEngine.Metrics() {
            @Override
            public float advance(CadText.Run run, String text) {
                DocumentOverlay.this.prepare(run, false);
                return DocumentOverlay.this.paint.measureText(text);
            }

            @Override
            public float[] ink(CadText.Run run, String text) {
                // Measuring does not need the colour, so the run is prepared as unselected.
                DocumentOverlay.this.prepare(run, false);
                DocumentOverlay.this.glyphPath.rewind();
                // The ink box is taken from the glyph outline drawn at the origin, in the run's
                // paint units.
                DocumentOverlay.this.paint.getTextPath(text, 0, text.length(), 0.0F, 0.0F, DocumentOverlay.this.glyphPath);
                DocumentOverlay.this.glyphPath.computeBounds(DocumentOverlay.this.glyphBounds, true);
                return new float[]{DocumentOverlay.this.glyphBounds.left, DocumentOverlay.this.glyphBounds.top,
                        DocumentOverlay.this.glyphBounds.right, DocumentOverlay.this.glyphBounds.bottom};
            }
        };
        private final CadFonts fonts;
        private final float density;

        DocumentOverlay(Context context) {
            fonts = new CadFonts(context);
            density = context.getResources().getDisplayMetrics().density;
            // The Bulgarian locale is used for text shaping.
            paint.setTextLocale(new Locale("bg"));
        }

        private float[] project(float[] matrix, float x, float y, float z) {
            return CadView.projectPoint(matrix, width, height, x, y, z);
        }

        /** Selected owners follow the preview matrix while a transform is previewed. */
        private float[] ownerMatrix(Frame frame, int owner) {
            // A negative owner never follows the preview.
            if (previewMatrix != null && owner >= 0 && selectedOwners.get(owner)) {
                return previewMatrix;
            }
            return frame.matrix;
        }

        private RunStyle measureStyle(CadText.Run run) {
            Typeface typeface = fonts.resolve(run.font, run.style & 3);
            paint.setTypeface(typeface);
            // The scale, skew and spacing are reset first so that the state left by the previous
            // run does not change the width measured for the space.
            paint.setTextScaleX(1.0F);
            paint.setTextSkewX(0.0F);
            paint.setLetterSpacing(0.0F);
            paint.setTextAlign(Paint.Align.LEFT);
            // Cap height of the face as a fraction of the text size, cached per face.
            Float capRatio = capRatios.get(typeface);
            if (capRatio == null) {
                // The face is measured once at size 1000 and stored as a ratio, so runs of any
                // height can reuse it.
                paint.setTextSize(1000.0F);
                glyphPath.rewind();
                paint.getTextPath("H", 0, 1, 0.0F, 0.0F, glyphPath);
                glyphPath.computeBounds(glyphBounds, true);
                // The ratio is floored at 0.1 so that a face whose "H" has no outline cannot blow
                // up the size or divide by zero.
                capRatio = Math.max(0.1F, glyphBounds.height() / 1000.0F);
                capRatios.put(typeface, capRatio);
            }
            // The font size is picked so that the cap height comes out at run.height * 1000 layout
            // units. For example, with a cap ratio of 0.7 and a height of 2.5, the size is about
            // 3571.
            float size = run.height * 1000.0F / capRatio;
            paint.setTextSize(size);
            // Letter spacing is given in ems, so the extra width of a space is divided by the
            // size. At tracking 1.2, with a space 250 wide at size 1000, the spacing is 0.2 * 250
            // / 1000 = 0.05 em.
            float spacing = run.tracking != 1.0F
                    ? (run.tracking - 1.0F) * paint.measureText(" ") / Math.max(1.0F, size)
                    : 0.0F;
            return new RunStyle(typeface, size, run.width * fonts.widthFactor(run.font, run.style & 3), spacing);
        }

        private void prepare(CadText.Run run, boolean selected) {
            // Styles are cached per run, so the cap ratio and the size are measured only once for
            // each run.
            RunStyle style = runStyles.get(run);
            if (style == null) {
                style = measureStyle(run);
                runStyles.put(run, style);
            }
            // Every paint attribute is set again on each call, because the same paint is shared
            // with the curves, the sheet frame and the selection grips.
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            paint.setTypeface(style.face);
            paint.setTextSize(style.size);
            paint.setLetterSpacing(style.spacing);
            paint.setTextScaleX(style.width);
            paint.setTextSkewX(-run.shear);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setUnderlineText((run.style & 8) != 0);
            paint.setStrikeThruText((run.style & 0x20) != 0);
            paint.setColor(selected ? Color.rgb(255, 166, 0)
                    : run.adaptive ? DisplaySettings.contrast(renderBackground) : run.color | 0xff000000);
        }

        void clear() {
            cachedData = null;
            fontFiles = null;
            fonts.bind(null);
            layouts = new TextLayoutEngine.Layout[0];
            layoutRuns = new CadText.Run[0][];
            // The typefaces may change with the next binding, so the cached sizes and cap ratios
            // are dropped as well.
            runStyles.clear();
            capRatios.clear();
        }

        /** Returns the cached layout of a text, rebuilding it when its runs changed. */
        private TextLayoutEngine.Layout layout(DrawingData data, int index) {
            // A new data object or a new font map makes every cached typeface, style and layout
            // invalid, so all of them are dropped before the fonts are rebound.
            if (this.cachedData != data || fontFiles != data.fontFiles) {
                clear();
                this.cachedData = data;
                fontFiles = data.fontFiles;
                fonts.bind(data);
            }
            if (layouts.length != data.texts.length) {
                // copyOf keeps the layouts of the indices that are still present and leaves any
                // new slots null, so they are built on demand.
                layouts = Arrays.copyOf(layouts, data.texts.length);
                layoutRuns = Arrays.copyOf(layoutRuns, data.texts.length);
            }
            CadText.Run[] runs = data.textRuns[index];
            TextLayoutEngine.Layout cached = layouts[index];
            // The runs are compared by reference, so a new runs array rebuilds the layout even
            // when its contents are equal.
            if (cached != null && layoutRuns[index] == runs) {
                return cached;
            }
            int extraSlot = index * 4 + 2;
            // textExtras holds 4 floats per text, textLayout 6 and textData 14. When textExtras is
            // too short, 1 is used.
            int extraValue = data.textExtras.length > extraSlot ? Math.round(data.textExtras[extraSlot]) : 1;
            boolean flagged = (data.fontStyles[index] & 4) != 0;
            float[] textLayout = data.textLayout;
            int layoutBase = index * 6;
            TextLayoutEngine.Layout built = TextLayoutEngine.build(runs, flagged, textLayout[layoutBase],
                    data.textLayout[layoutBase + 1], extraValue, Math.round(data.textData[index * 14 + 12]),
                    data.textLayout[layoutBase + 2], metrics);
            layoutRuns[index] = runs;
            // Building a layout also writes the ink and frame bounds back into the drawing data.
            data.textBounds[index] = built.ink;
            data.textFrameBounds[index] = built.box;
            layouts[index] = built;
            return built;
        }

        private void drawCurves(Canvas canvas, Frame frame) {
            // Arcs are drawn only when visualStyle is 0.
            if (visualStyle != 0) {
                return;
            }
            float[] curves = frame.data.curves;
            double[] projected = new double[9];
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Each curve record holds 20 floats.
            for (int base = 0; base + 19 < curves.length; base += 20) {
                DrawingData data = frame.data;
                if (!data.isOwnerVisible(Math.round(curves[base + 12]))
                        || !CurveMath.project(curves, base, ownerMatrix(frame, Math.round(curves[base + 12])), width,
                        height, projected)) {
                    continue;
                }
                // The projected arc is the unit circle under the affine map with columns (3,4) and
                // (6,7). The half extent along x is hypot(p3, p6), and along y it is hypot(p4,
                // p7), so this is the exact screen box of the ellipse.
                double radiusX = Math.hypot(projected[3], projected[6]);
                double radiusY = Math.hypot(projected[4], projected[7]);
                double centerX = projected[0];
                double centerY = projected[1];
                if (centerX + radiusX < 0.0 || centerX - radiusX > width
                        || centerY + radiusY < 0.0 || centerY - radiusY > height
                        || Math.max(radiusX, radiusY) < 0.3) {
                    continue;
                }
                // Unit arc mapped onto the projected ellipse.
                Path path = new Path();
                path.addArc(new RectF(-1.0F, -1.0F, 1.0F, 1.0F), (float) Math.toDegrees(curves[base + 9]),
                        (float) Math.toDegrees(curves[base + 10]));
                android.graphics.Matrix transform = new android.graphics.Matrix();
                // setValues takes the 3x3 matrix in row-major order: x' = p3·x + p6·y + p0 and y'
                // = p4·x + p7·y + p1.
                transform.setValues(new float[]{(float) projected[3], (float) projected[6], (float) projected[0],
                        (float) projected[4], (float) projected[7], (float) projected[1], 0.0F, 0.0F, 1.0F});
                path.transform(transform);
                int owner = Math.round(curves[base + 12]);
                boolean selected = owner >= 0 && selectedOwners.get(owner);
                // -23040 is 0xFFFFA600, the same orange that selected text runs use.
                paint.setColor(selected ? -23040
                        : (Math.round(curves[base + 13]) & 2) != 0 ? DisplaySettings.contrast(renderBackground)
                        : Math.round(curves[base + 11]) | 0xff000000);
                float strokeWidth;
                if (selected) {
                    strokeWidth = 3.0F;
                } else {
                    float weight = curves[base + 18];
                    if (weight >= 0.0F) {
                        // The weight is scaled by 4 dp and clamped to between 1 px and 12 dp. For
                        // example, weight 0.5 at density 2 gives 4 px. A negative weight draws 1
                        // px.
                        strokeWidth = Math.max(1.0F, Math.min(12.0F * density, weight * 4.0F * density));
                    } else {
                        strokeWidth = 1.0F;
                    }
                }
                paint.setStrokeWidth(strokeWidth);
                int lineType = Math.round(curves[base + 19]);
                float[][] dashPatterns = {new float[0], {12.0F, 8.0F}, {6.0F, 6.0F}, {20.0F, 6.0F, 2.0F, 6.0F},
                        {12.0F, 4.0F, 2.0F, 6.0F}, {2.0F, 6.0F}};
                // Line type 0 and any value outside 1..5 draw solid. The dash lengths are scaled
                // from dp to pixels.
                if (lineType > 0 && lineType < 6) {
                    float[] dashes = dashPatterns[lineType].clone();
                    for (int dash = 0; dash < dashes.length; dash++) {
                        dashes[dash] *= density;
                    }
                    paint.setPathEffect(new DashPathEffect(dashes, 0.0F));
                } else {
                    paint.setPathEffect(null);
                }
                // save and restore keep the clip of one curve from limiting the curves that
                // follow.
                canvas.save();
                if ((Math.round(curves[base + 13]) & 1) != 0) {
                    // Clip to the curve's rectangle.
                    Path clip = new Path();
                    for (int corner = 0; corner < 4; corner++) {
                        // The corners are visited as (14,15), (16,15), (16,17), (14,17), which
                        // closes the rectangle in order.
                        float x = corner != 0 && corner != 3 ? curves[base + 16] : curves[base + 14];
                        float y = corner < 2 ? curves[base + 15] : curves[base + 17];
                        float[] point = project(frame.matrix, x, y, curves[base + 2]);
                        if (corner == 0) {
                            clip.moveTo(point[0], point[1]);
                        } else {
                            clip.lineTo(point[0], point[1]);
                        }
                    }
                    clip.close();
                    canvas.clipPath(clip);
                }
                canvas.drawPath(path, paint);
                canvas.restore();
            }
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
        }

        /** Sheet outline (solid) and printable area (dashed). */
        private void drawPaperFrame(Canvas canvas, Frame frame) {
            float[] sheetBounds = frame.data.sheetBounds;
            // Two rectangles of 4 floats each are expected: the sheet first, then the printable
            // area.
            if (sheetBounds.length < 8) {
                return;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.0F);
            for (int rect = 0; rect < 2; rect++) {
                int base = rect * 4;
                Path path = new Path();
                for (int corner = 0; corner < 4; corner++) {
                    float x = corner != 0 && corner != 3 ? sheetBounds[base + 2] : sheetBounds[base];
                    float y = corner < 2 ? sheetBounds[base + 1] : sheetBounds[base + 3];
                    float[] point = project(frame.matrix, x, y, 0.0F);
                    if (corner == 0) {
                        path.moveTo(point[0], point[1]);
                    } else {
                        path.lineTo(point[0], point[1]);
                    }
                }
                path.close();
                paint.setColor(rect == 0 ? -4473925 : -6908266);
                paint.setPathEffect(rect != 0 ? new DashPathEffect(new float[]{4.0F, 3.0F}, 0.0F) : null);
                canvas.drawPath(path, paint);
            }
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
        }

        void draw(Canvas canvas, Frame frame, int width, int height, float[] preview, BitSet selectedOwners,
                int renderBackground, int visualStyle) {
            this.width = width;
            this.height = height;
            this.selectedOwners = selectedOwners;
            this.renderBackground = renderBackground;
            this.visualStyle = visualStyle;
            previewMatrix = CadView.previewMatrix(frame, preview);
            DrawingData data = frame.data;
            // The paper frame and the curves are drawn first, so the texts end up on top of them.
            drawPaperFrame(canvas, frame);
            drawCurves(canvas, frame);
            double[] origin = new double[3];
            double[] xEnd = new double[3];
            double[] yEnd = new double[3];
            android.graphics.Matrix textMatrix = new android.graphics.Matrix();
            float[] values = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
            int drawn = 0;
            // At most 1000 texts are drawn per frame. Texts that are skipped do not count toward
            // the cap.
            for (int index = 0; index < data.texts.length && drawn < 1000; index++) {
                int base = index * 14;
                float[] textData = data.textData;
                int owner = Math.round(textData[base + 13]);
                if (!data.isOwnerVisible(owner)) {
                    continue;
                }
                float[] viewMatrix = ownerMatrix(frame, owner);
                if (!CadPicker.project(viewMatrix, textData, base, width, height, origin)) {
                    continue;
                }
                // A depth outside -1..1 puts the text origin outside the clip volume.
                if (origin[2] < -1.0 || origin[2] > 1.0) {
                    continue;
                }
                double xEndX = textData[base] + textData[base + 3];
                double xEndY = textData[base + 1] + textData[base + 4];
                if (!CadPicker.project(viewMatrix, xEndX, xEndY, textData[base + 2] + textData[base + 5], width,
                        height, xEnd)
                        || !CadPicker.project(viewMatrix, textData[base] + textData[base + 6],
                        textData[base + 1] + textData[base + 7], textData[base + 2] + textData[base + 8], width,
                        height, yEnd)) {
                    continue;
                }
                float originX = (float) origin[0];
                float originY = (float) origin[1];
                float xAxisX = (float) (xEnd[0] - origin[0]);
                float yAxisX = (float) (yEnd[0] - origin[0]);
                float yAxisY = (float) (yEnd[1] - origin[1]);
                float xAxisY = (float) (xEnd[1] - origin[1]);
                float screenHeight = (float) Math.hypot(yAxisX, yAxisY);
                // Texts under 3 px or over 3000 px tall are skipped. So are texts whose axes are
                // nearly parallel (the determinant is close to zero), since their matrix would be
                // degenerate.
                if (screenHeight < 3.0F || screenHeight > 3000.0F
                        || Math.abs(xAxisX * yAxisY - xAxisY * yAxisX) < 1e-06F) {
                    continue;
                }
                TextLayoutEngine.Layout layout = layout(data, index);
                float[] ink = layout.ink;
                // Taking the min and max over the ink corners, mapped through the projected axes,
                // gives the screen box used for culling.
                float left = Math.min(ink[0] * xAxisX, ink[2] * xAxisX) + originX
                        + Math.min(ink[1] * yAxisX, yAxisX * ink[3]);
                float right = Math.max(ink[0] * xAxisX, ink[2] * xAxisX) + originX
                        + Math.max(ink[1] * yAxisX, yAxisX * ink[3]);
                float top = Math.min(ink[0] * xAxisY, xAxisY * ink[2]) + originY
                        + Math.min(ink[1] * yAxisY, yAxisY * ink[3]);
                float bottom = Math.max(ink[0] * xAxisY, xAxisY * ink[2]) + originY
                        + Math.max(ink[1] * yAxisY, ink[3] * yAxisY);
                if (right < 0.0F || bottom < 0.0F || left > width || top > height) {
                    continue;
                }
                boolean selected = selectedOwners.get(Math.max(0, owner));
                // Layout units are thousandths of the projected axes, with Y pointing up.
                values[0] = xAxisX / 1000.0F;
                values[1] = -yAxisX / 1000.0F;
                values[2] = originX;
                values[3] = xAxisY / 1000.0F;
                values[4] = -yAxisY / 1000.0F;
                values[5] = originY;
                textMatrix.setValues(values);
                canvas.save();
                canvas.concat(textMatrix);
                canvas.translate(layout.offsetX, layout.offsetY);
                canvas.scale(layout.scaleX, layout.scaleY);
                for (TextLayoutEngine.Span span : layout.spans) {
                    prepare(span.run, selected);
                    canvas.drawText(span.text, span.x, span.baseline, paint);
                    if ((span.run.style & 0x10) != 0) {
                        // Overline at cap height.
                        paint.setStrokeWidth(Math.max(10.0F, span.run.height * 35.0F));
                        // Because of the size chosen in measureStyle, height * 1000 above the
                        // baseline is the cap height.
                        canvas.drawLine(span.x, span.baseline - span.run.height * 1000.0F,
                                span.x + span.width, span.baseline - span.run.height * 1000.0F, paint);
                    }
                }
                canvas.restore();
                // The selection frame is drawn after restore, in screen pixels, so its stroke and
                // grips are not scaled by the text matrix.
                if (selected) {
                    // Selection frame with corner grips.
                    float[] box = layout.box;
                    Path path = new Path();
                    for (int corner = 0; corner < 4; corner++) {
                        float boxX = corner != 0 && corner != 3 ? box[2] : box[0];
                        float boxY = corner < 2 ? box[1] : box[3];
                        float screenX = xAxisX * boxX + originX + yAxisX * boxY;
                        float screenY = boxX * xAxisY + originY + boxY * yAxisY;
                        if (corner == 0) {
                            path.moveTo(screenX, screenY);
                        } else {
                            path.lineTo(screenX, screenY);
                        }
                    }
                    path.close();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(density);
                    paint.setColor(-15298597);
                    paint.setPathEffect(null);
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.FILL);
                    for (int corner = 0; corner < 4; corner++) {
                        float boxX = corner != 0 && corner != 3 ? box[2] : box[0];
                        float boxY = corner < 2 ? box[1] : box[3];
                        float screenX = xAxisX * boxX + originX + yAxisX * boxY;
                        float screenY = boxX * xAxisY + originY + boxY * yAxisY;
                        paint.setColor(-1);
                        canvas.drawCircle(screenX, screenY, density * 4.5F, paint);
                        paint.setColor(-14775041);
                        canvas.drawCircle(screenX, screenY, density * 3.2F, paint);
                    }
                }
                drawn++;
            }
        }

        private static final class RunStyle {
            final Typeface face; final float size; final float width; final float spacing;
            RunStyle(Typeface face, float size, float width, float spacing) {
                this.face = face; this.size = size; this.width = width; this.spacing = spacing;
            }
        }
    }

    public interface CommandListener {
        void changed();

        default void clipboardChanged() {}

        default void drawTextRequested(boolean requested) {}

        void status(String message);

        default void transformInput(boolean first, boolean second, boolean third) {}
    }
}
