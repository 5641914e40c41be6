/*
 * Draws a Canvas-painted overlay over the current GL framebuffer. On each draw, the caller's paint
 * callback records into a Canvas. That Canvas is scaled from view size to a texture size capped by
 * GL_MAX_TEXTURE_SIZE, and the result is blended over the frame as a full-screen textured quad.
 * After reset on API 29 or later, it first tries a HardwareRenderer that draws into a
 * SurfaceTexture. A failed hardware step other than a dropped frame switches to a software Bitmap
 * uploaded with GLUtils until the next reset. Drawing and resizing issue GL calls, so they need
 * the GL context current.
 */
package bg.zaldalix.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.HardwareRenderer;
import android.graphics.RenderNode;
import android.graphics.SurfaceTexture;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.function.Consumer;

import static android.opengl.GLES20.*;

final class CadOverlayTexture {
    private static final String TAG = "CadOverlayTexture";
    /**
     * Texture target bound for the hardware path's SurfaceTexture and sampled by the
     * samplerExternalOES program.
     */
    private static final int EXTERNAL_TEXTURE = 0x8D65;

    /**
     * Declares the uv varying at highp where the fragment stage supports it, else mediump; both
     * shaders include this same text so the declarations match.
     */
    private static final String UV =
        "#ifdef GL_FRAGMENT_PRECISION_HIGH\nvarying highp vec2 uv;\n#else\n" +
        "varying mediump vec2 uv;\n#endif\n";

    /**
     * Maps quad corners from -1..1 to 0..1, then through texTransform, so one shader serves both
     * the SurfaceTexture matrix and BITMAP_TRANSFORM.
     */
    private static final String VERTEX =
        "attribute vec2 position;" +
        "uniform mat4 texTransform;\n" +
        UV +
        "void main(){" +
            "gl_Position=vec4(position,0.,1.);" +
            "uv=(texTransform*vec4(position*.5+vec2(.5),0.,1.)).xy;" +
        "}";

    /**
     * Column-major matrix sending (s, t) to (s, 1 - t): corner (-1, -1) becomes (0, 0) and then
     * (0, 1), so bitmap row 0, uploaded at t = 0, lands at the top of the screen.
     */
    private static final float[] BITMAP_TRANSFORM = new float[] {
        1f, 0f, 0f, 0f,
        0f, -1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 1f, 0f, 1f
    };

    /**
     * Four 2-float vertices, 32 bytes, in native order as GL client arrays require.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(32)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * False until reset is called, so a new instance draws with bitmaps only; disableHardware
     * clears it until the next reset.
     */
    private boolean tryHardware;

    private Hardware hardware;
    private Program hardwareProgram;

    private Program bitmapProgram;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private int bitmapTexture;

    /**
     * View size the caller paints in; zero forces resize on the next draw.
     */
    private int width;
    private int height;
    /**
     * Backing size, equal to the view size or scaled down to fit the GL limit.
     */
    private int textureWidth;
    private int textureHeight;

    CadOverlayTexture() {
        // Order (-1,-1), (1,-1), (-1,1), (1,1) covers clip space with two triangles as a triangle
        // strip.
        quad.put(new float[] {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f}).position(0);
    }

    void reset() {
        release();
        // HardwareRenderer exists only from API 29.
        tryHardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    void release() {
        closeHardware();
        closeBitmap();
        bitmapTexture = 0;
        bitmapProgram = null;
        hardwareProgram = null;
        // Zero size makes the next draw call resize, which recomputes texture sizes.
        height = width = 0;
    }

    void draw(int width, int height, Consumer<Canvas> paint) {
        // Empty or negative view sizes draw nothing.
        if (width <= 0 || height <= 0) return;
        if (this.width != width || this.height != height) resize(width, height);
        // When the hardware attempt returns false, the bitmap path draws this same frame.
        if (!tryHardware || !drawHardware(paint)) drawBitmap(paint);
    }

    private void resize(int width, int height) {
        // Drops size-dependent targets; drawHardware and drawBitmap recreate them lazily at the
        // new size.
        discardHardwareTarget();
        deleteTexture(bitmapTexture);
        closeBitmap();
        bitmapTexture = 0;
        this.width = width;
        this.height = height;
        int[] maximum = new int[1];
        glGetIntegerv(GL_MAX_TEXTURE_SIZE, maximum, 0);
        // Example: a limit of 4096 and an 8192 by 3000 view give scale 0.5 and a 4096 by 1500
        // texture; views within the limit keep scale 1.
        float scale = Math.min(1f, maximum[0] / (float) Math.max(width, height));
        textureWidth = Math.max(1, Math.round(width * scale));
        textureHeight = Math.max(1, Math.round(height * scale));
    }

    /**
     * Returns false when this frame was not drawn so the caller falls back to the bitmap;
     * exceptions from the paint callback propagate instead.
     */
    private boolean drawHardware(Consumer<Canvas> paint) {
        Canvas canvas;
        try {
            // Program and renderer are created lazily; a failure here or in beginRecording
            // disables the hardware path.
            if (hardware == null) {
                if (hardwareProgram == null) hardwareProgram = new Program(true);
                hardware = new Hardware();
                hardware.open(textureWidth, textureHeight);
            }
            canvas = hardware.begin();
        } catch (RuntimeException error) {
            disableHardware(error);
            return false;
        }
        try {
            paint(canvas, paint);
        } catch (RuntimeException | Error error) {
            try {
                hardware.end();
            } catch (RuntimeException closeError) {
                error.addSuppressed(closeError);
            }
            throw error;
        }
        try {
            hardware.end();
            int result = hardware.submit();
            // A dropped frame only discards the target, which is rebuilt on the next draw;
            // hardware stays enabled.
            if (Hardware.dropped(result)) {
                discardHardwareTarget();
                return false;
            }
            // Any result bit besides SYNC_REDRAW_REQUESTED counts as a failure.
            if (!Hardware.submitted(result)) {
                Log.w(TAG, "Using the bitmap drawing layer after hardware render result " + result);
                disableHardware(null);
                return false;
            }
            // A zero or repeated timestamp means no new buffer reached the SurfaceTexture, so
            // compositing would show stale or empty content.
            if (!hardware.latch()) {
                Log.w(TAG,
                    "Using the bitmap drawing layer after no new hardware buffer was acquired");
                disableHardware(null);
                return false;
            }
            composite(hardwareProgram, EXTERNAL_TEXTURE, hardware.name, hardware.transform);
        } catch (RuntimeException error) {
            disableHardware(error);
            return false;
        }

        try {
            // The frame is already composited, so a failure here only disables hardware for later
            // frames and still returns true.
            hardware.releaseImage();
        } catch (RuntimeException error) {
            disableHardware(error);
        }
        return true;
    }

    private void drawBitmap(Consumer<Canvas> paint) {
        if (bitmapProgram == null) bitmapProgram = new Program(false);

        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }
        // Clears to transparent so pixels from the previous frame do not persist.
        bitmap.eraseColor(0);
        paint(bitmapCanvas, paint);

        glActiveTexture(GL_TEXTURE0);
        // Storage is allocated with texImage2D once per texture, and later frames overwrite it
        // with texSubImage2D; resize drops the texture and bitmap together, so their sizes stay
        // equal.
        if (bitmapTexture == 0) {
            bitmapTexture = texture(GL_TEXTURE_2D);
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            glBindTexture(GL_TEXTURE_2D, bitmapTexture);
            GLUtils.texSubImage2D(GL_TEXTURE_2D, 0, 0, 0, bitmap);
        }

        composite(bitmapProgram, GL_TEXTURE_2D, bitmapTexture, BITMAP_TRANSFORM);
    }

    private void paint(Canvas canvas, Consumer<Canvas> paint) {
        int saved = canvas.save();
        try {
            // Callers paint in view pixels; this scale maps them onto the texture, e.g. 4096 /
            // 8192 = 0.5.
            canvas.scale(textureWidth / (float) width, textureHeight / (float) height);
            paint.accept(canvas);
        } finally {
            // Restoring to the saved count undoes the scale and any saves the callback left
            // unbalanced.
            canvas.restoreToCount(saved);
        }
    }

    private void composite(Program program, int target, int texture, float[] transform) {
        glUseProgram(program.name);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(target, texture);
        glUniform1i(program.image, 0);
        glUniformMatrix4fv(program.transform, 1, false, transform, 0);
        // Client-side vertex pointers are used only while no array buffer is bound.
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glEnableVertexAttribArray(program.position);
        glVertexAttribPointer(program.position, 2, GL_FLOAT, false, 0, quad);
        glEnable(GL_BLEND);
        // GL_ONE for the source expects premultiplied alpha, which Canvas output uses; transparent
        // areas leave the frame unchanged.
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        // Leaves blending disabled, the attribute off and the texture unbound on return, whatever
        // the caller's state was before.
        glDisable(GL_BLEND);
        glDisableVertexAttribArray(program.position);
        glBindTexture(target, 0);
    }

    private void disableHardware(RuntimeException error) {
        // error is null when the failure came from a result code rather than an exception.
        if (error != null) Log.w(TAG, "Using the bitmap drawing layer", error);
        discardHardwareTarget();
        if (hardwareProgram != null) glDeleteProgram(hardwareProgram.name);
        hardwareProgram = null;
        tryHardware = false;
    }

    private void discardHardwareTarget() {
        if (hardware == null) return;
        // Captures the texture name before close, which does not delete it.
        int texture = hardware.name;
        closeHardware();
        deleteTexture(texture);
    }

    private void closeHardware() {
        if (hardware != null) hardware.close();
        hardware = null;
    }

    private void closeBitmap() {
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
        bitmapCanvas = null;
    }

    private static int texture(int target) {
        int[] names = new int[1];
        glActiveTexture(GL_TEXTURE0);
        glGenTextures(1, names, 0);
        glBindTexture(target, names[0]);
        glTexParameteri(target, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(target, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(target, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(target, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        return names[0];
    }

    private static void deleteTexture(int texture) {
        // Name zero means no texture, so nothing is deleted.
        if (texture != 0) glDeleteTextures(1, new int[] {texture}, 0);
    }

    private static int shader(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        int[] status = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
        // On compile failure the shader is deleted and its info log thrown; callers catch this as
        // a RuntimeException.
        if (status[0] == 0) {
            String error = glGetShaderInfoLog(shader);
            glDeleteShader(shader);
            throw new IllegalStateException(error);
        }
        return shader;
    }

    /**
     * Owns one render target: a RenderNode recorded through a Canvas, drawn by a HardwareRenderer
     * into a Surface backed by a SurfaceTexture on texture name. Calls go open, then per frame
     * begin, end, submit, latch and releaseImage.
     */
    private static final class Hardware {
        final float[] transform = new float[16];
        SurfaceTexture image;
        Surface surface;
        RenderNode node;
        HardwareRenderer renderer;
        int name;
        /**
         * Timestamp of the last latched buffer, used to tell a new frame from a repeat.
         */
        long timestamp;

        void open(int width, int height) {
            name = texture(EXTERNAL_TEXTURE);
            image = new SurfaceTexture(name);
            // Buffer size matches the node bounds so the texture holds exactly the requested size.
            image.setDefaultBufferSize(width, height);
            surface = new Surface(image);
            node = new RenderNode("CAD overlay");
            node.setPosition(0, 0, width, height);
            renderer = new HardwareRenderer();
            // Non-opaque so unpainted areas stay transparent.
            renderer.setOpaque(false);
            renderer.setContentRoot(node);
            renderer.setSurface(surface);
        }

        Canvas begin() {
            return node.beginRecording();
        }

        void end() {
            node.endRecording();
        }

        int submit() {
            // setWaitForPresent makes syncAndDraw block until the frame is presented, so latch can
            // find the buffer right after.
            return renderer.createRenderRequest()
                .setVsyncTime(System.nanoTime())
                .setWaitForPresent(true)
                .syncAndDraw();
        }

        boolean latch() {
            // Binds the newest buffer to name; it needs the GL context that owns that texture.
            image.updateTexImage();
            long next = image.getTimestamp();
            if (next == 0 || next == timestamp) return false;
            timestamp = next;
            // The matrix feeds texTransform so sampling follows the buffer's orientation and crop.
            image.getTransformMatrix(transform);
            return true;
        }

        void releaseImage() {
            image.releaseTexImage();
        }

        void close() {
            if (renderer != null) renderer.destroy();
            if (surface != null) surface.release();
            if (image != null) image.release();
        }

        static boolean dropped(int result) {
            return result == HardwareRenderer.SYNC_FRAME_DROPPED;
        }

        static boolean submitted(int result) {
            // Example: SYNC_OK (0) and SYNC_REDRAW_REQUESTED alone pass; any other bit fails.
            return (result & ~HardwareRenderer.SYNC_REDRAW_REQUESTED) == 0;
        }
    }

    /**
     * Linked shader program with its attribute and uniform locations; external selects
     * samplerExternalOES and its extension, otherwise sampler2D.
     */
    private static final class Program {
        final int name;
        final int position;
        final int image;
        final int transform;

        Program(boolean external) {
            String extension = external
                ? "#extension GL_OES_EGL_image_external : require\n"
                : "";
            String type = external ? "samplerExternalOES" : "sampler2D";
            int vertex = shader(GL_VERTEX_SHADER, VERTEX);
            int fragment = 0;
            try {
                fragment = shader(GL_FRAGMENT_SHADER, extension +
                    "precision mediump float;\n" +
                    UV +
                    "uniform lowp " + type + " image;" +
                    "void main(){gl_FragColor=texture2D(image,uv);}"
                );
                name = glCreateProgram();
                glAttachShader(name, vertex);
                glAttachShader(name, fragment);
                glLinkProgram(name);
                int[] status = new int[1];
                glGetProgramiv(name, GL_LINK_STATUS, status, 0);
                if (status[0] == 0) {
                    String error = glGetProgramInfoLog(name);
                    glDeleteProgram(name);
                    throw new IllegalStateException(error);
                }
            } finally {
                // Shaders are deleted whether linking succeeds or not; a linked program keeps its
                // attached shaders usable.
                glDeleteShader(vertex);
                if (fragment != 0) glDeleteShader(fragment);
            }
            position = glGetAttribLocation(name, "position");
            image = glGetUniformLocation(name, "image");
            transform = glGetUniformLocation(name, "texTransform");
        }
    }
}
