/*
 * Packs the line segments of a DrawingData range into direct, native-order buffers for drawing.
 * Lines go either to one plain vertex stream or to styled batches grouped by pixel width. The
 * constructor first counts lines to size the buffers, then fills them in a second pass. refresh
 * rewrites positions and select rewrites colors by replaying the same line order and keeping a
 * running offset per width. Their writes therefore land where the constructor put each line. Only
 * lines whose curve flag equals curveOnly are included.
 */
package bg.zaldalix.viewer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class LineBatches
{
    /**
     * Styled batches keyed by pixel width, iterated in ascending width order.
     */
    final TreeMap<Integer, Batch> styled = new TreeMap<>();
    /**
     * Plain vertices take 16 bytes each: three position floats, then red, green, blue and a flag
     * byte.
     */
    final ByteBuffer plain;
    /**
     * plainCount counts vertices, two per plain line; first and last bound the half-open line
     * range.
     */
    final int plainCount, first, last;
    final boolean curveOnly;

    final float density;

    LineBatches(DrawingData d, float dp)
    {
        this(d, dp, 0, d.lineCount());
    }

    LineBatches(DrawingData d, float dp, int first, int last)
    {
        this(d, dp, first, last, false);
    }

    LineBatches(DrawingData d, float dp, int first, int last, boolean curve)
    {
        curveOnly = curve;
        density = dp;
        this.first = first;
        this.last = last;
        TreeMap<Integer, Integer> widths = new TreeMap<>();
        int plainLines = 0;
        for (int i = first; i < last; i++)
        {
            // Lines with the other curve flag are left out of these batches.
            if (d.curveLines.get(i) != curve) continue;
            if (styled(d, i))
            {
                int w = width(d.lineWeight(i), dp);
                widths.put(w, widths.getOrDefault(w, 0) + 1);
            }
            else plainLines++;
        }
        // Allocating at least 16 bytes keeps the buffer non-empty when there are no plain lines.
        plain = ByteBuffer.allocateDirect(Math.max(16, plainLines * 32)).order(ByteOrder.nativeOrder());
        plainCount = plainLines * 2;
        for (Map.Entry<Integer,Integer> e: widths.entrySet())
            styled.put(e.getKey(), new Batch(e.getKey(), e.getValue()));

        // This pass must skip and route lines exactly as the counting pass did, so each buffer
        // fills to its computed size.
        for (int i = first; i < last; i++)
        {
            if (d.curveLines.get(i) != curve) continue;
            int c = d.lineColor(i);
            if (!styled(d, i))
            {
                for (int v = 0; v < 2; v++)
                {
                    for (int k = 0; k < 3; k++) plain.putFloat(d.coordinate(i, v, k));
                    color(plain, plain.position(), c, d.lineAdaptive(i), d.surfaceLines.get(i));
                    // color writes by absolute index, so the position is moved past the four color
                    // bytes by hand.
                    plain.position(plain.position() + 4);
                }
                continue;
            }
            Batch b = styled.get(width(d.lineWeight(i), dp));
            for (int v = 0; v < 2; v++)
            {
                for (int k = 0; k < 3; k++) b.vertices.put(d.coordinate(i, v, k));
                // Each styled vertex is 13 floats: its position, a color whose red is -1 when
                // adaptive, both segment endpoints, and the pattern with 16 added for surface
                // lines. That makes 26 floats per line.
                b.vertices.put(d.lineAdaptive(i) ? -1f : ((c >> 16) & 255) / 255f)
                    .put(((c >> 8) & 255) / 255f)
                    .put((c & 255) / 255f);
                for (int w = 0; w < 2; w++)
                    for (int k = 0; k < 3; k++)
                        b.vertices.put(d.coordinate(i, w, k));
                b.vertices.put(d.linePattern(i) + (d.surfaceLines.get(i) ? 16f : 0f));
                // count grows per vertex, so it ends at twice the line count.
                b.count++;
            }
        }
        // Rewinding lets readers consume each buffer from its start.
        plain.position(0);
        for (Batch b: styled.values()) b.vertices.position(0);
    }

    static FloatBuffer buffer(int floats)
    {
        // The size is given in floats, with a minimum of seven so an empty batch still gets a
        // buffer.
        return ByteBuffer.allocateDirect(Math.max(7, floats) * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private static int width(float weight, float dp)
    {
        // For example, weight 0.5 at density 2 gives round(4) = 4 pixels, while weight 5 gives 40,
        // capped at round(24) = 24.
        if (weight < 0f) return 1;
        // Pixel width scales with density and is capped at 12 dp.
        return Math.max(1, Math.min(Math.round(12f * dp), Math.round(weight * 4f * dp)));
    }

    private static boolean styled(DrawingData d, int index)
    {
        // A line goes to the plain stream only when its weight is below -1 and its pattern is not
        // positive.
        return d.lineWeight(index) >= -1f || d.linePattern(index) > 0f;
    }

    static void color(ByteBuffer b, int offset, int c, boolean adaptive)
    {
        color(b, offset, c, adaptive, false);
    }

    /**
     * In the flag byte, bit 1 marks adaptive color and bit 4 a surface line; select also sets bit
     * 2 for selection.
     */
    static void color(ByteBuffer b, int offset, int c, boolean adaptive, boolean surface)
    {
        b.put(offset, (byte) (c >> 16)).put(offset + 1, (byte) (c >> 8)).put(offset + 2, (byte) c);
        b.put(offset + 3, (byte) ((adaptive ? 1 : 0) | (surface ? 4 : 0)));
    }

    /// Rewrites the vertex coordinates in place; lines whose owner is hidden
    /// are moved far out of view.
    void refresh(DrawingData d)
    {
        int plainOffset = 0;
        // Holds the next free float index per width batch, rebuilt by visiting lines in
        // construction order. This only matches while each line keeps its curve flag, style and
        // width.
        HashMap<Integer, Integer> written = new HashMap<>();
        // The bound also stops at the current line count, in case there are now fewer lines.
        for (int i = first; i < Math.min(last, d.lineCount()); i++)
        {
            if (d.curveLines.get(i) != curveOnly) continue;
            boolean visible = d.isOwnerVisible(d.lineOwner(i));
            if (!styled(d, i))
            {
                for (int vertex = 0; vertex < 2; vertex++)
                    for (int coordinate = 0; coordinate < 3; coordinate++)
                        plain.putFloat(plainOffset + vertex * 16 + coordinate * 4,
                            visible ? d.coordinate(i, vertex, coordinate) : 1e20f);
                plainOffset += 32;
                continue;
            }
            int width = width(d.lineWeight(i), density);
            int offset = written.getOrDefault(width, 0);
            Batch out = styled.get(width);
            for (int vertex = 0; vertex < 2; vertex++)
            {
                for (int coordinate = 0; coordinate < 3; coordinate++)
                    out.vertices.put(offset + vertex * 13 + coordinate,
                        visible ? d.coordinate(i, vertex, coordinate) : 1e20f);
                for (int endpoint = 0; endpoint < 2; endpoint++)
                    for (int coordinate = 0; coordinate < 3; coordinate++)
                        out.vertices.put(offset + vertex * 13 + 6 + endpoint * 3 + coordinate,
                            visible ? d.coordinate(i, endpoint, coordinate) : 1e20f);
            }
            // Advance by one styled line of 26 floats.
            written.put(width, offset + 26);
        }
    }

    void select(DrawingData d, BitSet selected)
    {
        int plainOffset = 0;
        HashMap<Integer, Integer> written = new HashMap<>();
        for (int i = first; i < Math.min(last, d.lineCount()); i++)
        {
            if (d.curveLines.get(i) != curveOnly) continue;
            // Lines with a negative owner are never selected.
            boolean on = d.lineOwner(i) >= 0 && selected.get(d.lineOwner(i));
            boolean adaptive = !on && d.lineAdaptive(i);
            // Selected lines take a fixed highlight color and lose the adaptive flag.
            int color = on ? 0xffffA600 : d.lineColor(i);
            if (!styled(d, i))
            {
                color(plain, plainOffset + 12, color, adaptive, d.surfaceLines.get(i));
                color(plain, plainOffset + 28, color, adaptive, d.surfaceLines.get(i));
                if (on)
                {
                    // This replaces the flag byte that color just wrote, setting selection bit 2
                    // and dropping the adaptive bit.
                    plain.put(plainOffset + 15, (byte) (2 | (d.surfaceLines.get(i) ? 4 : 0)));
                    plain.put(plainOffset + 31, (byte) (2 | (d.surfaceLines.get(i) ? 4 : 0)));
                }
                plainOffset += 32;
                continue;
            }
            int width = width(d.lineWeight(i), density);
            int offset = written.getOrDefault(width, 0);
            Batch out = styled.get(width);
            for (int v = 0; v < 2; v++)
            {
                // A red of 2 marks a selected styled vertex and -1 an adaptive one; position,
                // endpoint and pattern floats are left untouched.
                out.vertices.put(offset + v * 13 + 3, on ? 2f : (adaptive ? -1f : ((color >> 16) & 255) / 255f));
                out.vertices.put(offset + v * 13 + 4, ((color >> 8) & 255) / 255f);
                out.vertices.put(offset + v * 13 + 5, (color & 255) / 255f);
            }
            written.put(width, offset + 26);
        }
    }

    /**
     * One draw batch of styled lines that share a pixel width.
     */
    static final class Batch
    {
        final FloatBuffer vertices;
        final int width;
        /**
         * Number of vertices written, two per line.
         */
        int count;

        Batch(int width, int lines)
        {
            this.width = width;
            vertices = buffer(lines * 26);
        }
    }
}
