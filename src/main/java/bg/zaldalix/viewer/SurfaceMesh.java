package bg.zaldalix.viewer;

import java.nio.FloatBuffer;
import java.util.BitSet;

/**
 * The fill triangles flagged in surfaceTriangles, laid out for the surface program: 10 floats a
 * vertex (position xyz, flat normal xyz, RGBA). A red above 1.5 marks a selected owner.
 */
final class SurfaceMesh {
    final int[] triangles;
    final int count;
    final FloatBuffer vertices;

    SurfaceMesh(DrawingData data) {
        triangles = new int[data.surfaceTriangles.cardinality()];
        count = triangles.length * 3;
        vertices = LineBatches.buffer(count * 10);
        update(data, new BitSet());
    }

    /** Rewrites positions and normals (hidden owners far outside the view), then the colours. */
    void update(DrawingData data, BitSet selected) {
        int t = 0;
        for (int i = data.surfaceTriangles.nextSetBit(0); i >= 0 && t < triangles.length;
                i = data.surfaceTriangles.nextSetBit(i + 1)) triangles[t++] = i;
        float[] f = data.fills;
        for (t = 0; t < triangles.length; t++) {
            int in = triangles[t] * 21;
            float ax = f[in + 7] - f[in], ay = f[in + 8] - f[in + 1], az = f[in + 9] - f[in + 2];
            float bx = f[in + 14] - f[in], by = f[in + 15] - f[in + 1], bz = f[in + 16] - f[in + 2];
            float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A degenerate triangle faces the viewer of a Top view.
            if (length < 1e-20f) { nx = 0; ny = 0; nz = 1; length = 1; }
            for (int v = 0; v < 3; v++) {
                int out = (t * 3 + v) * 10, at = in + v * 7;
                boolean hidden = !data.isOwnerVisible(Math.round(f[at + 6]));
                for (int c = 0; c < 3; c++) vertices.put(out + c, hidden ? 1.0e20f : f[at + c]);
                vertices.put(out + 3, nx / length);
                vertices.put(out + 4, ny / length);
                vertices.put(out + 5, nz / length);
            }
        }
        select(data, selected);
    }

    /** Selected owners get a red of 2; the others get their fill colour back. */
    void select(DrawingData data, BitSet selected) {
        float[] f = data.fills;
        for (int t = 0; t < triangles.length; t++) {
            for (int v = 0; v < 3; v++) {
                int out = (t * 3 + v) * 10, at = triangles[t] * 21 + v * 7;
                int owner = Math.round(f[at + 6]);
                vertices.put(out + 6, owner >= 0 && selected.get(owner) ? 2f : f[at + 3]);
                vertices.put(out + 7, f[at + 4]);
                vertices.put(out + 8, f[at + 5]);
                vertices.put(out + 9, 1f);
            }
        }
    }
}
