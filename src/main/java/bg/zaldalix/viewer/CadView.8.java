package bg.zaldalix.viewer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/** OpenGL view for CAD drawings. */
public final class CadView extends GLSurfaceView {
    /**
     * Frame pairs a matrix with its data, so replacing it whole lets a reader never mix one
     * frame's matrix with another's data.
     */
    public volatile Frame frame;
    private volatile DisplaySettings displaySettings = new DisplaySettings();

    public static final class Frame {
        final float[] matrix;
        final DrawingData data;
        Frame(float[] matrix, DrawingData data) { this.matrix = matrix;
            this.data = data; }
    }

    /**
     * Keeps a tap with the frame and surface size it was made against.
     */
    private static final class MeasureTap {
        final Frame frame;
        final float x;
        final float y;
        final int width;
        final int height;

        MeasureTap(Frame frame, float x, float y, int width, int height) { this.frame = frame;
            this.x = x; this.y = y;
            this.width = width; this.height = height; }
    }

    private final class RendererImpl implements GLSurfaceView.Renderer {
        final FloatBuffer gridLines = LineBatches.buffer(1536);
        DrawingData data; int width = 1, height = 1;
        int surfaceProgram, program, strokeProgram;
        SurfaceMesh surfaces; ByteBuffer vertices;
        float[] renderDelta;

        void drawSurfaces(float[] matrix, float[] view) {
            int style = displaySettings.visualStyle;
            if (surfaces == null || surfaces.count == 0 || !VisualStyle.surfaces(style)) return;
            GLES20.glUseProgram(surfaceProgram); setPreviewUniform(surfaceProgram);
            int mvp = GLES20.glGetUniformLocation(surfaceProgram, "mvp");
            GLES20.glUniformMatrix4fv(mvp, 1, false, matrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(surfaceProgram, "view"), 1, false, view, 0);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(surfaceProgram, "visualStyle"), style);
            int backdrop = background(data), outline = DisplaySettings.contrast(backdrop);
            // Colours are packed as 0xRRGGBB; e.g. 0x336699 becomes 0.2, 0.4, 0.6.
            GLES20.glUniform3f(GLES20.glGetUniformLocation(surfaceProgram, "backdrop"),
                    ((backdrop >> 16) & 255) / 255f, ((backdrop >> 8) & 255) / 255f,
                    (backdrop & 255) / 255f);
            GLES20.glUniform3f(GLES20.glGetUniformLocation(surfaceProgram, "contrast"),
                    ((outline >> 16) & 255) / 255f, ((outline >> 8) & 255) / 255f,
                    (outline & 255) / 255f);
            String[] names = {"position", "normal", "color"}; int[] sizes = {3, 3, 4};
            int[] offsets = {0, 3, 6}; int[] ids = new int[3];
            for (int i = 0; i < 3; i++) {
                ids[i] = GLES20.glGetAttribLocation(surfaceProgram, names[i]);
                GLES20.glEnableVertexAttribArray(ids[i]);
                surfaces.vertices.position(offsets[i]);
                // Each vertex is 10 floats (3 position, 3 normal, 4 colour) or 40 bytes; offsets
                // 0, 3 and 6 are in floats.
                GLES20.glVertexAttribPointer(ids[i], sizes[i], GLES20.GL_FLOAT, false, 40,
                        surfaces.vertices);
            }
            // Style 9 draws translucent surfaces without depth writes
            if (style == 9) {
                GLES20.glDisable(GLES20.GL_DEPTH_TEST); GLES20.glDepthMask(false);
                GLES20.glEnable(GLES20.GL_BLEND); GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                        GLES20.GL_ONE_MINUS_SRC_ALPHA);
            } else { GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
                // Pushes filled faces slightly back so lines at the same depth stay visible over
                // them.
                GLES20.glPolygonOffset(1f, 1f); }
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, surfaces.count);
            for (int id : ids) GLES20.glDisableVertexAttribArray(id);
            // Both branches end here so later passes start with depth writes on and blending and
            // offset off.
            GLES20.glDepthMask(true); GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
        }

        void setPreviewUniform(int programId) {
            // Read once so the null check and the three reads use the same array.
            float[] delta = renderDelta;
            GLES20.glUniform3f(GLES20.glGetUniformLocation(programId, "editDelta"),
                    delta == null ? 0f : delta[0], delta == null ? 0f : delta[1],
                    delta == null ? 0f : delta[2]);
        }

        void drawGrid(float[] matrix) {
            // The grid draws only in space "0", with drawing data and a positive surface size.
            if (data == null || !displaySettings.gridEnabled || !"0".equals(data.activeSpace)
                    || width <= 0 || height <= 0) return;
            float[] origin = projectPoint(matrix, width, height, 0, 0, 0);
            float[] xAxis = projectPoint(matrix, width, height, 1, 0, 0);
            float[] yAxis = projectPoint(matrix, width, height, 0, 1, 0);
            if (origin == null || xAxis == null || yAxis == null) return;
            double xScreen = Math.hypot(xAxis[0] - origin[0], xAxis[1] - origin[1]);
            double yScreen = Math.hypot(yAxis[0] - origin[0], yAxis[1] - origin[1]);
            // Axes under half a unit long on screen would pack grid lines too densely.
            if (Math.min(xScreen, yScreen) < .5) return;
            // Skip the grid when the projected axes are nearly parallel
            double cross = (xAxis[0] - origin[0]) * (yAxis[1] - origin[1])
                    - (xAxis[1] - origin[1]) * (yAxis[0] - origin[0]);
            // The cross product over both lengths is the sine of the angle between the projected
            // axes, so 0.01 skips the grid below about 0.57 degrees.
            if (Math.abs(cross) < xScreen * yScreen * .01) return;
            double minX = Double.POSITIVE_INFINITY, minY = minX;
            double maxX = Double.NEGATIVE_INFINITY, maxY = maxX;
            // Bit 0 picks the x edge and bit 1 the y edge, so the loop visits all four viewport
            // corners.
            for (int i = 0; i < 4; i++) {
                float cornerX = (i & 1) == 0 ? 0 : width;
                float cornerY = (i & 2) == 0 ? 0 : height;
                double[] worldCorner = pointOnPlane(matrix, width, height, cornerX,
                        cornerY, 0);
                if (worldCorner == null) return;
                double cx = worldCorner[0] * data.worldScale + data.worldCenterX;
                double cy = worldCorner[1] * data.worldScale + data.worldCenterY;
                minX = Math.min(minX, cx); maxX = Math.max(maxX, cx);
                minY = Math.min(minY, cy); maxY = Math.max(maxY, cy);
            }
            AdaptiveGrid.Lines lines = AdaptiveGrid.build(minX, minY, maxX, maxY,
                    data.worldScale / Math.min(xScreen, yScreen));
            if (lines == null) return;
            GLES20.glUseProgram(program); GLES20.glUniform1f(GLES20.glGetUniformLocation(
                    program, "linePass"), 0f);
            int positionL = GLES20.glGetAttribLocation(program, "position");
            int colorL = GLES20.glGetAttribLocation(program, "color");
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "mvp"), 1,
                    false, matrix, 0);
            GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "editDelta"), 0, 0, 0);
            // With the colour array disabled, the constant set by glVertexAttrib4f colours every
            // grid vertex.
            GLES20.glDisableVertexAttribArray(colorL);
            GLES20.glEnableVertexAttribArray(positionL); GLES20.glLineWidth(1f);
            for (int extra = 0; extra < 2; extra++) {
                gridLines.clear();
                // Each line takes five values: x1, y1, x2, y2 and a flag; a nonzero flag sends the
                // line to the second pass with the other colour.
                for (int index = 0; index < lines.values.length; index += 5) {
                    if ((lines.values[index + 4] != 0) != (extra == 1)) continue;
                    for (int vertex = 0; vertex < 2; vertex++) {
                        // Undo the world mapping used for the corners, giving drawing-local
                        // coordinates the mvp matrix expects.
                        gridLines.put((float) ((lines.values[index + vertex * 2]
                                - data.worldCenterX) / data.worldScale));
                        gridLines.put((float) ((lines.values[index + vertex * 2 + 1]
                                - data.worldCenterY) / data.worldScale));
                        gridLines.put(0f);
                    }
                }
                // Three floats per vertex; rewind so the attribute pointer reads from the first
                // vertex.
                int vertices = gridLines.position() / 3; gridLines.position(0);
                int color = AdaptiveGrid.color(displaySettings.modelColor, extra == 1);
                GLES20.glVertexAttrib4f(colorL, ((color >> 16) & 255) / 255f,
                        ((color >> 8) & 255) / 255f, (color & 255) / 255f, 1f);
                GLES20.glVertexAttribPointer(positionL, 3, GLES20.GL_FLOAT, false, 12,
                        gridLines); GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertices);
            }
            GLES20.glDisableVertexAttribArray(positionL);
        }

        void drawLines(LineBatches batches, int positionL, int colorL) {
            ByteBuffer bytes = batches.plain; bytes.position(0);
            GLES20.glEnableVertexAttribArray(positionL);
            // Each vertex is 16 bytes: three floats of position, then four normalised bytes of
            // colour at byte 12.
            GLES20.glVertexAttribPointer(positionL, 3, GLES20.GL_FLOAT, false, 16, bytes);
            bytes.position(12);
            GLES20.glEnableVertexAttribArray(colorL);
            GLES20.glVertexAttribPointer(colorL, 4, GLES20.GL_UNSIGNED_BYTE, true, 16,
                    bytes);
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, batches.plainCount);
            // Style 7 draws the lines a second time with a small screen offset
            if (displaySettings.visualStyle == 7) {
                // This sets a uniform of program, so program must be the one in use.
                int nudgeUniform = GLES20.glGetUniformLocation(program, "nudge");
                // The offset scales with density; at density 2 it is (1.3, -0.8).
                GLES20.glUniform2f(nudgeUniform, getResources().getDisplayMetrics().density * .65f,
                        getResources().getDisplayMetrics().density * -.4f);
                GLES20.glDrawArrays(GLES20.GL_LINES, 0, batches.plainCount);
                // Cleared so later draws with this program are not shifted.
                GLES20.glUniform2f(nudgeUniform, 0f, 0f);
            }
        }

        void drawStyled(float[] matrix, LineBatches batches) {
            if (batches == null || batches.styled.isEmpty()) return;
            GLES20.glUseProgram(strokeProgram); setPreviewUniform(strokeProgram);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(strokeProgram, "visualStyle"),
                    displaySettings.visualStyle);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(strokeProgram, "mvp"),
                    1, false, matrix, 0);
            GLES20.glUniform2f(GLES20.glGetUniformLocation(strokeProgram, "viewport"),
                    width, height);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(strokeProgram, "density"),
                    getResources().getDisplayMetrics().density);
            int strokeOutline = DisplaySettings.contrast(background(data));
            GLES20.glUniform3f(GLES20.glGetUniformLocation(strokeProgram, "contrast"),
                    ((strokeOutline >> 16) & 255) / 255f, ((strokeOutline >> 8) & 255)
                            / 255f, (strokeOutline & 255) / 255f);
            String[] names = {"position", "color", "start", "end", "pattern"};
            int[] componentCounts = {3, 3, 3, 3, 1}; int[] offsets = {0, 3, 6, 9, 12};
            int[] locations = new int[5];
            for (int i = 0; i < 5; i++) {
                locations[i] = GLES20.glGetAttribLocation(strokeProgram, names[i]);
                GLES20.glEnableVertexAttribArray(locations[i]);
            }
            float[] lineRange = new float[2];
            // Element 1 is the widest aliased line the driver can draw.
            GLES20.glGetFloatv(GLES20.GL_ALIASED_LINE_WIDTH_RANGE, lineRange, 0);
            int offsetUniform = GLES20.glGetUniformLocation(strokeProgram, "offset");
            for (LineBatches.Batch batch : batches.styled.values()) {
                for (int i = 0; i < 5; i++) {
                    batch.vertices.position(offsets[i]);
                    // Each stroke vertex is 13 floats or 52 bytes: position, colour, start, end
                    // and pattern.
                    GLES20.glVertexAttribPointer(locations[i], componentCounts[i],
                            GLES20.GL_FLOAT, false, 52, batch.vertices);
                }
                // Widths the driver supports are drawn in one pass at full width.
                if (lineRange[1] >= batch.width) {
                    GLES20.glLineWidth(batch.width);
                    GLES20.glUniform2f(offsetUniform, 0, 0);
                    GLES20.glDrawArrays(GLES20.GL_LINES, 0, batch.count);
                    continue;
                }
                // Wider than the driver allows: redraw thin lines at shifted offsets
                GLES20.glLineWidth(1f); GLES20.glUniform2f(offsetUniform, 0, 0);
                GLES20.glDrawArrays(GLES20.GL_LINES, 0, batch.count);
                // Width is capped at 12; e.g. width 8 gives radius 3.5, so steps 1 to 4 shift by
                // 1, 2, 3 and 3.5 in four directions, which is 16 extra draws.
                float radius = (Math.min(12, batch.width) - 1) / 2f;
                for (int step = 1; step <= Math.ceil(radius); step++) {
                    float distance = Math.min(step, radius);
                    for (int direction = 0; direction < 4; direction++) {
                        GLES20.glUniform2f(offsetUniform, direction == 0 ? distance
                                : direction == 1 ? -distance : 0, direction == 2 ? distance
                                : direction == 3 ? -distance : 0);
                        GLES20.glDrawArrays(GLES20.GL_LINES, 0, batch.count);
                    }
                }
            }
            // Later passes would otherwise inherit the last batch width.
            GLES20.glLineWidth(1f);
            for (int location : locations) GLES20.glDisableVertexAttribArray(location);
        }
    }

}
