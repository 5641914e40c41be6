package bg.zaldalix.viewer;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class CadView extends GLSurfaceView {

    /**
     * A plain holder for snapshot and restore. selected, snap and measurement refer to the drawing
     * that was loaded when the snapshot was taken.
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

    public interface SelectionListener {
        void selected(String summary);
    }

    /** One immutable frame of camera and geometry state. */
    public static final class Frame {
        final float[] matrix;
        final DrawingData data;

        Frame(float[] matrix, DrawingData data) {
            this.matrix = matrix;
            this.data = data;
        }
    }

    public interface CommandListener {
        void changed();
        void status(String text);
        default void transformInput(boolean absolute, boolean horizontal, boolean relative) {}
        default void clipboardChanged() {}
        default void drawTextRequested(boolean single) {}
    }

    private final RendererImpl renderer;
    // camera state is also written on the GL thread
    private volatile float zoom = 1f;
    private volatile float panX;
    private volatile float panY;
    private volatile float yaw = -35f;
    private volatile float pitch = -60f;
    private volatile DrawingData cameraData;

    /** Latest frame, read for picking. */
    public volatile Frame frame;
    private float[] requestedMeshCamera;
    private DrawingData requestedMeshData;
    private final SelectionSet selectionSet = new SelectionSet();
    /** Picking and edits run here so the UI thread never blocks on them. */
    private final ThreadPoolExecutor picking = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<>());
    /** Incremented to discard results of picks started before a change. */
    private volatile int pickEpoch;
    private final Runnable refineMesh = this::refineMesh;

    private volatile BitSet selectedOwners = new BitSet();

    private Runnable repaint;
    private SelectionListener selectionListener;
    private CommandListener commandListener;
    private long lastSelectionTapAt = -1;
    private boolean selectionDoubleTapPending;
    private SnapSettings snapSettings = new SnapSettings();
    private volatile SnapEngine.Hit snapHit;
    private DrawingEdits.PendingInsert pendingInsert;

    private boolean windowSelectionMode;
    private boolean boxSelecting;

    private SnapEngine.Hit editAnchor;
    private double[] editBase;
    private double[] editReference;
    private int editStage;
    private volatile boolean editing;
    private BitSet editOwners = new BitSet();
    private volatile float[] movePreview;
    private volatile boolean moveSnapNeedsRefresh;
    private boolean previewDragging;
    private boolean previewSearchQueued;

    private MeasurementSession measurement = new MeasurementSession();
    private boolean measureCommitPending;
    private double[] measureHover;
    private boolean measurePreviewQueued;
    private boolean measureTapEligible;
    private final ArrayDeque<MeasureTap> measureTaps = new ArrayDeque<>();
    private final DrawSession drawing = new DrawSession();

    private volatile boolean cursorVisible;
    private volatile float cursorX = Float.NaN;
    private volatile float cursorY = Float.NaN;
    private BooleanSupplier readOnly = () -> false;
    private CadClipboard clipboard = new CadClipboard();
    private volatile DisplaySettings displaySettings = new DisplaySettings();

    /** Pastes the clipboard at the given point off the UI thread, then selects the pasted owners. */
    private void pasteClipboard(double[] at) {
        if (readOnly()) return;
        DrawingData data = cameraData;
        pickEpoch++;
        editing = true;
        editStage = 0;
        // Clearing the frame blocks picking against pre-paste geometry until the paste finishes.
        frame = null;
        commandStatus("\u041f\u0440\u0438\u043b\u0430\u0433\u0430\u043d\u0435 \u043d\u0430 \u043f\u0440\u043e\u043c\u044f\u043d\u0430\u0442\u0430\u2026");
        picking.execute(() -> {
            try {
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
        // Returns null for an empty view, a singular matrix, a point at infinity or a ray parallel
        // to the plane. Example: width 200 and x = 150 give ndcX = 0.5, and y is flipped because
        // screen rows grow downward.
        float[] inverse = new float[16];
        if (width <= 0 || height <= 0 || !Matrix.invertM(inverse, 0, matrix, 0)) return null;
        float[] near = new float[4];
        float[] far = new float[4];
        float ndcX = x * 2f / width - 1f;
        float ndcY = 1f - 2f * y / height;
        Matrix.multiplyMV(near, 0, inverse, 0, new float[] {ndcX, ndcY, -1f, 1f}, 0);
        Matrix.multiplyMV(far, 0, inverse, 0, new float[] {ndcX, ndcY, 1f, 1f}, 0);
        // Perspective divide. A w near zero means the unprojected point is at infinity, so no
        // intersection is defined.
        if (Math.abs(near[3]) < 1e-10 || Math.abs(far[3]) < 1e-10) return null;
        for (int a = 0; a < 3; a++) {
            near[a] /= near[3];
            far[a] /= far[3];
        }
        double dz = far[2] - near[2];
        if (Math.abs(dz) < 1e-10) return null; // ray parallel to the plane
        // t is measured along the ray from the near-plane point toward the far-plane point. Values
        // below 0 or above 1 still give a point on the infinite line.
        double t = (z - near[2]) / dz;
        return new double[] {near[0] + (far[0] - near[0]) * t, near[1] + t * (far[1] - near[1]), z};
    }

    private void commitEdit(int command, double[] target) {
        commitEdit(command, target, 0.0);
    }

    /** Applies the pending insert, or a delete (0), move (2), scale (9) or rotate edit, off the UI thread. */
    private void commitEdit(int command, double[] target, double amount) {
        if (readOnly()) return;
        DrawingData data = cameraData;
        if (data == null) return;
        // Bumping the epoch makes pick results still in flight drop themselves, and clearing the
        // queue stops picks that have not started.
        pickEpoch++;
        editing = true;
        picking.getQueue().clear();
        // The task works on its own copy, so changes to editOwners while the edit runs cannot
        // alter what gets edited.
        BitSet owners = (BitSet) editOwners.clone();
        double[] base = editBase;
        DrawingEdits.PendingInsert insert = pendingInsert;
        editStage = 0;
        boxSelecting = false;
        commandStatus("\u041f\u0440\u0438\u043b\u0430\u0433\u0430\u043d\u0435 \u043d\u0430 \u043f\u0440\u043e\u043c\u044f\u043d\u0430\u0442\u0430\u2026");
        // With no frame, selectAt and selectBox return at once, so nothing is picked against
        // geometry the edit is about to change.
        frame = null;
        picking.execute(() -> {
            try {
                int count = insert != null
                    ? DrawingEdits.confirmInsert(data, insert, target[0] - base[0], target[1] - base[1],
                        target[2] - base[2])
                    : command == 0 ? DrawingEdits.delete(data, owners)
                    : command == 2 ? DrawingEdits.move(data, owners, target[0] - base[0], target[1] - base[1],
                        target[2] - base[2])
                    : command == 9 ? DrawingEdits.scale(data, owners, base[0], base[1], base[2], amount)
                    : DrawingEdits.rotate(data, owners, base[0], base[1], base[2], amount);
                // Geometry is refreshed on the GL thread before the UI thread rebuilds the
                // selection, so the new selection is applied to the updated geometry.
                queueEvent(() -> {
                    renderer.refreshGeometry();
                    movePreview = null;
                    post(() -> {
                        editing = false;
                        pendingInsert = null;
                        previewDragging = false;
                        editReference = null;
                        editBase = null;
                        snapHit = null;
                        selectionSet.clear();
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
                // On failure only the editing flag is reset. The pending insert, base and
                // selection stay as they were.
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
        if (data != null) queueEvent(() -> {
            // Skipped when the renderer has loaded another drawing since this selection was made.
            if (renderer.data == data) renderer.select(owners);
        });
        requestRender();
        SelectionListener listener = selectionListener;
        if (listener != null) listener.selected(data == null ? "" : SelectionSet.summary(data, owners));
    }

    public void setDisplaySettings(DisplaySettings settings) {
        // The settings are copied, so later changes by the caller do not affect rendering until
        // this is called again.
        displaySettings = settings.copy();
        if (isMeasuring()) commandStatus(measurementStatus());
        requestRender();
        Runnable r = repaint;
        if (r != null) post(r);
    }

    /** Background colour for model space or paper space. */
    private int background(DrawingData data) {
        // A null drawing is treated as model space.
        return data == null || "0".equals(data.activeSpace) ? displaySettings.modelColor : displaySettings.paperColor;
    }

    public ViewState snapshot() {
        ViewState s = new ViewState();
        s.zoom = zoom;
        s.panX = panX;
        s.panY = panY;
        s.yaw = yaw;
        s.pitch = pitch;
        s.selected = selection();
        s.snap = snapHit;
        // The measurement is copied, so continuing to measure does not change a snapshot already
        // taken.
        s.measurement = measurement.copy();
        return s;
    }

    public void restore(ViewState s) {
        // Has no effect until a drawing is loaded, because selection identities are rebuilt
        // against cameraData.
        if (s == null || cameraData == null) return;
        pickEpoch++;
        measurement = s.measurement == null ? new MeasurementSession() : s.measurement.copy();
        snapHit = s.snap;
        // Rebuild selection identities against the current drawing.
        selectionSet.clear();
        selectionSet.addAll(s.selected, cameraData);
        selectedOwners = selectionSet.snapshot();
        final BitSet translated = selection();
        // Camera fields are written on the GL thread, so the renderer never draws with a
        // half-restored camera.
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
        DrawingData expectedData = cameraData;
        if (expectedData == null) return;
        final BitSet owners = expectedData.blockOwners(block, false);
        if (owners.isEmpty()) return;
        int epoch = pickEpoch;
        picking.execute(() -> {
            float[] bounds = selectionBounds(expectedData, owners);
            post(() -> {
                // Dropped if any edit, restore or drawing change happened while the bounds were
                // computed.
                if (epoch != pickEpoch || cameraData != expectedData) return;
                selectionSet.addAll(owners, expectedData);
                selectedOwners = selectionSet.snapshot();
                publishSelection();
                if (bounds != null) fitBounds(bounds);
            });
        });
    }

    /**
     * Layout: min x, y, z followed by max x, y, z. Owners below zero are never counted. Returns
     * null when nothing matched, because b[0] then stays at positive infinity.
     */
    private static float[] selectionBounds(DrawingData data, BitSet owners) {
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
        // Each fill record is 7 floats with the owner stored as a float at index 6.
        for (int f = 0; f < data.fills.length; f += 7)
            if (Math.round(data.fills[f + 6]) >= 0 && owners.get(Math.round(data.fills[f + 6])))
                for (int a = 0; a < 3; a++) {
                    b[a] = Math.min(b[a], data.fills[f + a]); b[a + 3] = Math.max(b[a + 3], data.fills[f + a]);
                }
        for (int t = 0; t < data.texts.length; t++) {
            // Each text record is 14 floats: origin at 0..2, x axis at 3..5, y axis at 6..8, owner
            // at 13.
            int base = t * 14; int owner = Math.round(data.textData[base + 13]);
            if (owner < 0 || !owners.get(owner)) continue;
            float[] tight = data.textBounds[t]; // estimated from the text length when unknown
            // Fallback box in text units: "ABCD" spans 0..2.8 across and -0.25..1 up. An empty
            // string still gets a width of 0.7.
            if (tight == null) tight = new float[] {0, -0.25f,
                Math.max(1, data.displayTexts[t].length()) * 0.7f, 1};
            for (float px : new float[] {tight[0], tight[2]}) for (float py : new float[] {tight[1], tight[3]})
                for (int a = 0; a < 3; a++) { // all four corners, not just the origin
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
        Frame f = frame;
        if (f == null || f.data == null) return;
        int epoch = pickEpoch;
        int w = getWidth();
        int h = getHeight();
        // The pick radius is 12 density-independent pixels, so a density of 2 gives 24 px.
        float radius = getResources().getDisplayMetrics().density * 12f;
        SnapSettings snap = snapSettings.copy();
        SnapEngine.Hit tracking = snapHit;
        picking.execute(() -> {
            SnapEngine.Hit h2 = SnapEngine.find(f.data, f.matrix, w, h, x, y, radius, snap, tracking);
            // A snap hit decides the owner. A plain pick runs only when nothing snaps.
            int owner = h2 == null ? CadPicker.pick(f.data, f.matrix, w, h, x, y, radius, displaySettings.visualStyle)
                : h2.owner;
            post(() -> {
                if (epoch != pickEpoch || cameraData != f.data) return;
                boolean changed = selectionSet.add(owner, f.data);
                if (h2 != null) {
                    snapHit = h2;
                    changed |= selectionSet.add(h2.secondOwner, f.data);
                }
                if (changed) {
                    selectedOwners = selectionSet.snapshot();
                    publishSelection();
                } else if (h2 != null) {
                    Runnable r = repaint;
                    if (r != null) r.run();
                }
            });
        });
    }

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
                selectionSet.addAll(owners, f.data);
                selectedOwners = selectionSet.snapshot();
                snapHit = null;
                publishSelection();
            });
        });
    }

    private volatile int contentTop;
    private volatile int contentBottom;

    void setContentInsets(int top, int bottom) {
        if (contentTop == top && contentBottom == bottom) return;
        // Negative insets are clamped to 0.
        contentTop = Math.max(0, top);
        contentBottom = Math.max(0, bottom);
        requestRender();
    }

    public void setRepaint(Runnable repaint) {
        this.repaint = repaint;
    }

    public void clearDrawing() {
        // escape runs first so any command in progress ends before the drawing goes away.
        escape();
        // A pending mesh refinement must not run against a drawing that has been cleared or
        // replaced.
        removeCallbacks(refineMesh);
        requestedMeshData = null;
        requestedMeshCamera = null;
        cameraData = null;
        frame = null;
        cursorVisible = false;
        queueEvent(() -> { renderer.data = null; renderer.vertices = null; renderer.batches = null;
            renderer.curveBatches = null; renderer.surfaces = null; renderer.appendedBatches.clear();
            renderer.fills = null; renderer.fillVertices = 0; renderer.paper = null;
            renderer.documentOverlay.clear(); requestRender(); });
        Runnable r = repaint;
        if (r != null) r.run();
    }

    public void setDrawing(DrawingData data) {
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
        // A new drawing opens with a yaw and pitch of 0, not the constructor defaults.
        pitch = 0;
        yaw = 0;
        pendingInsert = null;
        // Picks and edits started on the previous drawing are discarded.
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
        // fit is queued after load so it runs once the renderer holds the new drawing.
        queueEvent(() -> {
            renderer.load(data);
            fit();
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

}
