/*
 * Shows one DrawingData in an on-demand OpenGL ES 2 view and turns touches into pan, zoom,
 * rotation, selection, measuring, drawing and edit commands. Long work follows one path: the UI
 * thread captures state and pickEpoch, the single `picking` worker runs snap searches or
 * DrawingEdits, queueEvent rebuilds renderer buffers on the GL thread, and post returns to the UI
 * thread to clear `editing` and notify listeners. Results whose epoch or drawing changed are
 * dropped, and `frame` stays null while geometry changes. RendererImpl publishes a Frame per draw
 * for picking, TextOverlay paints grips, cursor and snap marker, and DocumentOverlay paints paper,
 * arcs and texts.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class CadView extends GLSurfaceView {
    /**
     * Vertical distance in dp between the finger and the crosshair in select mode, point tools and
     * move previews. pointerY and previewMove subtract it so the picked point sits above the
     * fingertip rather than under it.
     */
    static final float CURSOR_OFFSET_DP = 56.0f;
    /**
     * Smaller offset that pointerY uses when neither select mode nor a point tool is active, that
     * is, while the hand cursor pans or rotates the view.
     */
    static final float HAND_OFFSET_DP = 40.0f;
    private static final String INSERT_GUIDANCE = "Insert block: drag to position, then tap the cursor to confirm. Esc cancels.";
    private static final String MOVE_GUIDANCE = "Move: влачи до активен snap; докосни отново, за да потвърдиш.";
    private static final String MOVE_NO_SNAP = "Move: няма активна snap точка. Продължи да влачиш или включи snap.";
    private static final String MOVE_READY = "Move: точката е прихваната. Докосни курсора или под него, за да поставиш.";
    private static final String WINDOW_GUIDANCE = "Window selection: drag left to right for blue, right to left for green. Esc cancels.";
    /**
     * Edit stages are plain ints held in editStage: 0 idle, 1 Move base point, 2 Move or block
     * placement, 3 Rotate base point, 6 Copy base point, 7 Cut base point, 8 Paste point, 9 Scale
     * base point. The named values 10 to 15 are the reference, target and typed-input stages of
     * Scale and Rotate. SCALE_BASE also serves as the commitEdit command code for a scale.
     */
    private static final int SCALE_BASE = 9;
    private static final int REFERENCE_START = 10;
    private static final int REFERENCE_END = 11;
    private static final int TARGET_START = 12;
    private static final int TARGET_END = 13;
    /**
     * While editStage is TRANSFORM_INPUT or REFERENCE_ANGLE_INPUT, editPoint ignores taps and the
     * view waits for acceptTransformValue, enterReferenceAngle or cancelTransform.
     */
    private static final int TRANSFORM_INPUT = 14;
    private static final int REFERENCE_ANGLE_INPUT = 15;
    /**
     * Pairs the MVP matrix a frame was drawn with and the data it drew, so picks, snaps and
     * overlays project with exactly the camera that is on screen. Async results compare frame.data
     * with cameraData to notice a drawing that was replaced in the meantime.
     */
    public static final class Frame {
        final float[] matrix;
        final DrawingData data;
        Frame(float[] matrix, DrawingData data) { this.matrix = matrix; this.data = data; }
    }
    /**
     * Receives a text summary of the selection each time publishSelection or restore runs; the
     * summary is empty when no drawing is loaded.
     */
    public interface SelectionListener {
        void selected(String summary);
    }
    /**
     * changed() follows each successful edit, undo or redo, and status() carries the prompt or
     * result line. drawTextRequested fires once a text tool has its points, and transformInput
     * asks for a typed Scale or Rotate value, with the third flag true when the reference angle
     * itself is wanted.
     */
    public interface CommandListener {
        void changed();
        void status(String text);
        default void drawTextRequested(boolean multiline) {}
        default void transformInput(boolean scale, boolean precise, boolean reference) {}
        default void clipboardChanged() {}
    }

    /**
     * GL-thread renderer; CadView changes its buffers and selection through queueEvent blocks so
     * they are swapped between frames.
     */
    private final RendererImpl renderer;
    /**
     * Pinch detector; its listener scales zoom, and it sees every touch event before the rest of
     * onTouchEvent.
     */
    private final ScaleGestureDetector scale;
    /**
     * Written by onDrawFrame after each draw and set to null whenever geometry is about to change,
     * so a null frame means no usable projection exists and picks, measurement and the overlay
     * skip their work.
     */
    public volatile Frame frame;
    /**
     * The drawing currently shown; async callbacks compare the data they captured with it and give
     * up when setDrawing or clearDrawing replaced it.
     */
    private volatile DrawingData cameraData;
    private Runnable repaint;
    /**
     * Camera values are volatile because the UI thread writes them from gestures and fits while
     * onDrawFrame reads them on the GL thread; restore writes them from a queued GL event.
     */
    private volatile float zoom = 1f, panX, panY, yaw = -35f, pitch = -60f;
    private boolean rotate, moved, multiplePointers;
    private int pointers;
    private float lastX, lastY, downX, downY;
    private boolean touchActive;
    /**
     * Screen insets taken by other UI at the top and bottom; onDrawFrame shifts the projection so
     * the drawing is centred in the band between them.
     */
    private volatile int contentTop, contentBottom;
    private boolean selectMode = true;
    private SelectionListener selectionListener;
    private final SelectionSet selectionSet = new SelectionSet();
    /**
     * Selection snapshot replaced as a whole from selectionSet.snapshot(); the overlays read it
     * while drawing, and selection() hands out clones so callers cannot change it.
     */
    private volatile BitSet selectedOwners = new BitSet();
    /**
     * One worker thread, so snap searches, picks and edits run in submission order. Clearing its
     * queue drops waiting jobs, while an epoch bump makes the result of the running job be
     * ignored.
     */
    private final ThreadPoolExecutor picking = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    /**
     * Separate thread for mesh detail reads, so a slow read does not hold up picks or edits queued
     * on `picking`.
     */
    private final ExecutorService meshWorker = Executors.newSingleThreadExecutor();
    /**
     * Kept as one instance so removeCallbacks can cancel a scheduled refinement before a new one
     * is posted.
     */
    private final Runnable refineMesh = this::refineMesh;
    /**
     * meshLoading blocks a second read while one runs; requestedMeshData and requestedMeshCamera
     * record what the last read was for, so refineMesh skips a camera it already loaded.
     */
    private boolean meshLoading;
    private DrawingData requestedMeshData;
    private float[] requestedMeshCamera;
    /**
     * Incremented whenever pending work becomes stale; async searches capture it and their result
     * is discarded on return if it changed.
     */
    private volatile int pickEpoch;
    /**
     * True while an edit, undo, property change or mesh swap is in flight; input handlers, new
     * commands and overlay drawing stand aside until the posted completion clears it.
     */
    private volatile boolean editing;
    /**
     * lastSelectionTapAt is the event time of the last single selection tap, or -1 when the next
     * tap cannot form a double tap.
     */
    private long selectionTouchDownAt, lastSelectionTapAt = -1;
    private float lastSelectionTapX, lastSelectionTapY;
    private int lastSelectionTapEpoch;
    /**
     * Selection as it was before the first tap of a possible double tap; the double tap restores
     * it, undoing that first tap's pick, before switching to window selection.
     */
    private BitSet selectionBeforeTap = new BitSet();
    /**
     * boxSelecting is true while a window-mode drag is in progress, windowSelectionMode waits for
     * that drag, and selectionDoubleTapPending marks a touch that may still become the second tap
     * of a double tap.
     */
    private boolean boxSelecting, windowSelectionMode, selectionDoubleTapPending;
    private float boxX, boxY;

    private boolean fingerDown, measureTapEligible;
    private float fingerX, fingerY;
    private long measureTouchDownAt;
    /**
     * NaN cursor coordinates make drawCursor use the view centre.
     */
    private volatile boolean cursorVisible;
    private volatile float cursorX = Float.NaN, cursorY = Float.NaN;
    private SnapSettings snapSettings = new SnapSettings();
    /**
     * Latest snap result, drawn by the overlay and passed as the tracking reference of later
     * searches; cleared whenever it may no longer match the view.
     */
    private volatile SnapEngine.Hit snapHit;
    /**
     * World-space offset of the moved objects from editBase. onDrawFrame copies it into
     * renderDelta, the shaders add it to selected vertices, and the overlays translate their
     * matrix by it.
     */
    private volatile float[] movePreview;
    /**
     * Bumped on each preview pointer change; a preview snap search whose revision no longer
     * matches starts again at the newest pointer position.
     */
    private int previewRevision;
    private float previewPointerX, previewPointerY;
    private boolean previewDragging, previewSearchQueued;
    /**
     * Set when the camera changes during a move preview; the snap is then searched again at the
     * preview point's new screen position, and confirmMove does not commit until that has
     * happened.
     */
    private volatile boolean moveSnapNeedsRefresh;
    /**
     * Captured at touch-down when the finger lands on the placement point, so the snap and offset
     * seen at that moment are the ones confirmed on release even if they changed while the finger
     * was down.
     */
    private SnapEngine.Hit placementSnap;
    private boolean placementTap;
    private float[] placementPreview;
    /**
     * Owners taking part in the current edit, copied from the selection when the command starts,
     * so later selection changes do not alter what is moved or deleted.
     */
    private BitSet editOwners = new BitSet();
    private int editStage;
    /**
     * Snap hit at the base point, passed as the tracking reference of later searches within the
     * same command.
     */
    private SnapEngine.Hit editAnchor;
    private double[] editBase;
    /**
     * First point of a reference or target pair; transformReference measures the second point
     * against it.
     */
    private double[] editReference;
    private boolean scaleTransform, byReference;
    /**
     * Stored reference length or angle that acceptTransformValue divides by (scale) or subtracts
     * (rotate) while byReference is set.
     */
    private double referenceValue;
    private MeasurementSession measurement = new MeasurementSession();
    /**
     * measureCommitPending is true while a committed tap's search runs, so committed taps are
     * resolved one at a time; measurePreviewQueued limits hover searches to one in flight.
     */
    private boolean measureCommitPending, measurePreviewQueued;
    /**
     * Point currently under the cursor in a point tool; the overlay previews it and
     * measurementStatus shows the value as if it were already chosen.
     */
    private double[] measureHover;
    private final DrawSession drawing = new DrawSession();
    private DrawingEdits.PendingInsert pendingInsert;
    private CommandListener commandListener;
    /**
     * Queried at the start of each entry point that changes the drawing; those commands return
     * without effect while it answers true.
     */
    private BooleanSupplier readOnly = () -> false;
    private CadClipboard clipboard = new CadClipboard();
    private volatile DisplaySettings displaySettings = new DisplaySettings();
    /**
     * Committed taps waiting for their snap search, taken one by one by nextMeasureTap.
     */
    private final ArrayDeque<MeasureTap> measureTaps = new ArrayDeque<>();

    /**
     * Keeps the frame and view size of the moment of the tap, so a queued tap is resolved against
     * the camera it was made with even if the view moved before its turn.
     */
    private static final class MeasureTap {
        final Frame frame;
        final float x, y;
        final int width, height;
        MeasureTap(Frame frame, float x, float y, int width, int height) {
            this.frame = frame;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Requests an ES 2 context with 8-bit RGB, no alpha, a 16-bit depth buffer and no stencil,
     * keeps the context across pause, and draws only when requestRender is called.
     */
    public CadView(Context context) {
        super(context);
        renderer = new RendererImpl(context);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 0, 16, 0);
        setPreserveEGLContextOnPause(true);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // A pinch changes every projected position, so the move snap is invalidated, a box
                // drag ends and the preview stops following the finger.
                invalidateMoveSnap();
                boxSelecting = false;
                previewDragging = false;
                // The factor multiplies the current zoom and the result is clamped to [0.05,
                // 200000]; zoom 150000 with factor 2 becomes 200000, and zoom 0.06 with factor 0.5
                // becomes 0.05.
                zoom = Math.max(0.05f, Math.min(200_000f, zoom * detector.getScaleFactor()));
                requestRender();
                return true;
            }
        });
    }

    // Re-reads mesh detail for the current camera once the view is idle and the camera has changed.
    private void refineMesh() {
        Frame current = frame;
        // Refinement only runs when the view is idle: no edit, touch, point tool, edit command or
        // running read, and only for drawings that carry a mesh cache.
        if (current == null || current.data.meshCache.isEmpty() || editing || touchActive || pointToolActive()
                || editStage != 0 || meshLoading) return;
        // The camera counts as changed when any of the 16 matrix entries moved by more than 1e-4
        // of its size, with a floor of 1; an entry of 0.5 tolerates 1e-4, an entry of 250
        // tolerates 0.025.
        boolean dirty = requestedMeshData != current.data || requestedMeshCamera == null;
        if (!dirty) {
            for (int i = 0; i < 16; i++) {
                if (Math.abs(requestedMeshCamera[i] - current.matrix[i])
                        > Math.max(1f, Math.abs(current.matrix[i])) * 0.0001) {
                    dirty = true;
                    break;
                }
            }
        }
        if (!dirty) return;
        // The request is recorded before the read starts, so further calls for the same camera
        // return early, and meshLoading blocks them while the read runs.
        requestedMeshData = current.data;
        requestedMeshCamera = current.matrix.clone();
        meshLoading = true;
        // Edit revision and layer states are captured now; the posted result is applied only if no
        // edit changed the drawing in between.
        long revision = current.data.editRevision;
        String[] layers = current.data.layerStates();
        float[] matrix = current.matrix.clone();
        meshWorker.execute(() -> {
            try {
                DrawingData mesh = NativeCad.readMeshView(
                        current.data.meshCache, matrix, current.data.activeSpace, layers);
                post(() -> {
                    meshLoading = false;
                    // The mesh is swapped only when the same drawing is still shown, it was not
                    // edited, the view is idle and the picking worker is empty, because replacing
                    // geometry under a running search or edit would give results for data that no
                    // longer exists.
                    if (cameraData == current.data && current.data.editRevision == revision && !editing
                            && !touchActive && !pointToolActive() && editStage == 0
                            && picking.getActiveCount() == 0 && picking.getQueue().isEmpty()) {
                        // Same preparation as an edit: stale picks are invalidated, editing blocks
                        // input, and frame is cleared until the GL thread has rebuilt the buffers.
                        pickEpoch++;
                        editing = true;
                        frame = null;
                        // The finally block returns to the UI thread even when replaceMeshView or
                        // refreshGeometry throws, so editing is cleared in both cases.
                        queueEvent(() -> {
                            try {
                                if (cameraData == current.data) {
                                    current.data.replaceMeshView(mesh);
                                    renderer.refreshGeometry();
                                }
                            } finally {
                                post(() -> {
                                    editing = false;
                                    SnapEngine.invalidateGeometry(current.data);
                                    snapHit = null;
                                    requestRender();
                                });
                            }
                        });
                        return;
                    }
                    // A rejected result forgets the requested camera so the next attempt counts as
                    // changed, and another refinement is tried 300 ms later.
                    requestedMeshCamera = null;
                    postDelayed(refineMesh, 300);
                });
            } catch (Exception | OutOfMemoryError error) {
                post(() -> meshLoading = false);
                Log.w("ZaldaLix", "Mesh detail could not be refreshed", error);
            }
        });
    }

    void setReadOnlyCheck(BooleanSupplier check) {
        readOnly = check;
    }

    private boolean readOnly() {
        return readOnly.getAsBoolean();
    }

    public void setClipboard(CadClipboard clipboard) {
        this.clipboard = clipboard;
    }

    /**
     * Copies the selection before escape() clears it and then restores it, so the property editor
     * works on the same owners while every other command is cancelled. editing stays true and
     * frame null until propertiesApplied or propertyChangeFailed runs.
     */
    void beginPropertyChange() {
        BitSet base = selection();
        escape();
        selectionSet.addAll(base, cameraData);
        selectedOwners = selectionSet.snapshot();
        editing = true;
        frame = null;
        pickEpoch++;
        // Waiting picks are dropped because they would answer for geometry that is about to
        // change.
        picking.getQueue().clear();
    }

    void propertyChangeFailed() {
        // frame stays null here; the requested render publishes a fresh one from onDrawFrame.
        editing = false;
        requestRender();
    }

    /**
     * Rebuilds renderer buffers on the GL thread first, then on the UI thread clears editing and
     * snap tracking, selects the given owners, notifies the listener and last runs the caller's
     * callback.
     */
    void propertiesApplied(BitSet owners, Runnable changed) {
        queueEvent(() -> {
            renderer.refreshGeometry();
            post(() -> {
                editing = false;
                SnapEngine.clearTracking(cameraData);
                snapHit = null;
                selectionSet.clear();
                selectionSet.addAll(owners, cameraData);
                selectedOwners = selectionSet.snapshot();
                publishSelection();
                CommandListener listener = commandListener;
                if (listener != null) listener.changed();
                if (changed != null) changed.run();
            });
        });
    }

    public boolean hasClipboard() {
        return clipboard.hasContent();
    }

    public boolean canUndo() {
        // Undo and redo are offered only while no edit runs and a drawing is loaded.
        return !editing && cameraData != null && DrawingEdits.canUndo(cameraData);
    }

    public boolean canRedo() {
        return !editing && cameraData != null && DrawingEdits.canRedo(cameraData);
    }

    public void undo() {
        changeHistory(false);
    }

    public void redo() {
        changeHistory(true);
    }

    /**
     * Cancels the current command with escape(), then runs DrawingEdits.undo or redo on the
     * picking worker and rebuilds geometry on the GL thread. editing is set before the job so no
     * other command starts, and the status line names the action both when it starts and when it
     * completes. A RuntimeException clears editing and shows its message instead.
     */
    private void changeHistory(boolean redo) {
        if (readOnly()) return;
        DrawingData data = cameraData;
        if (data == null || editing || !(redo ? canRedo() : canUndo())) return;
        escape();
        editing = true;
        frame = null;
        commandStatus(redo ? "Redo" : "Undo");
        picking.execute(() -> {
            try {
                if (redo) DrawingEdits.redo(data);
                else DrawingEdits.undo(data);
                queueEvent(() -> {
                    renderer.refreshGeometry();
                    post(() -> {
                        editing = false;
                        publishSelection();
                        commandStatus(redo ? "Redo" : "Undo");
                        CommandListener listener = commandListener;
                        if (listener != null) listener.changed();
                    });
                });
            } catch (RuntimeException error) {
                post(() -> {
                    editing = false;
                    commandStatus(I18n.format(getContext(),
                            "Промяната не е приложена: {0}", I18n.t(getContext(), error.getMessage())));
                    requestRender();
                });
            }
        });
    }

    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    /**
     * Delivers the text only when a listener is set; an empty string clears the status line.
     */
    private void commandStatus(String message) {
        CommandListener listener = commandListener;
        if (listener != null) listener.status(message);
    }

    public boolean isEditing() {
        return editing;
    }

    public boolean isMeasuring() {
        return measurement.active();
    }

    public boolean isDrawing() {
        return drawing.active();
    }

    /**
     * Drawing and measuring share the point-picking path through measurePoint, searchMeasurePoint
     * and handleMeasurePick, so most touch code treats them alike.
     */
    private boolean pointToolActive() {
        return isDrawing() || isMeasuring();
    }

    int drawKind() {
        return drawing.tool;
    }

    /**
     * A text waiting for its value keeps its points, so stepping back is refused until the text is
     * entered or cancelled.
     */
    boolean canBackDraw() {
        return !drawing.points.isEmpty() && !drawing.waitingText;
    }

    boolean canFinishDraw() {
        return !editing && !measureCommitPending && drawing.canFinish();
    }

    boolean canCloseDraw() {
        return !editing && !measureCommitPending && drawing.canClose();
    }

    public void beginDraw(int kind) {
        beginDraw(kind, false);
    }

    /**
     * Rejected in read-only drawings, during an edit or without a drawing. escape() clears the
     * selection; with imported set the previous selection is restored and published, otherwise the
     * tool starts with nothing selected.
     */
    public void beginDraw(int kind, boolean imported) {
        if (readOnly() || editing || cameraData == null) return;
        BitSet base = selection();
        escape();
        if (imported) {
            selectionSet.addAll(base, cameraData);
            selectedOwners = selectionSet.snapshot();
            publishSelection();
        }
        drawing.start(kind);
        cursorVisible = true;
        commandStatus(measurementStatus());
        Runnable redraw = repaint;
        if (redraw != null) redraw.run();
    }

    public void backDraw() {
        // Pending and queued point searches are dropped first, so a late result cannot re-add the
        // point that is being removed.
        if (!isDrawing() || editing) return;
        invalidateMeasurementQuery();
        drawing.back();
        commandStatus(measurementStatus());
        Runnable redraw = repaint;
        if (redraw != null) redraw.run();
    }

    public void finishDraw(boolean close) {
        // The condition reads !canFinishDraw() || (close && !canCloseDraw()): finishing needs
        // canFinishDraw, and closing needs canCloseDraw as well.
        if (!canFinishDraw() || close && !canCloseDraw()) return;
        commitDraw(close, null, 0);
    }

    double defaultDrawTextHeight() {
        DrawingData data = cameraData;
        // A text height of 2.5% of the world scale, never below 1e-6; worldScale 200 gives 5, and
        // without a drawing the height is 2.5.
        return data == null ? 2.5 : Math.max(1e-6, data.worldScale * 0.025);
    }

    public boolean acceptDrawText(String value, double height) {
        // Builds the primitive once to validate the text before committing; an
        // IllegalArgumentException leaves the tool waiting for text, shows the message and returns
        // false.
        if (!isDrawing() || !drawing.waitingText || editing) return false;
        try {
            DrawingPrimitives.create(cameraData, drawing, false, value, height);
        } catch (IllegalArgumentException error) {
            drawing.error = error.getMessage();
            commandStatus(I18n.t(getContext(), drawing.error));
            return false;
        }
        commitDraw(false, value, height);
        return true;
    }

    public void cancelDrawText() {
        // Drops the chosen points and the pending text but keeps the drawing tool active, so the
        // next tap starts a new text.
        if (!isDrawing()) return;
        drawing.points.clear();
        drawing.waitingText = false;
        drawing.error = "";
        commandStatus(measurementStatus());
        Runnable redraw = repaint;
        if (redraw != null) redraw.run();
    }

    private void drawingPoint(double[] point) {
        // add may refuse a point, and ready tells whether the tool has all its points; until then
        // the point is only stored.
        if (!drawing.add(point) || !drawing.ready()) return;
        // Text tools stop and ask the listener for the string; the other tools commit as soon as
        // their points are complete.
        if (drawing.tool == DrawSession.TEXT || drawing.tool == DrawSession.MTEXT) {
            drawing.waitingText = true;
            CommandListener listener = commandListener;
            if (listener != null) listener.drawTextRequested(drawing.tool == DrawSession.MTEXT);
        } else {
            commitDraw(false, null, 0);
        }
    }

    /**
     * Builds the payload on the UI thread, where bad input throws IllegalArgumentException, then
     * stages and confirms it as an insert at the first point with zero offset on the picking
     * worker, and rebuilds geometry on the GL thread.
     */
    private void commitDraw(boolean close, String text, double height) {
        if (readOnly()) return;
        DrawingData data = cameraData;
        if (data == null || editing || drawing.points.isEmpty()) return;
        final CadClipboard.Payload payload;
        try {
            payload = DrawingPrimitives.create(
                    data, drawing, close, text, height);
        } catch (IllegalArgumentException error) {
            // On invalid input the last point is dropped so the user can pick it again, except for
            // polylines, pending text and a lone point, which keep their points.
            if (drawing.tool != DrawSession.POLYLINE
                    && !drawing.waitingText
                    && drawing.points.size() > 1) {
                drawing.points.remove(drawing.points.size() - 1);
            }
            drawing.error = error.getMessage();
            commandStatus(I18n.t(getContext(), drawing.error));
            return;
        }
        int tool = drawing.tool;
        // First and last points are copied because drawing.points is cleared when the commit
        // completes.
        double[] anchor = drawing.points.get(0).clone();
        double[] continuation = drawing.points.get(drawing.points.size() - 1).clone();
        invalidateMeasurementQuery();
        editing = true;
        picking.execute(() -> {
            DrawingEdits.PendingInsert inserted = null;
            try {
                inserted = DrawingEdits.stageInsert(
                        data, payload, anchor[0], anchor[1], anchor[2]);
                DrawingEdits.confirmInsert(
                        data, inserted, 0, 0, 0);
                queueEvent(() -> {
                    renderer.refreshGeometry();
                    post(() -> {
                        editing = false;
                        requestRender();
                        // When another drawing was loaded in the meantime, the tool state belongs
                        // to it and is left alone.
                        if (cameraData != data) return;
                        drawing.points.clear();
                        drawing.waitingText = false;
                        if (tool == DrawSession.LINE) {
                            // For a line the last point becomes the start of the next segment, so
                            // drawing continues from there.
                            drawing.points.add(continuation);
                        }
                        CommandListener listener = commandListener;
                        if (listener != null) listener.changed();
                        commandStatus(measurementStatus());
                        Runnable redraw = repaint;
                        if (redraw != null) redraw.run();
                    });
                });
            } catch (RuntimeException | OutOfMemoryError error) {
                // A staged insert whose confirmation failed is cancelled so the drawing is not
                // left holding it.
                if (inserted != null) {
                    DrawingEdits.cancelInsert(data, inserted);
                }
                post(() -> {
                    editing = false;
                    requestRender();
                    commandStatus(I18n.t(getContext(),
                            error.getMessage() == null
                                    ? "The drawing entity could not be created."
                                    : error.getMessage()));
                    Runnable redraw = repaint;
                    if (redraw != null) redraw.run();
                });
            }
        });
    }

    public boolean isWindowSelectionMode() {
        return windowSelectionMode;
    }

    /**
     * A second tap within 550 ms, inside the double-tap slop and with no epoch bump in between
     * turns into window selection: the selection from before the first tap is restored, undoing
     * that tap's pick. Otherwise the tap is remembered and picked at the offset cursor position.
     * Taps at 1000 ms and 1400 ms give 400 ≤ 550 and switch modes.
     */
    private void pointSelectionTap(float x, float y, long time) {
        float slop = ViewConfiguration.get(getContext()).getScaledDoubleTapSlop();
        if (lastSelectionTapAt >= 0 && time - lastSelectionTapAt <= 550
                && lastSelectionTapEpoch == pickEpoch
                && Math.hypot(x - lastSelectionTapX, y - lastSelectionTapY) <= slop) {
            invalidateMoveSnap();
            picking.getQueue().clear();
            selectionSet.clear();
            if (cameraData != null) selectionSet.addAll(selectionBeforeTap, cameraData);
            selectedOwners = selectionSet.snapshot();
            windowSelectionMode = true;
            lastSelectionTapAt = -1;
            publishSelection();
            commandStatus("Window selection: drag left to right for blue, right to left for green. Esc cancels.");
            return;
        }
        selectionBeforeTap = selection();
        lastSelectionTapAt = time;
        lastSelectionTapX = x;
        lastSelectionTapY = y;
        lastSelectionTapEpoch = pickEpoch;
        selectAt(x, pointerY(y));
    }

    int measureKind() {
        return measurement.kind;
    }

    boolean canFinishMeasure() {
        // Only an open area measurement with at least three boundary points can be closed by Done.
        return !measureCommitPending && measurement.kind == MeasurementSession.AREA
                && !measurement.complete && measurement.points.size() >= 3;
    }

    boolean canBackMeasure() {
        return !measurement.points.isEmpty();
    }

    public void beginMeasure(int kind) {
        // Unlike drawing, measuring needs no write access, so it is allowed in read-only drawings.
        if (editing || cameraData == null) return;
        escape();
        measurement.start(kind);
        cursorVisible = true;
        commandStatus(measurementStatus());
        Runnable redraw = repaint;
        if (redraw != null) redraw.run();
    }

    public void finishMeasure() {
        if (!isMeasuring()) return;
        invalidateMeasurementQuery();
        measurement.finish();
        commandStatus(measurementStatus());
        Runnable redraw = repaint;
        if (redraw != null) redraw.run();
    }

    public void backMeasure() {
        if (!isMeasuring()) return;
        invalidateMeasurementQuery();
        measurement.back();
        commandStatus(measurementStatus());
        if (repaint != null) repaint.run();
    }

    /** Drops pending and queued point searches so their results are ignored. */
    private void invalidateMeasurementQuery() {
        pickEpoch++;
        picking.getQueue().clear();
        measureTaps.clear();
        measureCommitPending = false;
        measurePreviewQueued = false;
        measureHover = null;
        snapHit = null;
    }

    private String measurementValue(MeasurementSession session) {
        // Session values are in internal units, so lengths are multiplied by worldScale and areas
        // by its square; a distance of 0.5 at worldScale 200 shows as 100, and an area of 0.01 as
        // 400. The result is empty until the session has enough input: two points for distance,
        // three for angle, a completed polygon for area.
        double scale = cameraData == null ? 1.0 : cameraData.worldScale;
        DrawingUnits units = cameraData == null
            ? DrawingUnits.UNKNOWN : cameraData.units;
        DrawingFormat format = new DrawingFormat(units, displaySettings);
        if (session.kind == MeasurementSession.DISTANCE && session.points.size() >= 2) {
            return I18n.format(getContext(), "Distance: {0} {1}",
                format.length(session.distance() * scale),
                format.suffix(getContext(), false));
        }
        if (session.kind == MeasurementSession.ANGLE && session.points.size() >= 3) {
            return I18n.format(getContext(), "Angle: {0}",
                format.angle(session.angle(format.clockwise())));
        }
        if (session.kind == MeasurementSession.AREA && session.complete) {
            return I18n.format(getContext(),
                "Area: {0} {1} \u00b7 Perimeter: {2} {3}",
                format.area(session.area() * scale * scale),
                format.suffix(getContext(), true),
                format.length(session.perimeter() * scale),
                format.suffix(getContext(), false));
        }
        return "";
    }

    private String measurementStatus() {
        // Drawing tools show their own prompt; a measurement shows its error, or its final value
        // with a restart hint, or the prompt for the next point.
        if (isDrawing()) {
            return I18n.t(getContext(), drawing.prompt());
        }
        if (!isMeasuring()) return "";
        MeasurementSession session = measurement;
        if (!session.error.isEmpty()) {
            return I18n.t(getContext(), session.error);
        }
        String value = measurementValue(session);
        if (session.complete) {
            return value + "\n" + I18n.t(getContext(),
                "Choose a point to measure again. Esc exits Measure.");
        }
        String prompt;
        if (session.kind == MeasurementSession.DISTANCE) {
            prompt = session.points.isEmpty()
                ? "Distance: choose the first point."
                : "Distance: choose the second point.";
        } else if (session.kind == MeasurementSession.ANGLE) {
            prompt = session.points.isEmpty()
                ? "Angle: choose the vertex."
                : session.points.size() == 1
                ? "Angle: choose a point on the first arm."
                : "Angle: choose a point on the second arm.";
        } else {
            prompt = "Area: choose boundary points, then Done. Two fingers pan.";
        }
        // Preview the value as if the hovered point were already chosen.
        if (measureHover != null && session.kind != MeasurementSession.AREA) {
            // The preview runs on a copy so the session itself is unchanged; area is left out
            // because its value only appears once the polygon is complete.
            MeasurementSession preview = session.copy();
            preview.add(measureHover);
            value = measurementValue(preview);
        }
        return I18n.t(getContext(), prompt)
            + (value.isEmpty() ? "" : "\n" + value);
    }

    /** Committed taps are queued and resolved in order; hover previews are coalesced. */
    private void measurePoint(float x, float y, boolean commit) {
        Frame current = frame;
        if (current == null || editing || !pointToolActive()) return;
        if (commit) {
            // The first committed tap drops hover searches and stale state; further taps while one
            // is pending must not, or the waiting queue would be cleared.
            if (!measureCommitPending) invalidateMeasurementQuery();
            // At most 32 taps wait; extra taps are ignored until the queue shrinks.
            if (measureTaps.size() < 32) {
                measureTaps.add(new MeasureTap(current, x, y,
                    getWidth(), getHeight()));
            }
            nextMeasureTap();
            return;
        }
        // Hover searches are coalesced: while one is in flight or a commit is pending, new
        // positions are ignored, and the next move after the result starts a fresh search.
        if (!measurePreviewQueued && !measureCommitPending) {
            measurePreviewQueued = true;
            searchMeasurePoint(current, x, y, getWidth(), getHeight(), false);
        }
    }

    private void nextMeasureTap() {
        // Only one committed tap is searched at a time; handleMeasurePick calls back here to start
        // the next one.
        if (measureCommitPending || measureTaps.isEmpty()
                || !pointToolActive()) return;
        MeasureTap tap = measureTaps.remove();
        measureCommitPending = true;
        commandStatus(measurementStatus());
        searchMeasurePoint(tap.frame, tap.x, tap.y, tap.width, tap.height, true);
    }

    private void searchMeasurePoint(Frame frame, float x, float y,
            int width, int height, boolean commit) {
        // Epoch and settings are captured now because the search runs later on the picking worker.
        final int epoch = pickEpoch;
        final SnapSettings settings = snapSettings.copy();
        List<?> points = isDrawing() ? drawing.points : measurement.points;
        // A completed measurement starts over, so its points are not used.
        boolean restart = !isDrawing() && measurement.complete;
        // The last chosen point becomes the tracking reference of the snap search, wrapped as a
        // Hit without owners.
        double[] last = !restart && !points.isEmpty()
            ? ((double[]) points.get(points.size() - 1)).clone() : null;
        final SnapEngine.Hit previous = last == null ? null
            : new SnapEngine.Hit(last, 64, -1, -1, 0);
        // Unsnapped points land on a plane at the height of the first chosen point, so the points
        // of one figure share it. With no points yet, drawing uses -worldCenterZ / worldScale,
        // which is world height 0 in the internal coordinates that drawGrid converts as internal ×
        // worldScale + centre; measuring uses internal 0.
        final double planeZ = !restart && !points.isEmpty()
            ? ((double[]) points.get(0))[2]
            : isDrawing() ? -frame.data.worldCenterZ / frame.data.worldScale : 0;
        picking.execute(() -> {
            SnapEngine.Hit hit = SnapEngine.find(frame.data, frame.matrix,
                width, height, x, y,
                getResources().getDisplayMetrics().density * 12f,
                settings, previous);
            // Without a snap the ray through the tap is cut with the plane; pointOnPlane gives
            // null when the ray runs parallel to it, as in a Front view, and handleMeasurePick
            // then asks for a snap or a Top view.
            final double[] point = hit == null
                ? pointOnPlane(frame.matrix, width, height, x, y, planeZ)
                : new double[] { hit.x, hit.y, hit.z };
            post(new CadViewSearchMeasurePointRunnable(this, epoch, frame, commit, hit, point));
        });
    }

    void handleMeasurePick(int epoch, Frame frame, boolean commit, SnapEngine.Hit hit, double[] point) {
        // Results are dropped when an invalidation happened, the drawing changed or the tool was
        // closed.
        if (epoch != pickEpoch || cameraData != frame.data
                || !pointToolActive()) return;
        measurePreviewQueued = false;
        if (commit) measureCommitPending = false;
        snapHit = hit;
        if (point == null) {
            commandStatus(I18n.t(getContext(),
                "Choose a snap point or use a Top view."));
            if (commit) nextMeasureTap();
            return;
        }
        // A commit feeds the point to the drawing tool or the measurement and clears the hover; a
        // preview only moves the hover point.
        if (commit) {
            if (isDrawing()) {
                drawingPoint(point);
            } else {
                measurement.add(point);
            }
            measureHover = null;
        } else {
            measureHover = point;
        }
        commandStatus(measurementStatus());
        if (repaint != null) repaint.run();
        // Continues with the next queued tap once this one is applied, also after a null point.
        if (commit) nextMeasureTap();
    }

    /**
     * Returns a clone so callers may change it without touching the published snapshot.
     */
    public BitSet selection() { return (BitSet) selectedOwners.clone(); }
    public Map<String, Integer> selectedLayers() {
        return cameraData == null
            ? Collections.emptyMap()
            : SelectionSet.layers(cameraData, selectedOwners);
    }

    public void setSelectMode(boolean selectMode) {
        // Changing mode cancels window selection, a pending double tap and an open box drag.
        invalidateMoveSnap();
        windowSelectionMode = false;
        lastSelectionTapAt = -1L;
        this.selectMode = selectMode;
        boxSelecting = false;
        requestRender();
        if (repaint != null) repaint.run();
    }

    public void setSnapSettings(SnapSettings settings) {
        // The settings are copied so later changes by the caller do not reach running searches,
        // and tracking is cleared because it was built under the old settings.
        invalidateMoveSnap();
        SnapEngine.clearTracking(cameraData);
        snapSettings = settings.copy();
        requestRender();
        if (repaint != null) repaint.run();
    }

    /** Escape cancels the current CAD operation without closing the drawing. */
    public void escape() {
        // While an edit is in flight its completion owns the state, so escape does nothing.
        if (editing) return;
        placementTap = false;
        placementSnap = null;
        placementPreview = null;
        // A staged block insert is cancelled and the GL buffers are rebuilt so its preview
        // disappears.
        if (pendingInsert != null) {
            if (cameraData != null) {
                DrawingEdits.cancelInsert(cameraData, pendingInsert);
                pendingInsert = null;
                queueEvent(renderer::refreshGeometry);
            }
        }
        windowSelectionMode = false;
        lastSelectionTapAt = -1L;
        selectionDoubleTapPending = false;
        measureTapEligible = false;
        // Starting kind 0 ends any measurement or drawing session.
        measurement.start(0);
        drawing.start(0);
        measureHover = null;
        measurePreviewQueued = false;
        measureCommitPending = false; measureTaps.clear();
        // Epoch bump and queue clear discard pending picks; the lines after it reset all edit
        // state and the selection.
        pickEpoch++;
        picking.getQueue().clear();
        editStage = 0;
        editReference = null;
        editBase = null;
        movePreview = null;
        moveSnapNeedsRefresh = false;
        previewDragging = false;
        previewSearchQueued = false;
        editAnchor = null;
        editOwners.clear();
        selectionSet.clear();
        selectedOwners = new BitSet();
        snapHit = null;
        boxSelecting = false;
        SnapEngine.clearTracking(cameraData);
        publishSelection();
        commandStatus("");
    }

    /** Starts block placement after the picking worker stages the insert. */
    public void beginInsert(
        DrawingData source,
        String path,
        String scopeId
    ) {
        // Cancels the current command, then stages the block on the picking worker where the
        // screen centre meets the plane z = 0, or at the origin when no frame exists or the ray
        // misses the plane. On success the view enters stage 2 with a zero offset, so dragging
        // moves the staged block and a tap on the cursor confirms it through confirmMove.
        final DrawingData target = cameraData;
        if (editing || target == null) return;
        escape();
        Frame current = frame;
        double[] staged = current == null ? null : pointOnPlane(
            current.matrix, getWidth(), getHeight(),
            getWidth() / 2f, getHeight() / 2f, 0);
        final double[] base = staged == null
            ? new double[] { 0, 0, 0 } : staged;
        editing = true;
        frame = null;
        picking.execute(() -> {
            try {
                // The block's scale is chosen from the target drawing, the scope and the source's
                // insertion units.
                final int unit = source.blockInsertionUnits;
                final DrawingEdits.PendingInsert insert =
                    DrawingEdits.stageInsert(target,
                        CadClipboard.block(source, path, scopeId,
                            BlockInsertScale.choose(target, scopeId, unit)),
                        base[0], base[1], base[2]);
                queueEvent(() -> {
                    renderer.refreshGeometry();
                    post(() -> {
                        editing = false;
                        pendingInsert = insert;
                        editBase = base;
                        editStage = 2;
                        movePreview = new float[] { 0, 0, 0 };
                        editOwners = (BitSet) insert.owners.clone();
                        selectionSet.clear();
                        selectionSet.addAll(editOwners, target);
                        selectedOwners = selectionSet.snapshot();
                        cursorVisible = true;
                        publishSelection();
                        commandStatus("Insert block: drag to position, then tap the "
                            + "cursor to confirm. Esc cancels.");
                        if (repaint != null) repaint.run();
                    });
                });
            } catch (RuntimeException failure) {
                post(() -> {
                    editing = false;
                    requestRender();
                    commandStatus(I18n.format(getContext(),
                        "Block insertion failed: {0}", failure.getMessage()));
                });
            }
        });
    }

    public void beginMove() {
        // Stage 1 waits for a base point; handleEditPick then switches to the stage-2 drag.
        beginEdit(1,
            "Move: \u0438\u0437\u0431\u0435\u0440\u0438 \u0431\u0430\u0437\u043e\u0432\u0430 \u0442\u043e\u0447\u043a\u0430.");
    }

    /** Starts Scale or Rotate on the current selection. */
    public void beginTransform(boolean scaleTransform, boolean byReference) {
        if (readOnly() || editing || pendingInsert != null) return;
        // Drawing and measuring sessions end because they share the touch path with edit picks.
        drawing.start(0);
        measurement.start(0);
        if (selectedOwners.isEmpty()) {
            commandStatus("Select objects first, then open Draw and choose Scale.");
            return;
        }
        this.scaleTransform = scaleTransform;
        this.byReference = byReference;
        // Scale starts at SCALE_BASE and rotate at stage 3; both pick the base point first.
        beginEdit(scaleTransform ? SCALE_BASE : 3, "Choose the base point.");
    }

    /** Waits for a typed Scale or Rotate value. */
    private void requestTransformInput() {
        // editPoint ignores taps in this stage; the listener learns whether a scale or rotate
        // value is wanted and whether it is relative to a reference.
        editStage = TRANSFORM_INPUT;
        if (commandListener != null) commandListener.transformInput(
            scaleTransform, byReference, false);
    }

    void cancelTransform() {
        // Only the typed-input stages can be cancelled here; picking stages are left to escape().
        if (editStage != TRANSFORM_INPUT && editStage != REFERENCE_ANGLE_INPUT) return;
        editStage = 0;
        editReference = null;
        editBase = null;
        commandStatus("");
    }

    void pickReferenceAngle() {
        // Picks the reference angle as two points instead of typing it; REFERENCE_START waits for
        // the first.
        if (editStage != REFERENCE_ANGLE_INPUT) return;
        editStage = REFERENCE_START;
        commandStatus("Choose the first reference point.");
    }

    void enterReferenceAngle(double referenceValue) {
        if (editStage != REFERENCE_ANGLE_INPUT) return;
        // The typed angle becomes the reference that acceptTransformValue subtracts, then the new
        // angle is requested.
        this.referenceValue = referenceValue;
        requestTransformInput();
    }

    void pickTransformTarget() {
        // With a reference, the new value may also be picked as two target points; the second one
        // applies it through TARGET_END.
        if (editStage == TRANSFORM_INPUT && byReference) {
            editStage = TARGET_START;
            commandStatus("Choose the first target point.");
        }
    }

    void acceptTransformValue(double value) {
        // Accepted only while a typed value or the second target point is awaited.
        if (editStage != TRANSFORM_INPUT && editStage != TARGET_END) return;
        // A reference value turns the typed value into a relative factor or angle.
        if (byReference) value = scaleTransform
            ? value / referenceValue : value - referenceValue;
        // Throws for NaN or infinite values and for scale factors outside [1e-12, 1e12]; the
        // caller handles the exception. By reference, a reference length of 4 and a new length of
        // 10 give factor 2.5, and a reference angle of 0.5 with a new angle of 1.5 give a rotation
        // of 1.0.
        if (!Double.isFinite(value)
                || scaleTransform && (value < 1e-12 || value > 1e12)) {
            throw new IllegalArgumentException(
                "Enter a positive scale factor between 1e-12 and 1e12.");
        }
        // 9 runs DrawingEdits.scale and 3 falls through to DrawingEdits.rotate in commitEdit, both
        // about editBase.
        commitEdit(scaleTransform ? 9 : 3, editBase, value);
    }

    private double transformReference(double[] base, double[] target) {
        // For scale, returns the 3D distance between the points in drawing units so it compares
        // with typed lengths: dx 3, dy 4, dz 0 at worldScale 10 gives 50. For rotate, returns the
        // plan angle atan2(dy, dx) in radians, or NaN when the points are closer than 1e-10 in
        // plan.
        double dx = target[0] - base[0];
        double dy = target[1] - base[1];
        if (scaleTransform) {
            double horizontal = Math.hypot(dx, dy);
            return Math.hypot(horizontal, target[2] - base[2]) * (cameraData == null ? 1.0 : cameraData.worldScale);
        }
        return Math.hypot(dx, dy) > 1e-10 ? Math.atan2(dy, dx) : Double.NaN;
    }

    public void beginCopy(boolean cut) {
        // Stage 7 cuts and stage 6 copies; both wait for the base point the clipboard content is
        // stored relative to.
        beginEdit(cut ? 7 : 6,
            cut ? "Cut: \u0438\u0437\u0431\u0435\u0440\u0438 \u0431\u0430\u0437\u043e\u0432\u0430 \u0442\u043e\u0447\u043a\u0430."
                : "Copy: \u0438\u0437\u0431\u0435\u0440\u0438 \u0431\u0430\u0437\u043e\u0432\u0430 \u0442\u043e\u0447\u043a\u0430.");
    }

    public void beginPaste() {
        // Paste needs no selection, so it sets its own stage 8 instead of going through beginEdit.
        if (readOnly() || editing || !clipboard.hasContent()) return;
        pickEpoch++;
        picking.getQueue().clear();
        movePreview = null;
        moveSnapNeedsRefresh = false;
        previewDragging = false;
        previewSearchQueued = false;
        requestRender();
        editStage = 8;
        editReference = null;
        editBase = null;
        editOwners.clear();
        boxSelecting = false;
        snapHit = null;
        commandStatus("Paste: \u0438\u0437\u0431\u0435\u0440\u0438 \u0442\u043e\u0447\u043a\u0430 \u0437\u0430 \u043f\u043e\u0441\u0442\u0430\u0432\u044f\u043d\u0435.");
    }

    private void beginEdit(int stage, String prompt) {
        // A staged block insert must be confirmed or cancelled before another edit starts.
        if (pendingInsert != null) return;
        // Copy (stage 6) is allowed in read-only drawings.
        if (stage != 6 && readOnly()) return;
        // These commands need a selection; the epoch bump and queue clear after it drop searches
        // made before the command.
        if (editing || selectedOwners.isEmpty()) return;
        pickEpoch++;
        picking.getQueue().clear();
        movePreview = null;
        moveSnapNeedsRefresh = false;
        previewDragging = false;
        previewSearchQueued = false;
        editAnchor = null;
        // The selection is copied now, so later taps that change the selection do not change the
        // edited owners.
        editOwners = selection();
        editStage = stage;
        editReference = null;
        editBase = null;
        snapHit = null;
        boxSelecting = false;
        SnapEngine.clearTracking(cameraData);
        commandStatus(prompt);
        if (repaint != null) repaint.run();
    }

    /** Deletes the selected objects. */
    public void deleteSelection() {
        // Delete needs no point, so it commits at once with command 0 on the current selection.
        if (pendingInsert != null) return;
        if (editing) return;
        if (selectedOwners.isEmpty()) return;
        editOwners = selection();
        commitEdit(0, null);
    }

    private void editPoint(float x, float y) {
        Frame current = frame;
        // Ignored without a frame or while an edit runs.
        if (current == null || editing) return;
        // The input stages wait for typed values, so taps are ignored.
        if (editStage == TRANSFORM_INPUT || editStage == REFERENCE_ANGLE_INPUT) return;
        final int epoch = pickEpoch;
        final int width = getWidth(), height = getHeight();
        final SnapSettings settings = snapSettings.copy();
        // The tracking reference is the last snap before a base exists, then the base snap, or a
        // Hit built from editBase without owners.
        final SnapEngine.Hit previous = editBase == null ? snapHit
            : editAnchor != null ? editAnchor
            : new SnapEngine.Hit(editBase, 64, -1, -1, 0);
        // While moving, the moved objects themselves are not snap targets.
        final BitSet excluded = editStage == 2
            ? (BitSet) editOwners.clone() : new BitSet();
        final double[] base = editBase;
        picking.execute(() -> {
            SnapEngine.Hit hit = SnapEngine.find(current.data, current.matrix,
                width, height, x, y,
                getResources().getDisplayMetrics().density * 12f,
                settings, previous, excluded);
            // Unsnapped points lie on the plane at the base point's height, or z = 0 before a base
            // is chosen.
            double z = base == null ? 0 : base[2];
            final double[] point = hit == null
                ? pointOnPlane(current.matrix, width, height, x, y, z)
                : new double[] { hit.x, hit.y, hit.z };
            post(new CadViewEditPointRunnable(this, epoch, current, point, hit));
        });
    }

	/** Applies a picked point to the current edit stage, if the pick is still current. */
	void handleEditPick(int epoch, Frame pickFrame, double[] point, SnapEngine.Hit snap) {
		// Results from an old epoch, another drawing or a cancelled command are ignored.
		if (epoch != pickEpoch || cameraData != pickFrame.data || editStage == 0)
			return;
		// A null point means no snap was found and the tap ray missed the plane.
		if (point == null) {
			commandStatus("\u0418\u0437\u0431\u0435\u0440\u0438 snap \u0442\u043e\u0447\u043a\u0430 \u0438\u043b\u0438 \u0438\u0437\u0433\u043b\u0435\u0434 Top \u0437\u0430 \u0442\u043e\u0447\u043a\u0430 \u0432 XY \u0440\u0430\u0432\u043d\u0438\u043d\u0430\u0442\u0430.");
			return;
		}
		snapHit = snap;
		// Copy, cut and paste finish with their single point; the base stages store the base and
		// its anchor.
		if (editStage == 6 || editStage == 7) {
			captureClipboard(point, editStage == 7);
		} else if (editStage == 8) {
			pasteClipboard(point);
		} else if (editStage == SCALE_BASE || editStage == 1 || editStage == 3) {
			editBase = point;
			editAnchor = snap != null ? snap
					: new SnapEngine.Hit(point, 64, -1, -1, 0.0);
			// Move switches to stage 2 with a zero offset, so the selection follows the drag until
			// a tap confirms it.
			if (editStage == 1) {
				editStage = 2;
				snapHit = null;
				movePreview = new float[] {0f, 0f, 0f};
				cursorVisible = true;
				requestRender();
				commandStatus("Move: \u0432\u043b\u0430\u0447\u0438 \u0434\u043e \u0430\u043a\u0442\u0438\u0432\u0435\u043d snap; \u0434\u043e\u043a\u043e\u0441\u043d\u0438 \u043e\u0442\u043d\u043e\u0432\u043e, \u0437\u0430 \u0434\u0430 \u043f\u043e\u0442\u0432\u044a\u0440\u0434\u0438\u0448.");
			} else if (byReference) {
				// By reference, scale asks for two reference points, while rotate first asks for a
				// typed reference angle that pickReferenceAngle can turn into two picked points.
				if (scaleTransform) {
					editStage = REFERENCE_START;
					commandStatus("Choose the first reference point.");
				} else {
					editStage = REFERENCE_ANGLE_INPUT;
					if (commandListener != null)
						commandListener.transformInput(false, true, true);
				}
			} else requestTransformInput();
		} else if (editStage == REFERENCE_START || editStage == TARGET_START) {
			// The first point of a pair is stored and the stage advances to its second point.
			boolean target = editStage == TARGET_START;
			editReference = point;
			editStage = target ? TARGET_END : REFERENCE_END;
			commandStatus(target ? "Choose the second target point." : "Choose the second reference point.");
		} else if (editStage == REFERENCE_END || editStage == TARGET_END) {
			// Non-finite values and scale lengths up to 1e-10 are rejected, and the same stage
			// waits for another point.
			double value = transformReference(editReference, point);
			if (!Double.isFinite(value) || scaleTransform && value <= 1e-10) {
				commandStatus("Choose two distinct reference points.");
				return;
			}
			// REFERENCE_END only stores the reference and asks for the new value; TARGET_END applies the
			// value at once, and on rejection falls back to asking for input.
			if (editStage == REFERENCE_END) { referenceValue = value; requestTransformInput(); }
			else try { acceptTransformValue(value); } catch (IllegalArgumentException e) {
				commandStatus(e.getMessage()); requestTransformInput(); }
		}
		if (repaint != null) repaint.run();
	}
	float cursorOffsetPx() {
		// In pixels; at density 2.625 this is 147 px.
		return CURSOR_OFFSET_DP * getResources().getDisplayMetrics().density;
	}
	private float pointerY(float raw) {
		float density = getResources().getDisplayMetrics().density;
		// The hand cursor uses the smaller hand offset, the crosshair the full cursor offset. The
		// result never goes above 8 dp from the top: at density 2 a raw y of 100 minus 112 would
		// be -12 and becomes 16.
		float offset = !selectMode && !pointToolActive()
				? HAND_OFFSET_DP * density : cursorOffsetPx();
		return Math.max(8 * density, raw - offset);
	}
	private void previewMove(float rawX, float rawY) {
		// Moves the preview at once to the plane point under the offset cursor, clears the snap,
		// and starts a snap search if snapping is on and none is queued; that search may then pull
		// the preview onto a snap point.
		Frame current = frame; if (current == null || editBase == null) return;
		previewDragging = true;
		moveSnapNeedsRefresh = false;
		fingerX = rawX; fingerY = rawY;
		cursorVisible = true;
		previewPointerX = rawX;
		previewPointerY = Math.max(8 * getResources().getDisplayMetrics().density, rawY - cursorOffsetPx());
		cursorX = previewPointerX; cursorY = previewPointerY;
		// The revision bump makes an in-flight preview search retry at this position.
		previewRevision++;
		double[] point = pointOnPlane(current.matrix, getWidth(), getHeight(),
				previewPointerX, previewPointerY, editBase[2]);
		if (point != null) setMovePreview(point);
		snapHit = null;
		if (snapSettings.enabled && !previewSearchQueued) searchPreviewSnap(current);
	}
	private void setMovePreview(double[] point) {
		// Stores the target relative to editBase as floats; base (1, 2, 0) and point (4, 6, 0)
		// give an offset of (3, 4, 0).
		if (editBase == null) return;
		movePreview = new float[] {
				(float) (point[0] - editBase[0]),
				(float) (point[1] - editBase[1]),
				(float) (point[2] - editBase[2])};
		requestRender();
		if (repaint != null) repaint.run();
	}
	private void searchPreviewSnap(Frame current) {
		// Runs only during a stage-2 drag in select mode with snapping on; previewSearchQueued
		// keeps one search in flight.
		if (current == null || editStage != 2 || editing || !selectMode
				|| !snapSettings.enabled) return;
		previewSearchQueued = true;
		int revision = previewRevision, epoch = pickEpoch, width = getWidth(), height = getHeight();
		float x = previewPointerX, y = previewPointerY;
		// The moved owners are excluded so the objects cannot snap to themselves.
		SnapSettings settings = snapSettings.copy(); BitSet owners = (BitSet) editOwners.clone();
		SnapEngine.Hit anchor = editAnchor;
		picking.execute(() -> {
			SnapEngine.Hit hit = SnapEngine.find(current.data, current.matrix, width,
					height, x, y, 12f * getResources().getDisplayMetrics().density, settings, anchor,
					owners);
			post(() -> {
				// A later invalidation discards the result.
				if (epoch != pickEpoch) return;
				previewSearchQueued = false;
				if (editStage != 2 || editing || !selectMode) return;
				// The pointer moved during the search, so the result is stale and a new search
				// runs on the latest frame.
				if (revision != previewRevision) { searchPreviewSnap(frame); return; }
				snapHit = hit;
				// A snap moves the preview onto the snap point; without one the plane-projected
				// preview stays.
				if (hit != null) setMovePreview(new double[] {hit.x, hit.y, hit.z});
				commandStatus(pendingInsert != null
						? "Insert block: drag to position, then tap the cursor to confirm. Esc cancels."
						: hit == null
								? "Move: \u043d\u044f\u043c\u0430 \u0430\u043a\u0442\u0438\u0432\u043d\u0430 snap \u0442\u043e\u0447\u043a\u0430. \u041f\u0440\u043e\u0434\u044a\u043b\u0436\u0438 \u0434\u0430 \u0432\u043b\u0430\u0447\u0438\u0448 \u0438\u043b\u0438 \u0432\u043a\u043b\u044e\u0447\u0438 snap."
								: "Move: \u0442\u043e\u0447\u043a\u0430\u0442\u0430 \u0435 \u043f\u0440\u0438\u0445\u0432\u0430\u043d\u0430\u0442\u0430. \u0414\u043e\u043a\u043e\u0441\u043d\u0438 \u043a\u0443\u0440\u0441\u043e\u0440\u0430 \u0438\u043b\u0438 \u043f\u043e\u0434 \u043d\u0435\u0433\u043e, \u0437\u0430 \u0434\u0430 \u043f\u043e\u0441\u0442\u0430\u0432\u0438\u0448.");
				if (repaint != null) repaint.run();
			});
		});
	}
	private void invalidateMoveSnap() {
		// Invalidates pending searches; a visible move preview is marked for a snap refresh
		// instead of being dropped.
		pickEpoch++; previewRevision++; previewSearchQueued = false;
		measurePreviewQueued = false;
		measureCommitPending = false; measureTaps.clear(); measureHover = null;
		snapHit = null; moveSnapNeedsRefresh = editStage == 2 && movePreview != null;
	}
	private static float[] projectPoint(float[] matrix, int width, int height,
	                                    double x, double y, double z) {
		// Clip coordinates are divided by w and mapped to pixels with y pointing down; the third
		// value returned is NDC depth. With width 1000, NDC x 0 maps to 500. Null when w is almost
		// 0.
		float[] clip = new float[4];
		Matrix.multiplyMV(clip, 0, matrix, 0, new float[] {(float) x, (float) y, (float) z, 1}, 0);
		if (Math.abs(clip[3]) < 1e-10) return null;
		return new float[] {(clip[0] / clip[3] + 1f) * width / 2f,
				(1f - clip[1] / clip[3]) * height / 2f, clip[2] / clip[3]};
	}
	private void refreshPendingMoveSnap(Frame current) {
		// Runs after a redraw when the camera changed during a move preview and the finger is not
		// dragging.
		if (!moveSnapNeedsRefresh || current != frame || current.data != cameraData
				|| editStage != 2 || editing || previewDragging || !selectMode
				|| editBase == null || movePreview == null) return;
		moveSnapNeedsRefresh = false;
		// The current preview point is projected with the new camera, the cursor is put there and
		// a snap search runs at that spot.
		float[] screen = projectPoint(current.matrix, getWidth(), getHeight(),
				editBase[0] + movePreview[0], editBase[1] + movePreview[1],
				editBase[2] + movePreview[2]);
		if (screen == null) return;
		previewPointerX = cursorX = screen[0]; previewPointerY = cursorY = screen[1];
		previewRevision++; if (!previewSearchQueued) searchPreviewSnap(current);
	}
	private boolean nearPlacement(float x, float y) {
		Frame current = frame; float[] preview = movePreview;
		// True when the tap lands within 28 dp of the placement point, or within 28 dp of the spot
		// one cursor offset below it, where the finger sits while holding the cursor there. At
		// density 2 the radius is 56 px.
		if (current == null || editStage != 2 || editBase == null || preview == null
				|| !selectMode || editing) return false;
		SnapEngine.Hit hit = snapHit;
		// With a snap the snap point is the target, otherwise the projected preview point.
		float[] screen = hit == null
				? projectPoint(current.matrix, getWidth(), getHeight(), editBase[0] + preview[0],
				editBase[1] + preview[1], editBase[2] + preview[2])
				: projectPoint(current.matrix, getWidth(), getHeight(), hit.x, hit.y, hit.z);
		float radius = 28f * getResources().getDisplayMetrics().density;
		return screen != null && (Math.hypot(x - screen[0], y - screen[1]) <= radius
				|| Math.hypot(x - screen[0], y - screen[1] - cursorOffsetPx()) <= radius);
	}
	private void confirmMove(float x, float y) {
		// Block insert: confirms at the preview point when the tap is near it; a tap elsewhere
		// moves the preview there and keeps waiting.
		if (pendingInsert != null && movePreview != null && editBase != null) {
			Frame current = frame;
			if (current != null) {
				double[] point = {editBase[0] + movePreview[0],
						editBase[1] + movePreview[1], editBase[2] + movePreview[2]};
				float[] screen = projectPoint(current.matrix, getWidth(), getHeight(),
						point[0], point[1], point[2]);
				float radius = 28f * getResources().getDisplayMetrics().density;
				if (screen == null || !(Math.hypot(x - screen[0], y - screen[1]) <= radius
						|| Math.hypot(x - screen[0], y - screen[1] - cursorOffsetPx()) <= radius)) {
					previewMove(x, y); previewDragging = false;
					commandStatus("Insert block: drag to position, then tap the cursor to confirm. Esc cancels.");
					return;
				}
				commitEdit(2, point);
				return;
			}
			return;
		}
		// Plain move: committing needs a current snap of an enabled type whose screen point was
		// tapped.
		SnapEngine.Hit hit = snapHit; Frame current = frame;
		if (current == null || editBase == null) return;
		float density = getResources().getDisplayMetrics().density;
		float[] snapScreen = hit == null ? null : projectPoint(current.matrix, getWidth(), getHeight(), hit.x, hit.y, hit.z);
		// The camera changed since the last snap search, so the tap only waits for the refresh.
		if (moveSnapNeedsRefresh) {
			commandStatus(pendingInsert != null
					? "Insert block: drag to position, then tap the cursor to confirm. Esc cancels."
					: "Move: \u0432\u043b\u0430\u0447\u0438 \u0434\u043e \u0430\u043a\u0442\u0438\u0432\u0435\u043d snap; \u0434\u043e\u043a\u043e\u0441\u043d\u0438 \u043e\u0442\u043d\u043e\u0432\u043e, \u0437\u0430 \u0434\u0430 \u043f\u043e\u0442\u0432\u044a\u0440\u0434\u0438\u0448.");
			requestRender();
			return;
		}
		boolean nearSnap = snapScreen != null && (Math.hypot(x - snapScreen[0], y - snapScreen[1]) <= 28 * density
				|| Math.hypot(x - snapScreen[0], y - snapScreen[1] - cursorOffsetPx()) <= 28 * density);
		// Without a usable snap under the tap, the tap moves the preview there instead of
		// committing.
		if (hit == null || !snapSettings.enabled || (snapSettings.mask & hit.type) == 0
				|| !nearSnap) { previewMove(x, y); previewDragging = false;
			commandStatus("Move: \u043d\u044f\u043c\u0430 \u0430\u043a\u0442\u0438\u0432\u043d\u0430 snap \u0442\u043e\u0447\u043a\u0430. \u041f\u0440\u043e\u0434\u044a\u043b\u0436\u0438 \u0434\u0430 \u0432\u043b\u0430\u0447\u0438\u0448 \u0438\u043b\u0438 \u0432\u043a\u043b\u044e\u0447\u0438 snap."); return; }
		// Both counters are bumped to cancel any preview search; the snap is then searched again
		// at its own screen position before anything is committed.
		int epoch = ++pickEpoch, revision = ++previewRevision;
		int width = getWidth(), height = getHeight();
		previewSearchQueued = false; picking.getQueue().clear();
		SnapSettings settings = snapSettings.copy(); BitSet owners = (BitSet) editOwners.clone();
		SnapEngine.Hit anchor = editAnchor;
		// Re-check the snap at the tapped cursor before committing the move.
		picking.execute(() -> {
			SnapEngine.Hit found = SnapEngine.find(current.data, current.matrix, width, height,
					snapScreen[0], snapScreen[1], density * 12f, settings, anchor, owners);
			post(() -> {
				if (epoch != pickEpoch || revision != previewRevision || cameraData != current.data
						|| editStage != 2 || editing) return;
				float[] foundScreen = found == null ? null : projectPoint(current.matrix,
						width, height, found.x, found.y, found.z);
				// The move commits only when the new search finds the same owner and snap type
				// within 1.5 dp of the old screen position; otherwise the snap is cleared and the
				// command keeps waiting.
				if (found == null || found.owner != hit.owner || found.type != hit.type
						|| foundScreen == null || Math.hypot(foundScreen[0] - snapScreen[0],
						foundScreen[1] - snapScreen[1]) > density * 1.5) {
					snapHit = null; commandStatus("Move: \u043d\u044f\u043c\u0430 \u0430\u043a\u0442\u0438\u0432\u043d\u0430 snap \u0442\u043e\u0447\u043a\u0430. \u041f\u0440\u043e\u0434\u044a\u043b\u0436\u0438 \u0434\u0430 \u0432\u043b\u0430\u0447\u0438\u0448 \u0438\u043b\u0438 \u0432\u043a\u043b\u044e\u0447\u0438 snap.");
					if (repaint != null) repaint.run(); return;
				}
				snapHit = found;
				commitEdit(2, new double[] {found.x, found.y, found.z});
			});
		});
	}
	private void captureClipboard(double[] origin, boolean cut) {
		// Copy works in read-only drawings, cut does not.
		if (cut && readOnly()) return;
		DrawingData source = cameraData;
		BitSet owners = (BitSet) editOwners.clone();
		// frame is cleared and editing set even for a copy, so no pick runs during the capture.
		pickEpoch++; editing = true; editStage = 0; frame = null;
		commandStatus("\u041f\u0440\u0438\u043b\u0430\u0433\u0430\u043d\u0435 \u043d\u0430 \u043f\u0440\u043e\u043c\u044f\u043d\u0430\u0442\u0430\u2026");
		picking.execute(() -> {
			try {
				// Content is stored relative to the picked base point; a cut then deletes the same
				// owners.
				int count = clipboard.capture(source, owners, origin[0], origin[1], origin[2], cut);
				if (cut) DrawingEdits.delete(source, owners);
				queueEvent(() -> {
					// Only a cut changes geometry, so only a cut rebuilds buffers and clears the
					// selection.
					if (cut) renderer.refreshGeometry();
					post(() -> { editing = false; snapHit = null;
						if (cut) { selectionSet.clear(); selectedOwners = new BitSet(); }
						publishSelection();
						commandStatus((cut
								? "\u0418\u0437\u0440\u044f\u0437\u0430\u043d\u0438: "
								: "\u041a\u043e\u043f\u0438\u0440\u0430\u043d\u0438: ") + count);
						if (commandListener != null) {
							commandListener.clipboardChanged(); if (cut) commandListener.changed();
						} });
				});
			} catch (RuntimeException e) {
				post(() -> { editing = false;
					commandStatus(I18n.format(getContext(), "\u041f\u0440\u043e\u043c\u044f\u043d\u0430\u0442\u0430 \u043d\u0435 \u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0430: {0}", I18n.t(getContext(), e.getMessage())));
					requestRender(); });
			}
		});
	}

    /**
     * Camera, selection, snap and measurement, filled by snapshot() and applied by restore().
     */
    public static final class ViewState {
        float zoom;
        float panX;
        float panY;
        float yaw;
        float pitch;
        BitSet selected;
        SnapEngine.Hit snap;
        MeasurementSession measurement;
    }

    /** Pastes the clipboard at the given point off the UI thread, then selects the pasted owners. */
    private void pasteClipboard(double[] at) {
        // Paste needs write access.
        if (readOnly()) return;
        DrawingData data = cameraData;
        // Same preparation as an edit: stale picks are dropped, input is blocked and frame is
        // cleared.
        pickEpoch++;
        editing = true;
        editStage = 0;
        frame = null;
        commandStatus("\u041f\u0440\u0438\u043b\u0430\u0433\u0430\u043d\u0435 \u043d\u0430 \u043f\u0440\u043e\u043c\u044f\u043d\u0430\u0442\u0430\u2026");
        picking.execute(() -> {
            try {
                // The pasted owners become the new selection.
                BitSet pasted = clipboard.paste(data, at[0], at[1], at[2]);
                queueEvent(() -> {
                    renderer.refreshGeometry();
                    post(() -> {
                        editing = false;
                        snapHit = null;
                        selectionSet.clear();
                        selectionSet.addAll(pasted, data);
                        selectedOwners = selectionSet.snapshot();
                        publishSelection();
                        commandStatus("\u041f\u043e\u0441\u0442\u0430\u0432\u0435\u043d\u0438: " + pasted.cardinality());
                        CommandListener listener = commandListener;
                        if (listener != null) {
                            listener.clipboardChanged();
                            commandListener.changed();
                        }
                    });
                });
            } catch (RuntimeException e) {
                post(() -> {
                    editing = false;
                    commandStatus(I18n.format(getContext(),
                        "\u041f\u0440\u043e\u043c\u044f\u043d\u0430\u0442\u0430 \u043d\u0435 \u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0430: {0}",
                        I18n.t(getContext(), e.getMessage())));
                    requestRender();
                });
            }
        });
    }

    /** Unprojects a screen point and intersects its ray with the plane at height {@code z}; null when undefined. */
    static double[] pointOnPlane(float[] matrix, int width, int height, float x, float y, double z) {
        float[] inverse = new float[16];
        // Returns null for an empty view or a matrix without an inverse.
        if (width <= 0 || height <= 0 || !Matrix.invertM(inverse, 0, matrix, 0)) return null;
        float[] near = new float[4];
        float[] far = new float[4];
        // Pixels go to NDC with y flipped: width 1000 and x 250 give -0.5, height 800 and y 200
        // give 0.5.
        float ndcX = x * 2f / width - 1f;
        float ndcY = 1f - 2f * y / height;
        // Points on the near and far clip planes are unprojected and divided by w to form a
        // world-space ray.
        Matrix.multiplyMV(near, 0, inverse, 0, new float[] {ndcX, ndcY, -1f, 1f}, 0);
        Matrix.multiplyMV(far, 0, inverse, 0, new float[] {ndcX, ndcY, 1f, 1f}, 0);
        if (Math.abs(near[3]) < 1e-10 || Math.abs(far[3]) < 1e-10) return null;
        for (int a = 0; a < 3; a++) {
            near[a] /= near[3];
            far[a] /= far[3];
        }
        double dz = far[2] - near[2];
        if (Math.abs(dz) < 1e-10) return null; // ray parallel to the plane
        // t is the ray parameter where z reaches the plane: near z 1, far z -1 and plane 0 give t
        // 0.5, the midpoint.
        double t = (z - near[2]) / dz;
        return new double[] {near[0] + (far[0] - near[0]) * t, near[1] + t * (far[1] - near[1]), z};
    }

    private void commitEdit(int command, double[] target) {
        commitEdit(command, target, 0.0);
    }

    /** Applies the pending insert, or a delete (0), move (2), scale (9) or rotate edit, off the UI thread. */
    private void commitEdit(int command, double[] target, double amount) {
        // Rejected in read-only drawings and without a drawing.
        if (readOnly()) return;
        DrawingData data = cameraData;
        if (data == null) return;
        pickEpoch++;
        editing = true;
        picking.getQueue().clear();
        // Owners, base and staged insert are captured now because the async job and the completion
        // must see this command's values.
        BitSet owners = (BitSet) editOwners.clone();
        double[] base = editBase;
        DrawingEdits.PendingInsert insert = pendingInsert;
        // The command ends on the UI side at once, so further taps are not routed to it.
        editStage = 0;
        boxSelecting = false;
        commandStatus("\u041f\u0440\u0438\u043b\u0430\u0433\u0430\u043d\u0435 \u043d\u0430 \u043f\u0440\u043e\u043c\u044f\u043d\u0430\u0442\u0430\u2026");
        frame = null;
        picking.execute(() -> {
            try {
                // A staged insert is confirmed with the target's offset from the base; otherwise 0
                // deletes, 2 moves by the same offset, 9 scales about the base, and any other code
                // rotates about the base.
                int count = insert != null
                    ? DrawingEdits.confirmInsert(data, insert, target[0] - base[0], target[1] - base[1],
                        target[2] - base[2])
                    : command == 0 ? DrawingEdits.delete(data, owners)
                    : command == 2 ? DrawingEdits.move(data, owners, target[0] - base[0], target[1] - base[1],
                        target[2] - base[2])
                    : command == 9 ? DrawingEdits.scale(data, owners, base[0], base[1], base[2], amount)
                    : DrawingEdits.rotate(data, owners, base[0], base[1], base[2], amount);
                queueEvent(() -> {
                    renderer.refreshGeometry();
                    // The preview offset is cleared on the GL thread together with the rebuild, so
                    // the next frame does not add it to geometry that was already moved.
                    movePreview = null;
                    post(() -> {
                        editing = false;
                        pendingInsert = null;
                        previewDragging = false;
                        editReference = null;
                        editBase = null;
                        snapHit = null;
                        selectionSet.clear();
                        // The edited owners stay selected.
                        selectionSet.addAll(owners, data);
                        selectedOwners = selectionSet.snapshot();
                        publishSelection();
                        commandStatus(insert != null ? I18n.t(getContext(), "Block inserted")
                            : (command == 0 ? "\u0418\u0437\u0442\u0440\u0438\u0442\u0438: "
                            : command == 2 ? "\u041f\u0440\u0435\u043c\u0435\u0441\u0442\u0435\u043d\u0438: "
                            : command == 9 ? "Scaled: "
                            : "\u0417\u0430\u0432\u044a\u0440\u0442\u0435\u043d\u0438: ") + count);
                        CommandListener listener = commandListener;
                        if (listener != null) listener.changed();
                    });
                });
            } catch (RuntimeException e) {
                post(() -> {
                    editing = false;
                    commandStatus(I18n.format(getContext(),
                        "\u041f\u0440\u043e\u043c\u044f\u043d\u0430\u0442\u0430 \u043d\u0435 \u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0430: {0}",
                        I18n.t(getContext(), e.getMessage())));
                    requestRender();
                });
            }
        });
    }

    /** Pushes the current selection to the renderer and the listener. */
    private void publishSelection() {
        DrawingData data = cameraData;
        BitSet owners = selection();
        // The renderer is updated only if it still holds this drawing when the GL event runs.
        if (data != null) queueEvent(() -> {
            if (renderer.data == data) renderer.select(owners);
        });
        requestRender();
        SelectionListener listener = selectionListener;
        if (listener != null) listener.selected(data == null ? "" : SelectionSet.summary(data, owners));
    }

    public void setDisplaySettings(DisplaySettings settings) {
        // Settings are copied so the caller's object can change without affecting the view.
        displaySettings = settings.copy();
        if (isMeasuring()) commandStatus(measurementStatus());
        requestRender();
        Runnable r = repaint;
        if (r != null) post(r);
    }

    /** Background colour for model space or paper space. */
    private int background(DrawingData data) {
        return data == null || "0".equals(data.activeSpace) ? displaySettings.modelColor : displaySettings.paperColor;
    }

    public ViewState snapshot() {
        // Selection and measurement are copied so later changes do not reach the saved state.
        ViewState s = new ViewState();
        s.zoom = zoom;
        s.panX = panX;
        s.panY = panY;
        s.yaw = yaw;
        s.pitch = pitch;
        s.selected = selection();
        s.snap = snapHit;
        s.measurement = measurement.copy();
        return s;
    }

    public void restore(ViewState s) {
        // Nothing is restored without a drawing.
        if (s == null || cameraData == null) return;
        // The epoch bump drops results of searches made before the restore.
        pickEpoch++;
        measurement = s.measurement == null ? new MeasurementSession() : s.measurement.copy();
        snapHit = s.snap;
        // Rebuild selection identities against the current drawing.
        selectionSet.clear();
        selectionSet.addAll(s.selected, cameraData);
        selectedOwners = selectionSet.snapshot();
        final BitSet translated = selection();
        // Camera values are set on the GL thread together with the renderer selection, right
        // before the frame that uses them.
        queueEvent(() -> {
            zoom = s.zoom;
            panX = s.panX;
            panY = s.panY;
            yaw = s.yaw;
            pitch = s.pitch;
            renderer.select(translated);
            requestRender();
        });
        SelectionListener listener = selectionListener;
        if (listener != null) listener.selected(SelectionSet.summary(cameraData, translated));
        if (isMeasuring()) commandStatus(measurementStatus());
    }

    /** Selects every owner of one block reference and frames them. */
    public void selectBlock(int block) {
        // Bounds are computed on the worker; the owners are added to the current selection and the
        // view is fitted to them.
        DrawingData expectedData = cameraData;
        if (expectedData == null) return;
        final BitSet owners = expectedData.blockOwners(block, false);
        if (owners.isEmpty()) return;
        int epoch = pickEpoch;
        picking.execute(() -> {
            float[] bounds = selectionBounds(expectedData, owners);
            post(() -> {
                // Dropped when something invalidated picks or the drawing changed.
                if (epoch != pickEpoch || cameraData != expectedData) return;
                selectionSet.addAll(owners, expectedData);
                selectedOwners = selectionSet.snapshot();
                publishSelection();
                if (bounds != null) fitBounds(bounds);
            });
        });
    }

    private static float[] selectionBounds(DrawingData data, BitSet owners) {
        // Builds {minX, minY, minZ, maxX, maxY, maxZ} over line endpoints, fill vertices and text
        // corners of the owners, and returns null when none of them has geometry.
        float[] b = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
            Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        for (int l = 0; l < data.lineCount(); l++) {
            int owner = data.lineOwner(l);
            if (owner >= 0 && owners.get(owner))
                for (int e = 0; e < 2; e++) for (int a = 0; a < 3; a++) {
                    float v = data.coordinate(l, e, a);
                    b[a] = Math.min(b[a], v); b[a + 3] = Math.max(b[a + 3], v);
                }
        }
        // Fill vertices are 7 floats: position at 0–2 and owner at 6.
        for (int f = 0; f < data.fills.length; f += 7)
            if (Math.round(data.fills[f + 6]) >= 0 && owners.get(Math.round(data.fills[f + 6])))
                for (int a = 0; a < 3; a++) {
                    b[a] = Math.min(b[a], data.fills[f + a]); b[a + 3] = Math.max(b[a + 3], data.fills[f + a]);
                }
        for (int t = 0; t < data.texts.length; t++) {
            // Text records are 14 floats: origin at 0–2, x axis at 3–5, y axis at 6–8, owner at
            // 13.
            int base = t * 14; int owner = Math.round(data.textData[base + 13]);
            if (owner < 0 || !owners.get(owner)) continue;
            float[] tight = data.textBounds[t]; // estimated from the text length when unknown
            if (tight == null) tight = new float[] {0, -0.25f,
                Math.max(1, data.displayTexts[t].length()) * 0.7f, 1};
            for (float px : new float[] {tight[0], tight[2]}) for (float py : new float[] {tight[1], tight[3]})
                for (int a = 0; a < 3; a++) { // all four corners, not just the origin
                    // Each corner is origin + xAxis × px + yAxis × py in the text's local units.
                    float v = data.textData[base + a] + data.textData[base + 3 + a] * px
                        + data.textData[base + 6 + a] * py;
                    b[a] = Math.min(b[a], v); b[a + 3] = Math.max(b[a + 3], v);
                }
        }
        return Float.isFinite(b[0]) ? b : null;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    private void selectAt(float x, float y) {
        // Searches a snap first and uses its owner; only without a snap does CadPicker pick an
        // object within the same 12 dp radius.
        Frame f = frame;
        if (f == null || f.data == null) return;
        int epoch = pickEpoch;
        int w = getWidth();
        int h = getHeight();
        float radius = getResources().getDisplayMetrics().density * 12f;
        SnapSettings snap = snapSettings.copy();
        SnapEngine.Hit tracking = snapHit;
        picking.execute(() -> {
            SnapEngine.Hit hit = SnapEngine.find(f.data, f.matrix, w, h, x, y, radius, snap, tracking);
            int owner = hit == null ? CadPicker.pick(f.data, f.matrix, w, h, x, y, radius, displaySettings.visualStyle)
                : hit.owner;
            post(new CadViewSelectAtRunnable(this, epoch, f, owner, hit));
        });
    }

    void handleSelectPick(int epoch, Frame f, int owner, SnapEngine.Hit hit) {
        if (epoch != pickEpoch || cameraData != f.data) return;
        // A snap hit can name a second owner, which is added as well.
        boolean changed = selectionSet.add(owner, f.data);
        if (hit != null) {
            snapHit = hit;
            changed |= selectionSet.add(hit.secondOwner, f.data);
        }
        if (changed) {
            selectedOwners = selectionSet.snapshot();
            publishSelection();
        } else if (hit != null) {
            Runnable r = repaint;
            if (r != null) r.run();
        }
    }

    /**
     * Corners are passed in drag order rather than sorted.
     */
    private void selectBox(float x1, float y1, float x2, float y2) {
        Frame f = frame;
        if (f == null || f.data == null) return;
        int epoch = pickEpoch;
        int w = getWidth();
        int h = getHeight();
        picking.execute(() -> {
            BitSet owners = SelectionBox.pick(f.data, f.matrix, w, h, x1, y1, x2, y2);
            post(() -> {
                if (epoch != pickEpoch || cameraData != f.data) return;
                // The boxed owners are added to the current selection.
                selectionSet.addAll(owners, f.data);
                selectedOwners = selectionSet.snapshot();
                snapHit = null;
                publishSelection();
            });
        });
    }


    void setContentInsets(int top, int bottom) {
        // Unchanged insets skip the render; negative values count as 0.
        if (contentTop == top && contentBottom == bottom) return;
        contentTop = Math.max(0, top);
        contentBottom = Math.max(0, bottom);
        requestRender();
    }

    public void setRepaint(Runnable repaint) {
        this.repaint = repaint;
    }

    public void clearDrawing() {
        // escape clears the command and the selection before the drawing goes away.
        escape();
        removeCallbacks(refineMesh);
        requestedMeshData = null;
        requestedMeshCamera = null;
        cameraData = null;
        frame = null;
        cursorVisible = false;
        // Buffers are dropped on the GL thread so the next frame draws only the background.
        queueEvent(() -> { renderer.data = null; renderer.vertices = null; renderer.batches = null;
            renderer.curveBatches = null; renderer.surfaces = null; renderer.appendedBatches.clear();
            renderer.fills = null; renderer.fillVertices = 0; renderer.paper = null;
            renderer.documentOverlay.clear(); requestRender(); });
        Runnable r = repaint;
        if (r != null) r.run();
    }

    public void setDrawing(DrawingData data) {
        // A scheduled refinement for the old drawing is cancelled.
        removeCallbacks(refineMesh);
        requestedMeshData = null;
        requestedMeshCamera = null;
        cameraData = data;
        windowSelectionMode = false;
        lastSelectionTapAt = -1;
        selectionDoubleTapPending = false;
        measureTapEligible = false;
        measurement.start(0);
        drawing.start(0);
        measureHover = null;
        measurePreviewQueued = false;
        measureCommitPending = false;
        measureTaps.clear();
        // A new drawing opens in a top view.
        pitch = 0;
        yaw = 0;
        pendingInsert = null;
        pickEpoch++;
        editStage = 0;
        editReference = null;
        editBase = null;
        movePreview = null;
        moveSnapNeedsRefresh = false;
        previewDragging = false;
        previewSearchQueued = false;
        editAnchor = null;
        selectionSet.clear();
        selectedOwners = new BitSet();
        snapHit = null;
        boxSelecting = false;
        cursorVisible = true;
        cursorX = Float.NaN;
        cursorY = Float.NaN;
        // Snap tracking must not keep points from the previous drawing.
        SnapEngine.clearTracking(data);
        SelectionListener listener = selectionListener;
        if (listener != null) listener.selected("");
        // The renderer loads on the GL thread, and fit runs afterwards on the UI thread, once the
        // buffers exist.
        queueEvent(() -> {
            renderer.load(data);
            post(this::fit);
        });
        requestRender();
    }

    /** Frames the drawing's fit bounds. */
    public void fit() {
        fitBounds(cameraData == null ? null : cameraData.fitBounds);
    }

    public void fitAll() {
        fitBounds(cameraData == null ? null : cameraData.allBounds);
    }


    /**
     * Frames a {minX, minY, minZ, maxX, maxY, maxZ} box; a null or malformed box resets zoom and
     * pan. The 8 corners are rotated in the same pitch and yaw order as onDrawFrame, pan centres
     * their extent, and zoom fits the larger half-extent with 15% margin. Landscape aspect 2 and
     * an extent of 4 × 1 give max(4 / 4, 1 / 2) = 1 and zoom 1.6 / 1.15 ≈ 1.39, so the visible
     * half-width 1.15 × 2 = 2.3 covers the half-width 2.
     */
    private void fitBounds(float[] b){ invalidateMoveSnap(); if(b==null||b.length!=6){zoom=1;panY=0;panX=0;requestRender();return;}
        float[] m=new float[16],v=new float[4]; Matrix.setIdentityM(m,0); Matrix.rotateM(m,0,pitch,1,0,0); Matrix.rotateM(m,0,yaw,0,0,1);
        float minx=Float.POSITIVE_INFINITY,miny=minx,maxx=Float.NEGATIVE_INFINITY,maxy=maxx;
        for(int i=0;i<8;i++){Matrix.multiplyMV(v,0,m,0,new float[]{b[(i&1)==0?0:3],b[(i&2)==0?1:4],b[(i&4)==0?2:5],1},0);minx=Math.min(minx,v[0]);maxx=Math.max(maxx,v[0]);miny=Math.min(miny,v[1]);maxy=Math.max(maxy,v[1]);}
        float aspect=(float)Math.max(1,getWidth())/Math.max(1,getHeight()),a=aspect<1?1/aspect:1;
        zoom=Math.max(1e-6f,Math.min(200000f,a*1.6f/Math.max(1e-6f,Math.max((maxx-minx)/(aspect*2),(maxy-miny)/2)*1.15f)));panX=-(minx+maxx)/2;panY=-(miny+maxy)/2;requestRender();
    }
    /**
     * Each preset view invalidates the move snap because every projection changes.
     */
    public void top(){invalidateMoveSnap();pitch=0;yaw=0;requestRender();}
    public void front(){invalidateMoveSnap();pitch=-90;yaw=0;requestRender();}
    public void iso(){invalidateMoveSnap();pitch=-60;yaw=-35;requestRender();}
    /** True rotates the model with one-finger drags; false pans. */
    public void setRotate(boolean enabled){rotate=enabled;}

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Quick Scale stays available only outside select mode and point tools.
        boolean quickScale=!selectMode&&!pointToolActive();
        // Quick Scale is switched only when the mode changed, and the detector sees every event
        // before the view's own handling.
        if(scale.isQuickScaleEnabled()!=quickScale)scale.setQuickScaleEnabled(quickScale);
        scale.onTouchEvent(event);
        // Touch-down records the start point and time, decides whether the finger is on the
        // placement point, whether this may be the second tap of a double tap (the same 550 ms,
        // epoch and slop test as pointSelectionTap), and whether a window drag starts. A point
        // tool also starts a hover search at the offset cursor.
        if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
            downX=event.getX();downY=event.getY();selectionTouchDownAt=event.getEventTime();
            placementSnap=(placementTap=nearPlacement(downX,downY))?snapHit:null;
            placementPreview=placementTap&&movePreview!=null?movePreview.clone():null;
            selectionDoubleTapPending=selectMode&&!pointToolActive()&&editStage==0&&!windowSelectionMode&&lastSelectionTapAt>=0&&
                event.getEventTime()-lastSelectionTapAt<=550&&lastSelectionTapEpoch==pickEpoch&&Math.hypot(downX-lastSelectionTapX,
                    downY-lastSelectionTapY)<=ViewConfiguration.get(getContext()).getScaledDoubleTapSlop();
            moved=false;boxSelecting=selectMode&&windowSelectionMode&&!pointToolActive()&&editStage==0;boxX=downX;boxY=downY;multiplePointers=false;measureTapEligible=pointToolActive()&&!editing;
            measureTouchDownAt=event.getEventTime();fingerDown=true;touchActive=true;fingerX=downX;fingerY=downY;cursorVisible=true;
            // During a move preview the cursor stays on the preview point instead of jumping to
            // the finger.
            if(editStage!=2){cursorX=downX;cursorY=pointerY(downY);} if(pointToolActive())measurePoint(cursorX,cursorY,false);
            if(!selectMode&&!pointToolActive())getRootView().invalidate();if(repaint!=null)repaint.run();
        }
        // A second finger turns the gesture into pan or zoom: taps, box drags and preview drags
        // are cancelled, and a new pointer invalidates the move snap.
        if(event.getPointerCount()>1){placementTap=false;placementSnap=null;placementPreview=null;moved=true;multiplePointers=true;measureTapEligible=false;boxSelecting=false;previewDragging=false;fingerDown=false;
            if(event.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN)invalidateMoveSnap(); requestRender(); if(repaint!=null)repaint.run();}
        // Cancel ends all gesture state and resets the pointer count.
        if(event.getActionMasked()==MotionEvent.ACTION_CANCEL){placementTap=false;placementSnap=null;placementPreview=null;selectionDoubleTapPending=false;measureTapEligible=false;boxSelecting=false;previewDragging=false;fingerDown=false;touchActive=false;invalidateMoveSnap(); requestRender(); if(repaint!=null)repaint.run();pointers=0;return true;}
        // Movement slop is 16 dp for a tap on the placement point, 12 dp for plain selection and 6
        // dp otherwise; at density 3 that is 48, 36 and 18 px. Historical samples count too, so a
        // quick move and return still marks the touch as moved.
        if(event.getActionMasked()==MotionEvent.ACTION_MOVE||event.getActionMasked()==MotionEvent.ACTION_UP){float slop=(placementTap?16:selectMode&&!pointToolActive()&&editStage==0?12:6)*getResources().getDisplayMetrics().density;
            // A long press on the placement cursor counts as a drag.
            if(placementTap&&event.getEventTime()-selectionTouchDownAt>ViewConfiguration.getLongPressTimeout())moved=true;
            // Look at every sample and reject the double tap as soon as the finger moved away.
            if(selectionDoubleTapPending){float doubleTapRadius=24f*getResources().getDisplayMetrics().density;
                // The double tap is off once any sample lies more than 24 dp from the down point.
                if(Math.hypot(event.getX()-downX,event.getY()-downY)>doubleTapRadius)selectionDoubleTapPending=false;
                for(int i=0;i<event.getHistorySize()&&selectionDoubleTapPending;i++)if(Math.hypot(event.getHistoricalX(i)-downX,
                        event.getHistoricalY(i)-downY)>doubleTapRadius)selectionDoubleTapPending=false;}
            if(Math.hypot(event.getX()-downX,event.getY()-downY)>slop)moved=true;
            for(int i=0;i<event.getHistorySize()&&!moved;i++)if(Math.hypot(event.getHistoricalX(i)-downX,event.getHistoricalY(i)-downY)>slop)moved=true;
            if(moved)measureTapEligible=false;}
        // Position is the centroid of all pointers, so a two-finger drag pans by the average
        // movement.
        int count=event.getPointerCount(); float x=0,y=0; for(int i=0;i<count;i++){x+=event.getX(i);y+=event.getY(i);} x/=count; y/=count;
        // When the pointer count changes the centroid jumps, so the reference is reset and this
        // event does not pan.
        if(event.getActionMasked()==MotionEvent.ACTION_DOWN||event.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN||(count!=pointers&&event.getActionMasked()!=MotionEvent.ACTION_UP))
        { lastX=x; lastY=y; pointers=count; return true; }
        // One-finger drags are routed in order: point-tool hover, move preview, box drag,
        // select-mode cursor; anything else pans or rotates.
        if(event.getActionMasked()==MotionEvent.ACTION_MOVE){float dx=x-lastX,dy=y-lastY;
            if(count==1&&pointToolActive()&&!multiplePointers){cursorX=event.getX();cursorY=pointerY(event.getY());measurePoint(cursorX,cursorY,false);if(repaint!=null)repaint.run();lastX=x;lastY=y;return true;}
            // During a move, a one-finger drag updates the preview.
            if(count==1&&selectMode&&editStage==2&&!multiplePointers&&!editing){if(moved)previewMove(event.getX(),event.getY());lastX=x;lastY=y;return true;}
            if(count==1&&editStage!=2){cursorX=event.getX();cursorY=pointerY(event.getY());}
            if(count==1&&selectMode&&boxSelecting){boxX=cursorX;boxY=cursorY;if(repaint!=null)repaint.run();lastX=x;lastY=y;return true;}
            // Select mode and point tools own one-finger drags.
            if(count==1&&(selectMode||pointToolActive())){if(repaint!=null)repaint.run();lastX=x;lastY=y;return true;}
            // The camera changes, so the move snap is invalidated.
            invalidateMoveSnap();
            // Rotation is 0.35° per pixel with pitch clamped to ±180. Pan moves 3.2 view units
            // across the full view width, divided by zoom: width 1000, zoom 2 and dx 100 give panX
            // += 0.16.
            if(count==1&&rotate&&editStage!=2){yaw+=dx*0.35f;pitch=Math.max(-180f,Math.min(180f,pitch+dy*0.35f));}else{float pan=3.2f;panX+=dx*pan/Math.max(1,getWidth())/zoom;panY-=dy*pan/Math.max(1,getHeight())/zoom;}
            lastX=x;lastY=y;requestRender();}
        if(event.getActionMasked()==MotionEvent.ACTION_UP){
            // A double tap in selection mode repeats the previous tap.
            if(selectionDoubleTapPending&&selectMode&&editStage==0&&!multiplePointers&&!editing&&!pointToolActive()&&event.getEventTime()-selectionTouchDownAt<=500){
                // The double tap is replayed with the first tap's own time and position, so
                // pointSelectionTap's double-tap test passes and it switches to window selection.
                // It applies only when this second press lasted at most 500 ms.
                pointSelectionTap(lastSelectionTapX,lastSelectionTapY,lastSelectionTapAt);selectionDoubleTapPending=false;boxSelecting=false;fingerDown=false;touchActive=false;pointers=0;if(repaint!=null)repaint.run();performClick();return true;
            }
            // The rest of the release: a point tool commits on a short unmoved tap and otherwise
            // updates the hover; in select mode stage 2 confirms on an unmoved tap, using the snap
            // and offset captured at touch-down, or previews at the release point, other edit
            // stages pick on an unmoved tap, a window drag selects its box, and a plain unmoved
            // tap selects.
            selectionDoubleTapPending=false;
            if(pointToolActive()){
                // A tap must be unmoved, single-finger and released before the long-press timeout.
                boolean tap=measureTapEligible&&!moved&&!multiplePointers&&event.getEventTime()-measureTouchDownAt<=ViewConfiguration.getLongPressTimeout();
                if(!editing&&tap)measurePoint(event.getX(),pointerY(event.getY()),true);else if(!editing&&!multiplePointers&&touchActive)measurePoint(event.getX(),pointerY(event.getY()),false);
            }
            // Touching without movement is a selection tap; dragging was handled above.
            else if(!editing&&selectMode&&touchActive&&!multiplePointers){if(editStage==2){if(!moved){if(placementTap){if(placementSnap!=null)snapHit=placementSnap;if(placementPreview!=null)movePreview=placementPreview;confirmMove(downX,downY);}else confirmMove(event.getX(),event.getY());}else{previewMove(event.getX(),event.getY());previewDragging=false;commandStatus(pendingInsert!=null?"Insert block: drag to position, then tap the cursor to confirm. Esc cancels.":"Move: влачи до активен snap; докосни отново, за да потвърдиш.");}}
            else if(editStage!=0){if(!moved)editPoint(event.getX(),pointerY(event.getY()));}
            else if(boxSelecting&&moved){selectBox(downX,pointerY(downY),event.getX(),pointerY(event.getY()));windowSelectionMode=false;lastSelectionTapAt=-1;commandStatus("");}
            else if(!windowSelectionMode&&!moved)pointSelectionTap(event.getX(),event.getY(),event.getEventTime());}
            // Per-gesture state is reset after each release.
            placementTap=false;placementSnap=null;placementPreview=null;measureTapEligible=false;boxSelecting=false;fingerDown=false;touchActive=false;
            // A render is requested so onDrawFrame posts the pending move-snap refresh.
            if(moveSnapNeedsRefresh)requestRender();
            if(repaint!=null)repaint.run();
            if(!selectMode)getRootView().invalidate();performClick();pointers=0;}
        return true;
    }
    @Override public boolean performClick(){return super.performClick();}
    /**
     * Returns the frame matrix translated by the preview offset, so overlay items of selected
     * owners move with the GL geometry; null without a preview.
     */
    private static float[] previewMatrix(Frame frame,float[] offset){if(offset==null)return null;float[] m=frame.matrix.clone();Matrix.translateM(m,0,offset[0],offset[1],offset[2]);return m;}
    /**
     * The epoch bump makes posted results be ignored, and both workers are stopped before the view
     * detaches.
     */
    @Override protected void onDetachedFromWindow(){pickEpoch++;removeCallbacks(refineMesh);meshWorker.shutdownNow();picking.shutdownNow();super.onDetachedFromWindow();renderer.overlayTexture.release();}


    /**
     * Plain View drawn over the GL surface; its onDraw reads CadView state on the UI thread and
     * paints selection grips, measurement dimensions, draw construction, the cursor, the snap
     * marker, the selection box and the compass.
     */
    public static final class TextOverlay extends View {
        private final CadView view;
        private final ViewCompass compass = new ViewCompass(getContext());
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int renderBackground = 0xff000000;
        private final DrawOverlay drawConstruction = new DrawOverlay();
        private final MeasurementDimensions dimensions = new MeasurementDimensions();
        /**
         * Matrix for selected owners during a move preview, recomputed at the start of each
         * onDraw.
         */
        private float[] previewMatrix;

        public TextOverlay(Context context, CadView view) {
            super(context);
            this.view = view;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setTextLocale(new Locale("bg"));
        }

        /**
         * Same mapping as projectPoint but without the check on w.
         */
        private float[] project(float[] matrix, float x, float y, float z) {
            float[] in = {x, y, z, 1}, out = new float[4];
            Matrix.multiplyMV(out, 0, matrix, 0, in, 0);
            return new float[] {
                    (out[0] / out[3] + 1f) * getWidth() / 2f,
                    (1f - out[1] / out[3]) * getHeight() / 2f, out[2] / out[3] };
        }

        private float[] ownerMatrix(Frame frame, int owner) {
            // Selected owners use the preview matrix so their grips follow the drag.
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
            // The loop is capped at 50000 owners and 20000 markers so huge selections stay
            // drawable.
            for (int owner = view.selectedOwners.nextSetBit(0); owner >= 0
                    && owners++ < 50000 && markers < 20000; owner =
                    view.selectedOwners.nextSetBit(owner + 1)) {
                float[] matrix = ownerMatrix(frame, owner);
                // gripOffsets is a prefix index: owner n's grips run from
                // gripPoints[gripOffsets[n]] up to gripOffsets[n + 1], three floats each. Offsets
                // {0, 6, 6} give owner 0 two grips and owner 1 none, so owner 1 falls back to its
                // base point.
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
                // Curve records are 20 floats; used here are centre 0–2, the two axis vectors 3–5
                // and 6–8, start angle 9, sweep 10, owner 12, flags 13 and bounds 14–17. Only
                // owners without grip points of their own get curve grips.
                int owner = Math.round(data.curves[curve + 12]);
                if (owner >= 0 && view.selectedOwners.get(owner)
                        && (owner + 1 >= data.gripOffsets.length
                        || data.gripOffsets[owner + 1] <= data.gripOffsets[owner])) {
                    // A sweep at or above this threshold is treated as a circle with grips at four
                    // quarter points; an arc gets grips at its start, middle and end. Both also
                    // get point -1, the centre.
                    boolean circle = Math.abs(data.curves[curve + 10]) >= 6.283175307179587;
                    int count = circle ? 4 : 3;
                    for (int point = -1; point < count; point++) {
                        double angle = data.curves[curve + 9]
                                + (circle ? point * Math.PI / 2
                                        : data.curves[curve + 10] * point / 2f);
                        double cos = Math.cos(angle), sin = Math.sin(angle);
                                // Point -1 is the centre; the others lie on centre + axis1 × cos +
                                // axis2 × sin.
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
                                if ((source & 1) != 0 && (px < data.curves[curve + 14]
                                        || px > data.curves[curve + 16]
                                        || py < data.curves[curve + 15]
                                        || py > data.curves[curve + 17])) continue;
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
            // The snap marker appears in select mode and point tools when snapping is on, coloured
            // to contrast with the background.
            if ((view.selectMode || view.pointToolActive()) && view.snapSettings.enabled
                    && hit != null) {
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
                // The snap name is kept at least 130 dp from the right edge and 16 dp from the
                // top.
                canvas.drawText(I18n.t(getContext(), SnapSettings.name(hit.type)),
                        Math.min(getWidth() - 130f * density, p[0] + 10f * density),
                        Math.max(16f * density, p[1] - 10f * density), paint);
            }
            if (view.boxSelecting && view.moved) {
                // Dragging right to left gives a dashed green crossing box, left to right a solid
                // blue window. The start corner uses pointerY(downY) like selectBox, so the box
                // matches what gets picked.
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

        private boolean grip(Canvas canvas, float[] matrix, float x, float y, float z,
                HashSet<Long> drawn, float density) {
            // Skip points with non-finite coordinates.
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) return false;
            // Points outside the depth range or the view get no grip.
            float[] point = project(matrix, x, y, z);
            if (point[2] < -1 || point[2] > 1) return false;
            if (point[0] < 0 || point[1] < 0 || point[0] > getWidth()
                    || point[1] > getHeight()) return false;
            // One marker per small screen cell.
            long cell = 3;
            // The key packs the rounded cell x into the high 32 bits and cell y into the low ones.
            // At density 2 a cell is 6 px, so points at x 100 and x 102 (cells 16.7 and 17.0, both
            // rounded to 17) share one marker.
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
            // Forwarded to the compass; invalidate redraws with the new setting.
            compass.externalScale = external;
            invalidate();
        }
        void setHudTopInset(int inset) {
            compass.topInset = inset;
            invalidate();
        }
        private void drawMeasurement(Canvas canvas, Frame frame) {
            // When measuring ends the accessibility description is cleared.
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
            // The description is set only when its text changed, so repeated frames do not trigger
            // accessibility updates.
            if (!description.contentEquals(getContentDescription() == null
                    ? "" : getContentDescription())) setContentDescription(description);
        }

        private void drawCursor(Canvas canvas, Frame frame) {
            // Nothing is drawn while the cursor is hidden; an unset position falls back to the
            // view centre.
            if (!view.cursorVisible) return;
            float density = getResources().getDisplayMetrics().density;
            float x = Float.isFinite(view.cursorX) ? view.cursorX : getWidth() / 2f;
            float y = Float.isFinite(view.cursorY) ? view.cursorY : getHeight() / 2f;
            // Outside select mode and point tools a hand cursor shows pan or rotate, drawn pressed
            // while a finger is down.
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
                // A moved base point outside the depth range hides the crosshair.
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
                // While the preview is dragged, a dashed tether joins the crosshair to the finger.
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
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override protected void onDraw(Canvas canvas) {
            Frame active = view.frame;
            // Nothing is drawn during an edit, since selection and geometry are changing.
            if (view.editing || active == null || active.data == null) return;
            previewMatrix = CadView.previewMatrix(active, view.movePreview);
            renderBackground = view.background(active.data);
            drawSelectionTools(canvas, active);
            compass.draw(canvas, getWidth(), active.data, active.matrix);
        }
    }

    /**
     * Keeps vertex buffers for the loaded drawing, draws grid, paper, fills, surfaces, plain
     * lines, styled lines and curve lines in that order, and publishes the Frame used for picking.
     */
    private final class RendererImpl implements Renderer {
        final CadOverlayTexture overlayTexture = new CadOverlayTexture();
        DrawingData data;
        LineBatches batches, curveBatches;
        SurfaceMesh surfaces;
        FloatBuffer fills, paper;
        ByteBuffer vertices;
        int fillVertices, selectionVertices;
        int program, strokeProgram, surfaceProgram;
        /**
         * Owners highlighted in the buffers, also handed to the document overlay.
         */
        BitSet selection = new BitSet();
        int width = 1, height = 1;
        /**
         * Pairs of {first vertex, vertex count} for fill triangles that are not surface triangles.
         */
        final ArrayList<int[]> flatRanges = new ArrayList<>();
        /**
         * movePreview read once per frame so every pass uses the same offset.
         */
        float[] renderDelta;
        final ArrayList<LineBatches> appendedBatches = new ArrayList<>();
        /**
         * 1536 floats, that is 256 two-vertex segments of three floats each.
         */
        final FloatBuffer gridLines = LineBatches.buffer(4 * 128 * 3);
        final DocumentOverlay documentOverlay;
        RendererImpl(Context context) { documentOverlay = new DocumentOverlay(context); }

        void select(BitSet owners) {
            // Without data or batches there is nothing to highlight.
            if (data == null || batches == null) return;
            selection = owners;
            if (surfaces != null) surfaces.select(data, owners);
            if (curveBatches != null) curveBatches.select(data, owners);
            batches.select(data, owners);
            for (LineBatches appended : appendedBatches) appended.select(data, owners);
            // Selected fill vertices get highlight values; the others get their original ones back.
            for (int i = 0; i < Math.min(data.fills.length, fillVertices * 7); i += 7) {
                // Selected fill vertices get colour (2, 0.65, 0); red above 1.5 tells the shaders
                // the vertex is selected and they draw it as min(r, 1), giving (1, 0.65, 0). Other
                // vertices get their stored colour back.
                boolean selected = owners.get(Math.max(0, Math.round(data.fills[i + 6])));
                fills.put(i + 3, selected ? 2f : data.fills[i + 3]);
                fills.put(i + 4, selected ? 0.65f : data.fills[i + 4]);
                fills.put(i + 5, selected ? 0f : data.fills[i + 5]);
            }
        }

        void load(DrawingData loaded) {
            // Resets per-drawing state; fill triangles take 21 floats, three vertices of 7.
            selection = new BitSet();
            documentOverlay.clear();
            data = loaded;
            curveBatches = null;
            surfaces = new SurfaceMesh(loaded);
            // Runs of fill triangles that are not surface triangles.
            flatRanges.clear();
            // Finds runs of clear bits in surfaceTriangles. Six triangles with bits 2 and 3 set
            // give the runs 0–1 and 4–5, that is ranges {0, 6} and {12, 6} in vertices.
            for (int first = 0, count = loaded.fills.length / 21; first < count;) {
                int next = loaded.surfaceTriangles.nextClearBit(first);
                int end = loaded.surfaceTriangles.nextSetBit(next);
                if (end < 0) end = count; else end = Math.min(end, count);
                if (end > next) flatRanges.add(new int[] { next * 3, (end - next) * 3 });
                first = Math.max(end, next + 1);
            }
            batches = new LineBatches(loaded, getResources().getDisplayMetrics().density);
            appendedBatches.clear();
            vertices = batches.plain;
            // At least 7 floats, so an empty drawing still gets a valid buffer.
            fills = ByteBuffer.allocateDirect(4 * Math.max(7, loaded.fills.length))
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) fills.put(loaded.fills)).position(0);
            fillVertices = loaded.fills.length / 7;
            // When the data already has deleted owners, the buffers are refreshed right away.
            if (!loaded.deletedOwners.isEmpty()) refreshGeometry();
            paper = null;
            // Paper quad from the first sheet rectangle, drawn as a 4-vertex triangle strip.
            if (loaded.sheetBounds.length >= 8) {
                float[] bounds = loaded.sheetBounds;
                paper = LineBatches.buffer(12);
                ((Buffer) paper.put(new float[] {
                        bounds[0], bounds[1], 0f, bounds[2], bounds[1], 0f,
                        bounds[0], bounds[3], 0f, bounds[2], bounds[3], 0f })).position(0);
            }
        }

        void refreshGeometry() {
            if (data == null || batches == null) return;
            // Surfaces are rebuilt when the triangle count changed, otherwise updated in place.
            if (surfaces == null || surfaces.triangles.length != data.surfaceTriangles.cardinality())
                surfaces = new SurfaceMesh(data);
            else surfaces.update(data, selectedOwners);
            if (curveBatches != null) {
                // Curve batches are rebuilt when lines were added.
                if (curveBatches.last != data.lineCount())
                    curveBatches = new LineBatches(data, getResources().getDisplayMetrics().density,
                            0, data.lineCount(), true);
                curveBatches.refresh(data);
                curveBatches.select(data, selectedOwners);
            }
            // Collect the runs of fill triangles that are not part of a shaded surface.
            flatRanges.clear();
            for (int start = 0; start < data.fills.length / 21;) {
                int first = data.surfaceTriangles.nextClearBit(start),
                        stop = data.surfaceTriangles.nextSetBit(first);
                int end = stop < 0 ? data.fills.length / 21
                        : Math.min(stop, data.fills.length / 21);
                if (end > first) flatRanges.add(
                        new int[] {first * 3, (end - first) * 3});
                start = Math.max(end, first + 1);
            }
            LineBatches last = appendedBatches.isEmpty()
                    ? batches : appendedBatches.get(appendedBatches.size() - 1);
            // Lines added since the last batch go into a new appended batch, so existing buffers
            // are only refreshed, not rebuilt.
            if (data.lineCount() > last.last)
                appendedBatches.add(new LineBatches(data,
                        getResources().getDisplayMetrics().density,
                        last.last, data.lineCount()));
            batches.refresh(data);
            for (LineBatches u : appendedBatches) u.refresh(data);
            // The fill buffer only grows when the data outgrew it.
            if (fills.capacity() < data.fills.length) {
                fills = LineBatches.buffer(data.fills.length);
                fills.put(data.fills).position(0);
            }
            fillVertices = data.fills.length / 7;
            // Vertices of hidden owners are moved far outside the view.
            for (int i = 0; i < data.fills.length; i += 7) {
                // Fill vertices of hidden owners are moved to 1e20 so they fall outside the clip
                // volume; visible ones get their stored position back.
                boolean hidden = !data.isOwnerVisible(Math.round(data.fills[i + 6]));
                for (int c = 0; c < 3; c++)
                    fills.put(i + c, hidden ? 1.0e20f : data.fills[i + c]);
            }
        }

        private int shader(int type, String source) {
            // Compiles a shader and throws with its info log on failure.
            int s = GLES20.glCreateShader(type);
            GLES20.glShaderSource(s, source);
            GLES20.glCompileShader(s);
            int[] ok = new int[1];
            GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
            if (ok[0] == 0) throw new IllegalStateException(GLES20.glGetShaderInfoLog(s));
            return s;
        }

        @Override public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // GL objects die with the context, so the overlay texture is reset before the programs
            // are built.
            overlayTexture.reset();
            // Program for fills (linePass 0) and plain lines (linePass 1). Line vertices carry
            // flags in the alpha byte: bit 0 contrast colour, bit 1 selected, bit 2 surface edge;
            // fills use red above 1.5 for selected and below 0 for contrast. Selected vertices
            // move by editDelta, surface edges leave the clip space in styles 3, 4 and 6, styles 2
            // and 7 draw unselected lines in the contrast colour, style 6 in grey, and nudge
            // offsets the sketch pass.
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
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);

            // Styled-line program: each vertex also carries its segment's start and end, from
            // which the shader derives the segment's screen origin and direction; pattern mod 16
            // picks a dash pattern, and values from 16 mark surface edges.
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
            // Dash patterns in dp along the segment: 1 gives 12 on, 8 off; 2 gives 6 on, 6 off; 3
            // gives 20, 6, 2, 6; 4 gives 12, 4, 2, 6; 5 and above give 2 on, 6 off; 0 is solid.
            // They match the arc dashes in DocumentOverlay.drawCurves.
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

            // Surface program: normals go to view space and are flipped to face the viewer; a
            // fixed light with 0.24 ambient shades them. Style 1 bands the light into steps, 2
            // paints the backdrop, 3 adds a highlight, 6 is grey, 7 fades towards the backdrop, 9
            // is translucent, and selected surfaces are orange.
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
            // onDrawFrame sets the real clear colour on every frame.
            GLES20.glClearColor(0.025f, 0.035f, 0.05f, 1);
        }

        @Override public void onSurfaceChanged(GL10 unused, int w, int h) {
            width = w;
            // Height is at least 1 so later divisions by it stay finite.
            height = Math.max(1, h);
            GLES20.glViewport(0, 0, w, h);
        }

        @Override public void onDrawFrame(GL10 unused) {
            // Captured once so all passes share one offset.
            renderDelta = movePreview;
            GLES20.glDepthMask(true);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDisable(0x8037);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            // With a paper sheet, the surround colour fills the area outside it.
            int color = paper != null ? displaySettings.surroundColor : background(data);
            GLES20.glClearColor(((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // Insets are scaled down to 65% of the height when larger: height 1000 with top 500
            // and bottom 300 scales by 0.8125 to 406.25 and 243.75.
            float top = contentTop, bottom = contentBottom, total = top + bottom;
            if (total > height * 0.65f) {
                float s = height * 0.65f / total;
                top *= s;
                bottom *= s;
            }
            float visible = height - top - bottom;
            float aspect = width / visible, fit = aspect < 1f ? 1f / aspect : 1f;
            // The band between the insets spans ±half, vertical stretches that to the full height
            // and shift centres the drawing in the band. Height 1000, top 200, bottom 0 and width
            // 800 at zoom 1 give half 1.6, vertical 2.0 and shift -0.4, so y runs from -1.6 to 2.4
            // and world y 0 lands at pixel 600, the band's middle.
            float half = 1.6f / zoom * fit, vertical = half * height / visible, shift = half * (bottom - top) / visible;
            float[] projection = new float[16], viewMatrix = new float[16], mvp = new float[16];
            Matrix.orthoM(projection, 0, -half * aspect, half * aspect, -vertical - shift, vertical - shift, -10, 10);
            Matrix.setIdentityM(viewMatrix, 0);
            // Pan is applied after the rotations, in rotated space, which is why fitBounds
            // measures rotated corners.
            Matrix.translateM(viewMatrix, 0, panX, panY, 0);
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
                    GLES20.glDisableVertexAttribArray(colorLocation);
                    int paperColor = displaySettings.paperColor;
                    GLES20.glVertexAttrib4f(colorLocation,
                            ((paperColor >> 16) & 255) / 255f, ((paperColor >> 8) & 255) / 255f,
                            (paperColor & 255) / 255f, 1);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                }

                // Depth testing only for styles that ask for it.
                if (VisualStyle.depth(displaySettings.visualStyle))
                    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                if (fills != null && fillVertices > 0) {
                    fills.position(0);
                    GLES20.glEnableVertexAttribArray(position);
                    GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 28, fills);
                    fills.position(3);
                    GLES20.glEnableVertexAttribArray(colorLocation);
                    GLES20.glVertexAttribPointer(colorLocation, 3, GLES20.GL_FLOAT, false, 28, fills);
                    // Only flat fills draw here; surface triangles go through drawSurfaces.
                    for (int[] range : flatRanges)
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, range[0], range[1]);
                }
                drawSurfaces(mvp, viewMatrix);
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
                // Curve batches are built lazily the first time a style other than 2D wireframe
                // needs them; 2D wireframe draws arcs in the overlay instead.
                if (displaySettings.visualStyle != VisualStyle.WIREFRAME_2D &&
                        !data.curveLines.isEmpty()) {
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
            // The overlay texture is drawn only when there is text, a paper sheet, or arcs in 2D
            // wireframe.
            if (!editing && current != null && (data.texts.length > 0 ||
                    data.sheetBounds.length >= 8 ||
                    style == VisualStyle.WIREFRAME_2D && data.curves.length > 0)) {
                int background = background(data);
                overlayTexture.draw(width, height, canvas -> {
                    // Drawing holds the data's lock and skips when an edit started meanwhile.
                    synchronized (current.data) {
                        if (!editing)
                            documentOverlay.draw(canvas, current, width, height,
                                    renderDelta, selection, background, style);
                    }
                });
            }
            // The frame is published after drawing, and is null whenever an edit is running.
            frame = editing ? null : current;
            // Each frame reschedules refineMesh 300 ms later, so refinement runs once the camera
            // has stopped changing.
            if (data != null && !data.meshCache.isEmpty()) post(() -> {
                removeCallbacks(refineMesh);
                postDelayed(refineMesh, 300);
            });
            Frame pending = frame;
            // A pending move-snap refresh runs on the UI thread against the frame just drawn.
            if (pending != null && moveSnapNeedsRefresh)
                post(() -> refreshPendingMoveSnap(pending));
            if (repaint != null) post(repaint);
        }

        void drawSurfaces(float[] matrix, float[] view) {
            int style = displaySettings.visualStyle;
            // Skipped when there are no surfaces or the style hides them.
            if (surfaces == null || surfaces.count == 0 || !VisualStyle.surfaces(style)) return;
            GLES20.glUseProgram(surfaceProgram); setPreviewUniform(surfaceProgram);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(surfaceProgram, "mvp"), 1, false, matrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(surfaceProgram, "view"), 1, false, view, 0);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(surfaceProgram, "visualStyle"), style);
            int backdrop = background(data), outline = DisplaySettings.contrast(backdrop);
            GLES20.glUniform3f(GLES20.glGetUniformLocation(surfaceProgram, "backdrop"),
                    ((backdrop >> 16) & 255) / 255f, ((backdrop >> 8) & 255) / 255f,
                    (backdrop & 255) / 255f);
            GLES20.glUniform3f(GLES20.glGetUniformLocation(surfaceProgram, "contrast"),
                    ((outline >> 16) & 255) / 255f, ((outline >> 8) & 255) / 255f,
                    (outline & 255) / 255f);
            // Interleaved vertex of 10 floats (40 bytes): position, normal, colour RGBA.
            String[] names = {"position", "normal", "color"}; int[] sizes = {3, 3, 4};
            int[] offsets = {0, 3, 6}; int[] ids = new int[3];
            for (int i = 0; i < 3; i++) {
                ids[i] = GLES20.glGetAttribLocation(surfaceProgram, names[i]);
                GLES20.glEnableVertexAttribArray(ids[i]);
                surfaces.vertices.position(offsets[i]);
                GLES20.glVertexAttribPointer(ids[i], sizes[i], GLES20.GL_FLOAT, false, 40,
                        surfaces.vertices);
            }
            // X-ray draws translucent surfaces without depth writes
            if (style == VisualStyle.XRAY) {
                // X-ray blends without writing depth; other styles push surfaces back with polygon
                // offset so edges lying on them draw on top.
                GLES20.glDisable(GLES20.GL_DEPTH_TEST); GLES20.glDepthMask(false);
                GLES20.glEnable(GLES20.GL_BLEND); GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                        GLES20.GL_ONE_MINUS_SRC_ALPHA);
            } else { GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
                GLES20.glPolygonOffset(1f, 1f); }
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, surfaces.count);
            for (int id : ids) GLES20.glDisableVertexAttribArray(id);
            GLES20.glDepthMask(true); GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
        }

        void setPreviewUniform(int programId) {
            // Zero offset when no preview is active.
            float[] delta = renderDelta;
            GLES20.glUniform3f(GLES20.glGetUniformLocation(programId, "editDelta"),
                    delta == null ? 0f : delta[0], delta == null ? 0f : delta[1],
                    delta == null ? 0f : delta[2]);
        }

        void drawGrid(float[] matrix) {
            // Grid only in model space with a non-empty view.
            if (data == null || !displaySettings.gridEnabled || !"0".equals(data.activeSpace)
                    || width <= 0 || height <= 0) return;
            float[] origin = projectPoint(matrix, width, height, 0, 0, 0);
            float[] xAxis = projectPoint(matrix, width, height, 1, 0, 0);
            float[] yAxis = projectPoint(matrix, width, height, 0, 1, 0);
            if (origin == null || xAxis == null || yAxis == null) return;
            // Pixels per internal unit along each axis; below 0.5 px the grid would be too dense.
            double xScreen = Math.hypot(xAxis[0] - origin[0], xAxis[1] - origin[1]);
            double yScreen = Math.hypot(yAxis[0] - origin[0], yAxis[1] - origin[1]);
            if (Math.min(xScreen, yScreen) < .5) return;
            // Skip the grid when the projected axes are nearly parallel
            double cross = (xAxis[0] - origin[0]) * (yAxis[1] - origin[1])
                    - (xAxis[1] - origin[1]) * (yAxis[0] - origin[0]);
            // Axes that are nearly parallel on screen give a cross product under 1% of the product
            // of their lengths, and no grid is drawn.
            if (Math.abs(cross) < xScreen * yScreen * .01) return;
            double minX = Double.POSITIVE_INFINITY, minY = minX;
            double maxX = Double.NEGATIVE_INFINITY, maxY = maxX;
            for (int i = 0; i < 4; i++) {
                float cornerX = (i & 1) == 0 ? 0 : width;
                float cornerY = (i & 2) == 0 ? 0 : height;
                double[] worldCorner = pointOnPlane(matrix, width, height, cornerX,
                        cornerY, 0);
                if (worldCorner == null) return;
                // View corners on z = 0 are converted to drawing units as internal × worldScale +
                // centre.
                double cx = worldCorner[0] * data.worldScale + data.worldCenterX;
                double cy = worldCorner[1] * data.worldScale + data.worldCenterY;
                minX = Math.min(minX, cx); maxX = Math.max(maxX, cx);
                minY = Math.min(minY, cy); maxY = Math.max(maxY, cy);
            }
            // The spacing hint is drawing units per pixel.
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
            GLES20.glDisableVertexAttribArray(colorL);
            GLES20.glEnableVertexAttribArray(positionL); GLES20.glLineWidth(1f);
            for (int extra = 0; extra < 2; extra++) {
                gridLines.clear();
                // Each line is 5 values, two endpoints and a flag that sorts it into one of two
                // passes drawn in different colours.
                for (int index = 0; index < lines.values.length; index += 5) {
                    if ((lines.values[index + 4] != 0) != (extra == 1)) continue;
                    for (int vertex = 0; vertex < 2; vertex++) {
                        // Endpoints go back to internal coordinates as (value - centre) /
                        // worldScale.
                        gridLines.put((float) ((lines.values[index + vertex * 2]
                                - data.worldCenterX) / data.worldScale));
                        gridLines.put((float) ((lines.values[index + vertex * 2 + 1]
                                - data.worldCenterY) / data.worldScale));
                        gridLines.put(0f);
                    }
                }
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
            // Plain line vertices are 16 bytes: 3 floats and 4 normalised unsigned bytes of
            // colour, the alpha byte carrying flags.
            ByteBuffer bytes = batches.plain; bytes.position(0);
            GLES20.glEnableVertexAttribArray(positionL);
            GLES20.glVertexAttribPointer(positionL, 3, GLES20.GL_FLOAT, false, 16, bytes);
            bytes.position(12);
            GLES20.glEnableVertexAttribArray(colorL);
            GLES20.glVertexAttribPointer(colorL, 4, GLES20.GL_UNSIGNED_BYTE, true, 16,
                    bytes);
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, batches.plainCount);
            // Style 7 draws the lines a second time with a small screen offset
            if (displaySettings.visualStyle == VisualStyle.SKETCHY) {
                // The sketch style draws a second copy shifted by (0.65, -0.4) dp, then resets the
                // nudge.
                int nudgeUniform = GLES20.glGetUniformLocation(program, "nudge");
                GLES20.glUniform2f(nudgeUniform, getResources().getDisplayMetrics().density * .65f,
                        getResources().getDisplayMetrics().density * -.4f);
                GLES20.glDrawArrays(GLES20.GL_LINES, 0, batches.plainCount);
                GLES20.glUniform2f(nudgeUniform, 0f, 0f);
            }
        }

        void drawStyled(float[] matrix, LineBatches batches) {
            // Styled vertices are 13 floats (52 bytes): position, colour, segment start, segment
            // end, pattern.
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
            GLES20.glGetFloatv(GLES20.GL_ALIASED_LINE_WIDTH_RANGE, lineRange, 0);
            int offsetUniform = GLES20.glGetUniformLocation(strokeProgram, "offset");
            for (LineBatches.Batch batch : batches.styled.values()) {
                for (int i = 0; i < 5; i++) {
                    batch.vertices.position(offsets[i]);
                    GLES20.glVertexAttribPointer(locations[i], componentCounts[i],
                            GLES20.GL_FLOAT, false, 52, batch.vertices);
                }
                // Widths the driver supports are drawn natively.
                if (lineRange[1] >= batch.width) {
                    GLES20.glLineWidth(batch.width);
                    GLES20.glUniform2f(offsetUniform, 0, 0);
                    GLES20.glDrawArrays(GLES20.GL_LINES, 0, batch.count);
                    continue;
                }
                // Wider than the driver allows: redraw thin lines at shifted offsets
                GLES20.glLineWidth(1f); GLES20.glUniform2f(offsetUniform, 0, 0);
                // Otherwise a 1 px line is drawn and repeated at offsets up to the radius in four
                // axis directions. Width 6 gives radius 2.5, steps 1, 2 and 3 at distances 1, 2
                // and 2.5, so 1 + 12 draws; widths above 12 are drawn as 12.
                GLES20.glDrawArrays(GLES20.GL_LINES, 0, batch.count);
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
            GLES20.glLineWidth(1f);
            for (int location : locations) GLES20.glDisableVertexAttribArray(location);
        }
    }

    /** Canvas overlay that draws the paper frame, arcs and texts of the current frame. */
    static final class DocumentOverlay {
        /**
         * Layout caches are valid for one drawing and one fontFiles object; a change of either
         * clears them.
         */
        private DrawingData cachedData;
        private Map<String, String> fontFiles;
        private int height;
        private float[] previewMatrix;
        private int renderBackground;
        private BitSet selectedOwners;
        private int visualStyle;
        private int width;
        private final Paint paint = new Paint(1);
        /**
         * Indexed by text; layoutRuns holds the runs array each layout was built from, so a new
         * runs array rebuilds its layout.
         */
        private TextLayoutEngine.Layout[] layouts = new TextLayoutEngine.Layout[0];
        private CadText.Run[][] layoutRuns = new CadText.Run[0][];
        /**
         * Cap height ratio per typeface, measured once.
         */
        private final Map<Typeface, Float> capRatios = new HashMap<>();
        /**
         * Weak keys let the styles of discarded runs be collected.
         */
        private final Map<CadText.Run, RunStyle> runStyles = new WeakHashMap<>();
        private final Path glyphPath = new Path();
        private final RectF glyphBounds = new RectF();
        /**
         * Gives the layout engine advances and ink boxes measured with the same paint setup that
         * draws the text.
         */
        private final TextLayoutEngine.Metrics metrics = new TextLayoutEngine.Metrics() {
            @Override
            public float advance(CadText.Run run, String text) {
                DocumentOverlay.this.prepare(run, false);
                return DocumentOverlay.this.paint.measureText(text);
            }

            @Override
            public float[] ink(CadText.Run run, String text) {
                DocumentOverlay.this.prepare(run, false);
                DocumentOverlay.this.glyphPath.rewind();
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
            paint.setTextLocale(new Locale("bg"));
        }

        private float[] project(float[] matrix, float x, float y, float z) {
            return CadView.projectPoint(matrix, width, height, x, y, z);
        }

        /** Selected owners follow the preview matrix while a transform is previewed. */
        private float[] ownerMatrix(Frame frame, int owner) {
            if (previewMatrix != null && owner >= 0 && selectedOwners.get(owner)) {
                return previewMatrix;
            }
            return frame.matrix;
        }

        private RunStyle measureStyle(CadText.Run run) {
            // Typeface from the run's font and its two low style bits.
            Typeface typeface = fonts.resolve(run.font, run.style & 3);
            paint.setTypeface(typeface);
            paint.setTextScaleX(1.0F);
            paint.setTextSkewX(0.0F);
            paint.setLetterSpacing(0.0F);
            paint.setTextAlign(Paint.Align.LEFT);
            // Cap height of the face as a fraction of the text size, cached per face.
            Float capRatio = capRatios.get(typeface);
            // Measures the height of "H" at size 1000; the ratio is at least 0.1.
            if (capRatio == null) {
                paint.setTextSize(1000.0F);
                glyphPath.rewind();
                paint.getTextPath("H", 0, 1, 0.0F, 0.0F, glyphPath);
                glyphPath.computeBounds(glyphBounds, true);
                capRatio = Math.max(0.1F, glyphBounds.height() / 1000.0F);
                capRatios.put(typeface, capRatio);
            }
            // Chosen so the cap height equals run.height × 1000 layout units: ratio 0.7 and height
            // 2 give size 2857.
            float size = run.height * 1000.0F / capRatio;
            paint.setTextSize(size);
            // Tracking becomes letter spacing in ems: tracking 1.5 with a space 600 wide at size
            // 2857 gives 0.105.
            float spacing = run.tracking != 1.0F
                    ? (run.tracking - 1.0F) * paint.measureText(" ") / Math.max(1.0F, size)
                    : 0.0F;
            return new RunStyle(typeface, size, run.width * fonts.widthFactor(run.font, run.style & 3), spacing);
        }

        private void prepare(CadText.Run run, boolean selected) {
            // Styles are computed once per run and cached.
            RunStyle style = runStyles.get(run);
            if (style == null) {
                style = measureStyle(run);
                runStyles.put(run, style);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            paint.setTypeface(style.face);
            paint.setTextSize(style.size);
            paint.setLetterSpacing(style.spacing);
            paint.setTextScaleX(style.width);
            paint.setTextSkewX(-run.shear);
            paint.setTextAlign(Paint.Align.LEFT);
            // Style bit 8 underlines and 0x20 strikes through; 0x10 is an overline that draw()
            // adds separately.
            paint.setUnderlineText((run.style & 8) != 0);
            paint.setStrikeThruText((run.style & 0x20) != 0);
            // Stored colours are forced opaque, and contrast runs follow the background.
            paint.setColor(selected ? Color.rgb(255, 166, 0)
                    : run.adaptive ? DisplaySettings.contrast(renderBackground) : run.color | 0xff000000);
        }

        void clear() {
            // Drops layouts, measured styles and the font binding.
            cachedData = null;
            fontFiles = null;
            fonts.bind(null);
            layouts = new TextLayoutEngine.Layout[0];
            layoutRuns = new CadText.Run[0][];
            runStyles.clear();
            capRatios.clear();
        }

        /** Returns the cached layout of a text, rebuilding it when its runs changed. */
        private TextLayoutEngine.Layout layout(DrawingData data, int index) {
            if (this.cachedData != data || fontFiles != data.fontFiles) {
                clear();
                this.cachedData = data;
                fontFiles = data.fontFiles;
                fonts.bind(data);
            }
            // Resizing keeps the existing entries.
            if (layouts.length != data.texts.length) {
                layouts = Arrays.copyOf(layouts, data.texts.length);
                layoutRuns = Arrays.copyOf(layoutRuns, data.texts.length);
            }
            CadText.Run[] runs = data.textRuns[index];
            TextLayoutEngine.Layout cached = layouts[index];
            // Reused while the runs array is the same object.
            if (cached != null && layoutRuns[index] == runs) {
                return cached;
            }
            int extraSlot = index * 4 + 2;
            // 1 when the extras array has no entry for this text.
            int extraValue = data.textExtras.length > extraSlot ? Math.round(data.textExtras[extraSlot]) : 1;
            boolean flagged = (data.fontStyles[index] & 4) != 0;
            float[] textLayout = data.textLayout;
            int layoutBase = index * 6;
            TextLayoutEngine.Layout built = TextLayoutEngine.build(runs, flagged, textLayout[layoutBase],
                    data.textLayout[layoutBase + 1], extraValue, Math.round(data.textData[index * 14 + 12]),
                    data.textLayout[layoutBase + 2], metrics);
            layoutRuns[index] = runs;
            // Ink and frame bounds are written back into the data, where selectionBounds reads
            // them.
            data.textBounds[index] = built.ink;
            data.textFrameBounds[index] = built.box;
            layouts[index] = built;
            return built;
        }

        private void drawCurves(Canvas canvas, Frame frame) {
            // Arcs are drawn only in the 2D wireframe style.
            if (visualStyle != VisualStyle.WIREFRAME_2D) {
                return;
            }
            float[] curves = frame.data.curves;
            double[] projected = new double[9];
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Each curve record holds 20 floats.
            for (int base = 0; base + 19 < curves.length; base += 20) {
                // Curve records are 20 floats: centre 0–2, axes 3–5 and 6–8, start angle 9, sweep
                // 10, colour 11, owner 12, flags 13, clip rectangle 14–17, weight 18, line type
                // 19. Invisible owners and curves that fail to project are skipped.
                DrawingData data = frame.data;
                if (!data.isOwnerVisible(Math.round(curves[base + 12]))
                        || !CurveMath.project(curves, base, ownerMatrix(frame, Math.round(curves[base + 12])), width,
                        height, projected)) {
                    continue;
                }
                double radiusX = Math.hypot(projected[3], projected[6]);
                double radiusY = Math.hypot(projected[4], projected[7]);
                double centerX = projected[0];
                double centerY = projected[1];
                // Off-screen curves and those under 0.3 px are skipped.
                if (centerX + radiusX < 0.0 || centerX - radiusX > width
                        || centerY + radiusY < 0.0 || centerY - radiusY > height
                        || Math.max(radiusX, radiusY) < 0.3) {
                    continue;
                }
                // Unit arc mapped onto the projected ellipse.
                Path path = new Path();
                // A unit arc from the start angle over the sweep, mapped by the affine matrix
                // whose columns are the projected axes and whose translation is the projected
                // centre.
                path.addArc(new RectF(-1.0F, -1.0F, 1.0F, 1.0F), (float) Math.toDegrees(curves[base + 9]),
                        (float) Math.toDegrees(curves[base + 10]));
                android.graphics.Matrix transform = new android.graphics.Matrix();
                transform.setValues(new float[]{(float) projected[3], (float) projected[6], (float) projected[0],
                        (float) projected[4], (float) projected[7], (float) projected[1], 0.0F, 0.0F, 1.0F});
                path.transform(transform);
                int owner = Math.round(curves[base + 12]);
                boolean selected = owner >= 0 && selectedOwners.get(owner);
                // Selected curves use the highlight colour, flag bit 2 the contrast colour, the
                // rest their stored colour.
                paint.setColor(selected ? -23040
                        : (Math.round(curves[base + 13]) & 2) != 0 ? DisplaySettings.contrast(renderBackground)
                        : Math.round(curves[base + 11]) | 0xff000000);
                float strokeWidth;
                // Weight × 4 dp, kept between 1 px and 12 dp; a negative weight draws 1 px and a
                // selected curve 3 px.
                if (selected) {
                    strokeWidth = 3.0F;
                } else {
                    float weight = curves[base + 18];
                    if (weight >= 0.0F) {
                        strokeWidth = Math.max(1.0F, Math.min(12.0F * density, weight * 4.0F * density));
                    } else {
                        strokeWidth = 1.0F;
                    }
                }
                paint.setStrokeWidth(strokeWidth);
                int lineType = Math.round(curves[base + 19]);
                float[][] dashPatterns = {new float[0], {12.0F, 8.0F}, {6.0F, 6.0F}, {20.0F, 6.0F, 2.0F, 6.0F},
                        {12.0F, 4.0F, 2.0F, 6.0F}, {2.0F, 6.0F}};
                // Line types 1 to 5 pick a dash pattern scaled by density; others are solid.
                if (lineType > 0 && lineType < 6) {
                    float[] dashes = dashPatterns[lineType].clone();
                    for (int dash = 0; dash < dashes.length; dash++) {
                        dashes[dash] *= density;
                    }
                    paint.setPathEffect(new DashPathEffect(dashes, 0.0F));
                } else {
                    paint.setPathEffect(null);
                }
                canvas.save();
                // Flag bit 1 clips the arc to its rectangle, projected at the centre's height.
                if ((Math.round(curves[base + 13]) & 1) != 0) {
                    // Clip to the curve's rectangle.
                    Path clip = new Path();
                    for (int corner = 0; corner < 4; corner++) {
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
            // sheetBounds holds two rectangles of 4 values {x0, y0, x1, y1}: the sheet, drawn
            // solid, and the printable area, drawn dashed.
            float[] sheetBounds = frame.data.sheetBounds;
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
            // Per-call state read by the helper methods.
            this.width = width;
            this.height = height;
            this.selectedOwners = selectedOwners;
            this.renderBackground = renderBackground;
            this.visualStyle = visualStyle;
            previewMatrix = CadView.previewMatrix(frame, preview);
            DrawingData data = frame.data;
            drawPaperFrame(canvas, frame);
            drawCurves(canvas, frame);
            double[] origin = new double[3];
            double[] xEnd = new double[3];
            double[] yEnd = new double[3];
            android.graphics.Matrix textMatrix = new android.graphics.Matrix();
            float[] values = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
            int drawn = 0;
            // At most 1000 texts are drawn per call.
            for (int index = 0; index < data.texts.length && drawn < 1000; index++) {
                int base = index * 14;
                float[] textData = data.textData;
                int owner = Math.round(textData[base + 13]);
                if (!data.isOwnerVisible(owner)) {
                    continue;
                }
                float[] viewMatrix = ownerMatrix(frame, owner);
                // Origin and the ends of both axes are projected; a text outside the depth range
                // is skipped.
                if (!CadPicker.project(viewMatrix, textData, base, width, height, origin)) {
                    continue;
                }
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
                // Texts under 3 px or over 3000 px high, or with collapsed axes, are skipped.
                if (screenHeight < 3.0F || screenHeight > 3000.0F
                        || Math.abs(xAxisX * yAxisY - xAxisY * yAxisX) < 1e-06F) {
                    continue;
                }
                TextLayoutEngine.Layout layout = layout(data, index);
                float[] ink = layout.ink;
                // Screen box of the ink bounds through the projected axes, used to cull off-screen
                // texts.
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
                // Columns are the projected x axis and the negated y axis scaled by 1/1000; a text
                // 30 px high makes 1000 layout units span 30 px.
                values[1] = -yAxisX / 1000.0F;
                values[2] = originX;
                values[3] = xAxisY / 1000.0F;
                values[4] = -yAxisY / 1000.0F;
                values[5] = originY;
                textMatrix.setValues(values);
                canvas.save();
                canvas.concat(textMatrix);
                // Layout offset and scale apply inside the text's own frame.
                canvas.translate(layout.offsetX, layout.offsetY);
                canvas.scale(layout.scaleX, layout.scaleY);
                for (TextLayoutEngine.Span span : layout.spans) {
                    prepare(span.run, selected);
                    canvas.drawText(span.text, span.x, span.baseline, paint);
                    if ((span.run.style & 0x10) != 0) {
                        // Overline at cap height.
                        paint.setStrokeWidth(Math.max(10.0F, span.run.height * 35.0F));
                        // The overline is at least 10 layout units thick.
                        canvas.drawLine(span.x, span.baseline - span.run.height * 1000.0F,
                                span.x + span.width, span.baseline - span.run.height * 1000.0F, paint);
                    }
                }
                canvas.restore();
                if (selected) {
                    // Selection frame with corner grips.
                    float[] box = layout.box;
                    // The frame uses the same axis mapping as the text, so it matches the drawn
                    // glyphs.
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

        /**
         * Typeface, size, width scale and letter spacing worked out once for a run.
         */
        private static final class RunStyle {
            final Typeface face; final float size; final float width; final float spacing;
            RunStyle(Typeface face, float size, float width, float spacing) {
                this.face = face; this.size = size; this.width = width; this.spacing = spacing;
            }
        }
    }
}
