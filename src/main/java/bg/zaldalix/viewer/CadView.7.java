package bg.zaldalix.viewer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.BitSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class CadView extends GLSurfaceView {
    private volatile int contentTop;
    private volatile int contentBottom;
    private volatile boolean editing;
    private volatile float zoom = 1f;
    private volatile float panX;
    private volatile float panY;
    private volatile float yaw = -35f;
    private volatile float pitch = -60f;
    private volatile float[] movePreview;
    private volatile boolean moveSnapNeedsRefresh;

    public volatile Frame frame;
    private Runnable repaint;
    private volatile BitSet selectedOwners = new BitSet();
    private final Runnable refineMesh = this::refineMesh;

    private volatile DisplaySettings displaySettings = new DisplaySettings();

    /**
     * Pairs the matrix used for a frame with the drawing data it showed.
     */
    public static final class Frame {
        final float[] matrix;
        final DrawingData data;

        Frame(float[] matrix, DrawingData data) {
            this.matrix = matrix;
            this.data = data;
        }
    }

    private final class RendererImpl implements GLSurfaceView.Renderer {
        final CadOverlayTexture overlayTexture = new CadOverlayTexture();
        final DocumentOverlay documentOverlay = new DocumentOverlay();
        DrawingData data;
        LineBatches batches;
        LineBatches curveBatches;
        SurfaceMesh surfaces;
        BitSet selection = new BitSet();
        FloatBuffer paper, fills;
        ByteBuffer vertices;
        int fillVertices;
        final ArrayList<int[]> flatRanges = new ArrayList<>();
        float[] renderDelta;
        int width = 1, height = 1, program, surfaceProgram, strokeProgram;
        final ArrayList<LineBatches> appendedBatches = new ArrayList<>();

        /**
         * Brings GPU-side geometry in line with the current drawing data. Does nothing until both
         * data and the first line batch exist.
         */
        void refreshGeometry() {
            if (data == null || batches == null) return;
            // The mesh is rebuilt only when the surface-triangle count changes. Otherwise only its
            // selection state is updated.
            if (surfaces == null || surfaces.triangles.length != data.surfaceTriangles.cardinality())
                surfaces = new SurfaceMesh(data);
            else surfaces.update(data, selectedOwners);
            if (curveBatches != null) {
                // A change in line count makes the curve batch stale, so it is rebuilt over all
                // lines.
                if (curveBatches.last != data.lineCount())
                    curveBatches = new LineBatches(data, getResources().getDisplayMetrics().density,
                            0, data.lineCount(), true);
                curveBatches.refresh(data);
                curveBatches.select(data, selectedOwners);
            }
            // Collect the runs of fill triangles that are not part of a shaded surface.
            flatRanges.clear();
            // Triangles are 21 floats, seven per vertex. Each pass finds the next run of clear
            // bits and stores it as {first vertex, vertex count}. For 6 triangles with bits 2 and
            // 3 set, this gives {0,6} and {12,6}. Taking the larger of end and first+1 keeps the
            // loop moving when a run is empty.
            for (int start = 0; start < data.fills.length / 21;) {
                int first = data.surfaceTriangles.nextClearBit(start),
                        stop = data.surfaceTriangles.nextSetBit(first);
                int end = stop < 0 ? data.fills.length / 21
                        : Math.min(stop, data.fills.length / 21);
                if (end > first) flatRanges.add(
                        new int[] {first * 3, (end - first) * 3});
                start = Math.max(end, first + 1);
            }
            // Lines added since the newest batch get a new batch covering only that range. Earlier
            // batches are refreshed but never rebuilt.
            LineBatches last = appendedBatches.isEmpty()
                    ? batches : appendedBatches.get(appendedBatches.size() - 1);
            if (data.lineCount() > last.last)
                appendedBatches.add(new LineBatches(data,
                        getResources().getDisplayMetrics().density,
                        last.last, data.lineCount()));
            batches.refresh(data);
            for (LineBatches u : appendedBatches) u.refresh(data);
            // The buffer is reallocated and fully copied only when it is too small, so a larger
            // buffer is reused as is.
            if (fills.capacity() < data.fills.length) {
                fills = LineBatches.buffer(data.fills.length);
                fills.put(data.fills).position(0);
            }
            fillVertices = data.fills.length / 7;
            // Vertices of hidden owners are moved far outside the view.
            for (int i = 0; i < data.fills.length; i += 7) {
                boolean hidden = !data.isOwnerVisible(Math.round(data.fills[i + 6]));
                for (int c = 0; c < 3; c++)
                    fills.put(i + c, hidden ? 1.0e20f : data.fills[i + c]);
            }
        }

        private int shader(int type, String source) {
            int s = GLES20.glCreateShader(type);
            GLES20.glShaderSource(s, source);
            GLES20.glCompileShader(s);
            int[] ok = new int[1];
            GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
            if (ok[0] == 0) throw new IllegalStateException(GLES20.glGetShaderInfoLog(s));
            return s;
        }

        @Override public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // A new surface means a new GL context, so the overlay texture from the old one must
            // be dropped.
            overlayTexture.reset();
            int vs = shader(GLES20.GL_VERTEX_SHADER,
                    "uniform mat4 mvp;uniform vec3 contrast,editDelta;uniform float linePass,visualStyle;"
                            + "uniform vec2 viewport,nudge;"
                            + "attribute vec3 position;attribute vec4 color;varying vec3 rgb;"
                            + "void main(){float flags=floor(color.a*255.0+0.5);"
                            + "bool selected=linePass>0.5?mod(floor(flags/2.0),2.0)>0.5:color.r>1.5;"
                            + "bool adaptive=linePass>0.5?mod(flags,2.0)>0.5:color.r<0.0;"
                            + "bool surface=mod(floor(flags/4.0),2.0)>0.5;"
                            + "gl_Position=mvp*vec4(position+(selected?editDelta:vec3(0.0)),1.0);"
                            + "if(linePass>0.5&&surface&&(visualStyle==3.0||visualStyle==4.0||visualStyle==6.0"
                            + "))gl_Position=vec4(2.0,2.0,2.0,1.0);"
                            + "if(linePass>0.5)gl_Position.xy+=nudge*2.0/viewport*gl_Position.w;"
                            + "rgb=adaptive?contrast:vec3(min(color.r,1.0),color.gb);"
                            + "if(linePass>0.5&&!selected&&(visualStyle==2.0||visualStyle==7.0))"
                            + "rgb=contrast;"
                            + "if(linePass>0.5&&!selected&&visualStyle==6.0)rgb=vec3("
                            + "dot(rgb,vec3(0.2126,0.7152,0.0722)));}");
            int fs = shader(GLES20.GL_FRAGMENT_SHADER,
                    "precision mediump float;varying vec3 rgb;"
                            + "void main(){gl_FragColor=vec4(rgb,1.0);}");
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vs);
            GLES20.glAttachShader(program, fs);
            GLES20.glLinkProgram(program);
            int[] ok = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0);
            if (ok[0] == 0)
                throw new IllegalStateException(GLES20.glGetProgramInfoLog(program));
            // Shaders can be deleted once linked. They are freed along with the program.
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);

            int sv = shader(GLES20.GL_VERTEX_SHADER,
                    "uniform float visualStyle;uniform mat4 mvp;uniform vec2 viewport;uniform vec2 offset;"
                            + "uniform vec3 contrast,editDelta;"
                            + "attribute vec3 position,color,start,end;attribute float pattern;"
                            + "varying vec3 rgb;varying vec2 origin,direction;varying float pat;"
                            + "void main(){vec3 move=color.r>1.5?editDelta:vec3(0.0);"
                            + "vec4 s=mvp*vec4(start+move,1.0),e=mvp*vec4(end+move,1.0);"
                            + "origin=(s.xy/s.w*0.5+0.5)*viewport;"
                            + "vec2 delta=(e.xy/e.w-s.xy/s.w)*viewport;"
                            + "direction=delta/max(length(delta),0.0001);pat=mod(pattern,16.0);"
                            + "rgb=color.r<0.0?contrast:vec3(min(color.r,1.0),color.gb);"
                            + "if(color.r<1.5&&(visualStyle==2.0||visualStyle==7.0))rgb=contrast;"
                            + "if(color.r<1.5&&visualStyle==6.0)rgb=vec3("
                            + "dot(rgb,vec3(0.2126,0.7152,0.0722)));"
                            + "gl_Position=mvp*vec4(position+move,1.0);"
                            + "if(pattern>=16.0&&(visualStyle==3.0||visualStyle==4.0||"
                            + "visualStyle==6.0))gl_Position=vec4(2.0,2.0,2.0,1.0);"
                            + "gl_Position.xy+=offset*2.0/viewport*gl_Position.w;}");
            int sf = shader(GLES20.GL_FRAGMENT_SHADER,
                    "precision mediump float;uniform float density;"
                            + "varying vec3 rgb;varying vec2 origin,direction;varying float pat;"
                            + "void main(){float x=abs(dot(gl_FragCoord.xy-origin,direction))"
                            + "/density;bool gap=false;"
                            + "if(pat>4.5)gap=mod(x,8.0)>2.0;"
                            + "else if(pat>3.5){float t=mod(x,24.0);"
                            + "gap=(t>12.0&&t<16.0)||t>18.0;}"
                            + "else if(pat>2.5){float t=mod(x,34.0);"
                            + "gap=(t>20.0&&t<26.0)||t>28.0;}"
                            + "else if(pat>1.5)gap=mod(x,12.0)>6.0;"
                            + "else if(pat>0.5)gap=mod(x,20.0)>12.0;if(gap)discard;"
                            + "gl_FragColor=vec4(rgb,1.0);}");
            strokeProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(strokeProgram, sv);
            GLES20.glAttachShader(strokeProgram, sf);
            GLES20.glLinkProgram(strokeProgram);
            GLES20.glGetProgramiv(strokeProgram, GLES20.GL_LINK_STATUS, ok, 0);
            if (ok[0] == 0)
                throw new IllegalStateException(GLES20.glGetProgramInfoLog(strokeProgram));
            GLES20.glDeleteShader(sv);
            GLES20.glDeleteShader(sf);

            int tv = shader(GLES20.GL_VERTEX_SHADER,
                    "uniform mat4 mvp,view;uniform vec3 editDelta,contrast;"
                            + "attribute vec3 position,normal;attribute vec4 color;"
                            + "varying vec3 rgb,n;varying float selected;"
                            + "void main(){selected=color.r>1.5?1.0:0.0;rgb=color.r<0.0?contrast:vec3(min(color.r,1.0),color.gb);n=mat3(view)*normal;"
                            + "gl_Position=mvp*vec4(position+(selected>0.5?editDelta:vec3(0.0)),1.0);}");
            int tf = shader(GLES20.GL_FRAGMENT_SHADER,
                    "precision mediump float;uniform float visualStyle;"
                            + "uniform vec3 backdrop;"
                            + "varying vec3 rgb,n;varying float selected;void main(){"
                            + "vec3 normal=normalize(n);if(normal.z<0.0)normal=-normal;"
                            + "vec3 light=normalize(vec3(-0.4,0.65,0.85));"
                            + "float diffuse=max(0.0,dot(normal,light));"
                            + "vec3 color=rgb*(0.24+0.76*diffuse);float alpha=1.0;"
                            + "if(visualStyle==1.0){float tone=floor(diffuse*3.0+0.5)/3.0;"
                            + "color=mix(rgb*vec3(0.45,0.55,0.85),"
                            + "mix(rgb,vec3(1.0,0.85,0.6),0.24),tone);}"
                            + "if(visualStyle==2.0)color=backdrop;"
                            + "if(visualStyle==3.0){vec3 halfLight=normalize(light+"
                            + "vec3(0.0,0.0,1.0));"
                            + "color=rgb*(0.15+0.85*diffuse)+vec3(0.48)*"
                            + "pow(max(dot(normal,halfLight),0.0),28.0);}"
                            + "if(visualStyle==6.0)color=vec3(dot(rgb,vec3("
                            + "0.2126,0.7152,0.0722)))*(0.24+0.76*diffuse);"
                            + "if(visualStyle==7.0)color=mix(backdrop,rgb,0.16)"
                            + "*(0.83+0.17*diffuse);"
                            + "if(visualStyle==9.0){alpha=0.25;color=rgb*"
                            + "(0.5+0.5*diffuse);}" +
                            "if(selected>0.5){color=vec3(1.0,0.65,0.0);"
                            + "if(visualStyle==9.0)alpha=0.48;}"
                            + "gl_FragColor=vec4(clamp(color,0.0,1.0),alpha);}");
            surfaceProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(surfaceProgram, tv);
            GLES20.glAttachShader(surfaceProgram, tf);
            GLES20.glLinkProgram(surfaceProgram);
            GLES20.glGetProgramiv(surfaceProgram, GLES20.GL_LINK_STATUS, ok, 0);
            if (ok[0] == 0)
                throw new IllegalStateException(GLES20.glGetProgramInfoLog(surfaceProgram));
            GLES20.glDeleteShader(tv);
            GLES20.glDeleteShader(tf);
            GLES20.glClearColor(0.025f, 0.035f, 0.05f, 1);
        }

        @Override public void onSurfaceChanged(GL10 unused, int w, int h) {
            width = w;
            // Height is kept at least 1 because the projection divides by it.
            height = Math.max(1, h);
            GLES20.glViewport(0, 0, w, h);
        }

        @Override public void onDrawFrame(GL10 unused) {
            // Read once per frame so every pass, and the overlay, use the same move offset.
            renderDelta = movePreview;
            GLES20.glDepthMask(true);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDisable(0x8037);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            // While a paper sheet is shown, the area around it is cleared with the surround color
            // rather than the drawing background.
            int color = paper != null ? displaySettings.surroundColor : background(data);
            GLES20.glClearColor(((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            float top = contentTop, bottom = contentBottom, total = top + bottom;
            // Insets are scaled down together so they never cover more than 65% of the height.
            // This keeps visible at 35% of height or more, so it can never be zero. For example,
            // top 500 and bottom 300 on height 1000 become 406.25 and 243.75.
            if (total > height * 0.65f) {
                float s = height * 0.65f / total;
                top *= s;
                bottom *= s;
            }
            float visible = height - top - bottom;
            float aspect = width / visible, fit = aspect < 1f ? 1f / aspect : 1f;
            // The extent reaches over the whole surface height, and the shift centres the scene in
            // the uncovered band. With height 1000, top 0 and bottom 200, vertical is 1.25·half
            // and the bottom 200 px map below −half, so the visible band spans −half to +half.
            float half = 1.6f / zoom * fit, vertical = half * height / visible, shift = half * (bottom - top) / visible;
            float[] projection = new float[16], viewMatrix = new float[16], mvp = new float[16];
            Matrix.orthoM(projection, 0, -half * aspect, half * aspect, -vertical - shift, vertical - shift, -10, 10);
            Matrix.setIdentityM(viewMatrix, 0);
            Matrix.translateM(viewMatrix, 0, panX, panY, 0);
            // The rotations apply to points in reverse order: yaw about Z, then pitch about X,
            // then the pan.
            Matrix.rotateM(viewMatrix, 0, pitch, 1, 0, 0);
            Matrix.rotateM(viewMatrix, 0, yaw, 0, 0, 1);
            Matrix.multiplyMM(mvp, 0, projection, 0, viewMatrix, 0);
            drawGrid(mvp);

            if (vertices != null) {
                int position = GLES20.glGetAttribLocation(program, "position");
                int colorLocation = GLES20.glGetAttribLocation(program, "color");
                GLES20.glUseProgram(program);
                setPreviewUniform(program);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "linePass"), 0f);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "visualStyle"),
                        displaySettings.visualStyle);
                GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "viewport"), width, height);
                GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "nudge"), 0f, 0f);
                GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "mvp"), 1, false, mvp, 0);
                int contrast = DisplaySettings.contrast(background(data));
                GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "contrast"),
                        ((contrast >> 16) & 255) / 255f, ((contrast >> 8) & 255) / 255f,
                        (contrast & 255) / 255f);
                if (paper != null) {
                    paper.position(0);
                    GLES20.glEnableVertexAttribArray(position);
                    GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 12, paper);
                    // With the array disabled, the constant color below applies to all four strip
                    // vertices.
                    GLES20.glDisableVertexAttribArray(colorLocation);
                    int paperColor = displaySettings.paperColor;
                    GLES20.glVertexAttrib4f(colorLocation,
                            ((paperColor >> 16) & 255) / 255f, ((paperColor >> 8) & 255) / 255f,
                            (paperColor & 255) / 255f, 1);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                }

                // Depth testing only applies to styles that ask for it. It is switched off again
                // after the lines.
                if (VisualStyle.depth(displaySettings.visualStyle))
                    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                if (fills != null && fillVertices > 0) {
                    fills.position(0);
                    GLES20.glEnableVertexAttribArray(position);
                    // A stride of 28 bytes is seven floats: position first, then color at offset
                    // 3. The owner float is not passed to the shader.
                    GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 28, fills);
                    fills.position(3);
                    GLES20.glEnableVertexAttribArray(colorLocation);
                    GLES20.glVertexAttribPointer(colorLocation, 3, GLES20.GL_FLOAT, false, 28, fills);
                    for (int[] range : flatRanges)
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, range[0], range[1]);
                }
                drawSurfaces(mvp, viewMatrix);
                // drawSurfaces switches programs, so the line program and its preview uniform are
                // set again before the line pass.
                GLES20.glUseProgram(program);
                setPreviewUniform(program);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "linePass"), 1f);
                drawLines(batches, position, colorLocation);
                for (LineBatches u : appendedBatches)
                    drawLines(u, position, colorLocation);
                GLES20.glDisableVertexAttribArray(position);
                GLES20.glDisableVertexAttribArray(colorLocation);

                drawStyled(mvp, batches);
                for (LineBatches u : appendedBatches)
                    drawStyled(mvp, u);
                if (displaySettings.visualStyle != 0 &&
                        !data.curveLines.isEmpty()) {
                    // Curve batches are built only on first use, when a shaded style is active and
                    // curves exist.
                    if (curveBatches == null) {
                        curveBatches = new LineBatches(data,
                                getResources().getDisplayMetrics().density, 0,
                                data.lineCount(), true);
                        curveBatches.refresh(data);
                        curveBatches.select(data, selectedOwners);
                    }
                    GLES20.glUseProgram(program);
                    drawLines(curveBatches, position, colorLocation);
                    drawStyled(mvp, curveBatches);
                }
                GLES20.glUseProgram(program);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "linePass"), 0f);
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                GLES20.glDepthMask(true);
                GLES20.glDisable(GLES20.GL_BLEND);
            }

            Frame current = data == null ? null
                    : new Frame(mvp, data);
            int style = displaySettings.visualStyle;
            if (!editing && current != null && (data.texts.length > 0 ||
                    data.sheetBounds.length >= 8 ||
                    style == 0 && data.curves.length > 0)) {
                int background = background(data);
                Frame snapshot = current;
                // editing is read again inside the lock because it may have changed since the
                // check above.
                overlayTexture.draw(width, height, canvas -> {
                    synchronized (snapshot.data) {
                        if (!editing)
                            documentOverlay.draw(canvas, snapshot, width, height,
                                    renderDelta, selection, background, style);
                    }
                });
            }
            // No frame is published while editing.
            frame = editing ? null : current;
            // Each frame restarts a 300 ms timer, so refinement runs only once frames have stopped
            // for that long.
            if (data != null && !data.meshCache.isEmpty()) post(() -> {
                removeCallbacks(refineMesh);
                postDelayed(refineMesh, 300);
            });
            // Captured so the posted task uses this frame even if the field changes first.
            Frame pending = frame;
            if (pending != null && moveSnapNeedsRefresh)
                post(() -> refreshPendingMoveSnap(pending));
            // Posting the repaint from every frame keeps the view redrawing continuously.
            if (repaint != null) post(repaint);
        }
    }
}
