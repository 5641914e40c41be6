package bg.zaldalix.viewer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Continuous rendering is off, so every visible change must call requestRender() or the repaint
 * callback.
 */
public final class CadView extends GLSurfaceView {
    static final float CURSOR_OFFSET_DP = 56.0f;
    static final float HAND_OFFSET_DP = 40.0f;
    private static final String INSERT_GUIDANCE = "Insert block: drag to position, then tap the cursor to confirm. Esc cancels.";
    private static final String MOVE_GUIDANCE = "Move: влачи до активен snap; докосни отново, за да потвърдиш.";
    private static final String MOVE_NO_SNAP = "Move: няма активна snap точка. Продължи да влачиш или включи snap.";
    private static final String MOVE_READY = "Move: точката е прихваната. Докосни курсора или под него, за да поставиш.";
    private static final String WINDOW_GUIDANCE = "Window selection: drag left to right for blue, right to left for green. Esc cancels.";
    private static final int SCALE_BASE = 9;
    private static final int REFERENCE_START = 10;
    private static final int REFERENCE_END = 11;
    private static final int TARGET_START = 12;
    private static final int TARGET_END = 13;
    private static final int TRANSFORM_INPUT = 14;
    private static final int REFERENCE_ANGLE_INPUT = 15;
    /**
     * The matrix holds 16 floats; refineMesh compares all of them.
     */
    public static final class Frame {
        final float[] matrix;
        final DrawingData data;
        Frame(float[] matrix, DrawingData data) { this.matrix = matrix; this.data = data; }
    }
    public interface SelectionListener {
        void selected(String summary);
    }
    public interface CommandListener {
        void changed();
        void status(String text);
        default void drawTextRequested(boolean multiline) {}
        default void transformInput(boolean scale, boolean precise, boolean reference) {}
        default void clipboardChanged() {}
    }

    private final RendererImpl renderer;
    private final ScaleGestureDetector scale;
    public volatile Frame frame;
    private volatile DrawingData cameraData;
    private Runnable repaint;
    private volatile float zoom = 1f, panX, panY, yaw = -35f, pitch = -60f;
    private boolean rotate, moved, multiplePointers;
    private int pointers;
    private float lastX, lastY, downX, downY;
    private boolean touchActive;
    private volatile int contentTop, contentBottom;
    private boolean selectMode = true;
    private SelectionListener selectionListener;
    private final SelectionSet selectionSet = new SelectionSet();
    private volatile BitSet selectedOwners = new BitSet();
    /**
     * One worker thread, so undo, redo, draw commits and picks run one at a time in submission
     * order. refineMesh checks its active count and queue to see whether that thread is idle.
     */
    private final ThreadPoolExecutor picking = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private final ExecutorService meshWorker = Executors.newSingleThreadExecutor();
    private final Runnable refineMesh = this::refineMesh;
    private boolean meshLoading;
    private DrawingData requestedMeshData;
    private float[] requestedMeshCamera;
    private volatile int pickEpoch;
    private volatile boolean editing;
    private long selectionTouchDownAt, lastSelectionTapAt = -1;
    private float lastSelectionTapX, lastSelectionTapY;
    private int lastSelectionTapEpoch;
    private BitSet selectionBeforeTap = new BitSet();
    private boolean boxSelecting, windowSelectionMode, selectionDoubleTapPending;
    private float boxX, boxY;

    private boolean fingerDown, measureTapEligible;
    private float fingerX, fingerY;
    private long measureTouchDownAt;
    private volatile boolean cursorVisible;
    private volatile float cursorX = Float.NaN, cursorY = Float.NaN;
    private SnapSettings snapSettings = new SnapSettings();
    private volatile SnapEngine.Hit snapHit;
    private volatile float[] movePreview;
    private int previewRevision;
    private float previewPointerX, previewPointerY;
    private boolean previewDragging, previewSearchQueued;
    private volatile boolean moveSnapNeedsRefresh;
    private SnapEngine.Hit placementSnap;
    private boolean placementTap;
    private float[] placementPreview;
    private BitSet editOwners = new BitSet();
    private int editStage;
    private SnapEngine.Hit editAnchor;
    private double[] editBase;
    private double[] editReference;
    private boolean scaleTransform, byReference;
    private double referenceValue;
    private MeasurementSession measurement = new MeasurementSession();
    private boolean measureCommitPending, measurePreviewQueued;
    private double[] measureHover;
    private final DrawSession drawing = new DrawSession();
    private DrawingEdits.PendingInsert pendingInsert;
    private CommandListener commandListener;
    private BooleanSupplier readOnly = () -> false;
    private CadClipboard clipboard = new CadClipboard();
    private volatile DisplaySettings displaySettings = new DisplaySettings();
    private final ArrayDeque<MeasureTap> measureTaps = new ArrayDeque<>();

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

    public CadView(Context context) {
        super(context);
        renderer = new RendererImpl(context);
        setEGLContextClientVersion(2);
        // Asks for 8-bit RGB with no alpha, a 16-bit depth buffer and no stencil buffer.
        setEGLConfigChooser(8, 8, 8, 0, 16, 0);
        // Asks Android to keep the GL context, and the geometry uploaded to it, while the view is
        // paused.
        setPreserveEGLContextOnPause(true);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                invalidateMoveSnap();
                // A pinch ends any box selection or preview drag that was in progress.
                boxSelecting = false;
                previewDragging = false;
                // Zoom is clamped to the range 0.05 to 200000. A pinch past either end leaves zoom
                // at the limit.
                zoom = Math.max(0.05f, Math.min(200_000f, zoom * detector.getScaleFactor()));
                requestRender();
                return true;
            }
        });
    }

    // Re-reads mesh detail for the current camera once the view is idle and the camera has changed.
    private void refineMesh() {
        Frame current = frame;
        if (current == null || current.data.meshCache.isEmpty() || editing || touchActive || pointToolActive()
                || editStage != 0 || meshLoading) return;
        boolean dirty = requestedMeshData != current.data || requestedMeshCamera == null;
        if (!dirty) {
            // Each entry may drift by 1e-4 of its magnitude, with a floor of 1. An entry of 0.5
            // may move by 0.0001 and an entry of 2000 by 0.2 before a reload starts.
            for (int i = 0; i < 16; i++) {
                if (Math.abs(requestedMeshCamera[i] - current.matrix[i])
                        > Math.max(1f, Math.abs(current.matrix[i])) * 0.0001) {
                    dirty = true;
                    break;
                }
            }
        }
        if (!dirty) return;
        requestedMeshData = current.data;
        // The cloned matrix is the baseline for the next dirty check. Later changes to the frame's
        // matrix do not alter it.
        requestedMeshCamera = current.matrix.clone();
        meshLoading = true;
        // Revision and layer states are captured now. An edit made during the background read then
        // makes its result stale.
        long revision = current.data.editRevision;
        String[] layers = current.data.layerStates();
        float[] matrix = current.matrix.clone();
        meshWorker.execute(() -> {
            try {
                DrawingData mesh = NativeCad.readMeshView(
                        current.data.meshCache, matrix, current.data.activeSpace, layers);
                post(() -> {
                    meshLoading = false;
                    // The mesh is applied only if the drawing, its revision and the idle state are
                    // unchanged and no pick is running or queued. Otherwise the result is dropped.
                    if (cameraData == current.data && current.data.editRevision == revision && !editing
                            && !touchActive && !pointToolActive() && editStage == 0
                            && picking.getActiveCount() == 0 && picking.getQueue().isEmpty()) {
                        // Bumping the epoch makes in-flight picks and pending double-tap state
                        // stale. Clearing frame keeps readers off geometry that is about to be
                        // replaced.
                        pickEpoch++;
                        editing = true;
                        frame = null;
                        queueEvent(() -> {
                            try {
                                if (cameraData == current.data) {
                                    current.data.replaceMeshView(mesh);
                                    renderer.refreshGeometry();
                                }
                            } finally {
                                // editing is cleared in finally, so a failed replace still leaves
                                // the view editable.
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
                    // Clearing the baseline forces the next attempt to count as dirty, and it
                    // retries after 300 ms.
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

    void beginPropertyChange() {
        // The selection is read before escape() and added back after it, so it survives into the
        // property edit.
        BitSet base = selection();
        escape();
        selectionSet.addAll(base, cameraData);
        selectedOwners = selectionSet.snapshot();
        editing = true;
        frame = null;
        // Pending picks are dropped because they would hit the geometry being rebuilt.
        pickEpoch++;
        picking.getQueue().clear();
    }

    void propertyChangeFailed() {
        editing = false;
        requestRender();
    }

    void propertiesApplied(BitSet owners, Runnable changed) {
        // Geometry is refreshed on the GL thread first. Selection and listeners are updated back
        // on the UI thread only after that.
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
     * History changes run on the picking thread, so they cannot interleave with a pick. editing
     * stays true until the GL refresh is done or the step fails.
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
                    // Only RuntimeException is caught. Any other throwable leaves editing set.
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

    private boolean pointToolActive() {
        return isDrawing() || isMeasuring();
    }

    int drawKind() {
        return drawing.tool;
    }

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
        if (!isDrawing() || editing) return;
        invalidateMeasurementQuery();
        drawing.back();
        commandStatus(measurementStatus());
        Runnable redraw = repaint;
        if (redraw != null) redraw.run();
    }

    public void finishDraw(boolean close) {
        if (!canFinishDraw() || close && !canCloseDraw()) return;
        commitDraw(close, null, 0);
    }

    double defaultDrawTextHeight() {
        DrawingData data = cameraData;
        // The default text height is 2.5% of the world scale, with 1e-6 as the floor. A worldScale
        // of 100 gives 2.5. Without data it is 2.5.
        return data == null ? 2.5 : Math.max(1e-6, data.worldScale * 0.025);
    }

    public boolean acceptDrawText(String value, double height) {
        if (!isDrawing() || !drawing.waitingText || editing) return false;
        try {
            // This is a dry run to validate the text first. On failure the text prompt stays open
            // and the caller gets false.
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
        if (!isDrawing()) return;
        drawing.points.clear();
        drawing.waitingText = false;
        drawing.error = "";
        commandStatus(measurementStatus());
        Runnable redraw = repaint;
        if (redraw != null) redraw.run();
    }

    private void drawingPoint(double[] point) {
        if (!drawing.add(point) || !drawing.ready()) return;
        // Tools 4 and 5 need text before they can be committed. Only tool 5 asks for multiline
        // input.
        if (drawing.tool == 4 || drawing.tool == 5) {
            drawing.waitingText = true;
            CommandListener listener = commandListener;
            if (listener != null) listener.drawTextRequested(drawing.tool == 5);
        } else {
            commitDraw(false, null, 0);
        }
    }

    private void commitDraw(boolean close, String text, double height) {
        if (readOnly()) return;
        DrawingData data = cameraData;
        if (data == null || editing || drawing.points.isEmpty()) return;
        final CadClipboard.Payload payload;
        try {
            // The payload is built on the UI thread so that input errors show up before editing is
            // set.
            payload = DrawingPrimitives.create(
                    data, drawing, close, text, height);
        } catch (IllegalArgumentException error) {
            // The rejected last point is dropped so it can be placed again. This is skipped for
            // tool 3, while text is pending, and when only one point remains.
            if (drawing.tool != 3
                    && !drawing.waitingText
                    && drawing.points.size() > 1) {
                drawing.points.remove(drawing.points.size() - 1);
            }
            drawing.error = error.getMessage();
            commandStatus(I18n.t(getContext(), drawing.error));
            return;
        }
        int tool = drawing.tool;
        // Copies are taken because drawing.points is cleared once the insert succeeds.
        double[] anchor = drawing.points.get(0).clone();
        double[] continuation = drawing.points.get(drawing.points.size() - 1).clone();
        invalidateMeasurementQuery();
        editing = true;
        picking.execute(() -> {
            DrawingEdits.PendingInsert inserted = null;
            try {
                // The entity is staged at the first point and confirmed with a zero offset, so it
                // stays where it was drawn.
                inserted = DrawingEdits.stageInsert(
                        data, payload, anchor[0], anchor[1], anchor[2]);
                DrawingEdits.confirmInsert(
                        data, inserted, 0, 0, 0);
                queueEvent(() -> {
                    renderer.refreshGeometry();
                    post(() -> {
                        editing = false;
                        requestRender();
                        // If another drawing was loaded in the meantime, the new session's points
                        // are left untouched.
                        if (cameraData != data) return;
                        drawing.points.clear();
                        drawing.waitingText = false;
                        if (tool == 1) {
                            // For tool 1 the last point becomes the start of the next segment, so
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
                // A staged but unconfirmed insert is rolled back, so a failure leaves no partial
                // entity.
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

    private void pointSelectionTap(float x, float y, long time) {
        float slop = ViewConfiguration.get(getContext()).getScaledDoubleTapSlop();
        // It counts as a double tap if both taps fall within 550 ms and the double-tap slop and no
        // pick epoch change came between them. A mesh reload or property change in between turns
        // it into two single taps.
        if (lastSelectionTapAt >= 0 && time - lastSelectionTapAt <= 550
                && lastSelectionTapEpoch == pickEpoch
                && Math.hypot(x - lastSelectionTapX, y - lastSelectionTapY) <= slop) {
            invalidateMoveSnap();
            picking.getQueue().clear();
            // The selection from before the first tap is restored, undoing what that tap picked,
            // and window selection starts.
            selectionSet.clear();
            if (cameraData != null) selectionSet.addAll(selectionBeforeTap, cameraData);
            selectedOwners = selectionSet.snapshot();
            windowSelectionMode = true;
            // Resetting to -1 keeps a third tap from pairing with the second.
            lastSelectionTapAt = -1;
            publishSelection();
            commandStatus("Window selection: drag left to right for blue, right to left for green. Esc cancels.");
            return;
        }
        // The selection is saved before picking, so a following second tap can restore it.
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
        // Finishing needs measure kind 3, an incomplete session and at least three points.
        return !measureCommitPending && measurement.kind == 3
                && !measurement.complete && measurement.points.size() >= 3;
    }

    boolean canBackMeasure() {
        return !measurement.points.isEmpty();
    }

    public void beginMeasure(int kind) {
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
}
