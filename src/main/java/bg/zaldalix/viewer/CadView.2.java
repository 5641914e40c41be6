package bg.zaldalix.viewer;

import android.opengl.GLSurfaceView;
import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** CAD drawing canvas rendered through OpenGL with snap-based point picking. */
public final class CadView extends GLSurfaceView {
    public interface CommandListener {
        void status(String text);
        void changed();

        /** Notifies that the clipboard content changed. */
        default void clipboardChanged() {}

        default void drawTextRequested(boolean escape) {}

        /** Requests command-line values for Scale or Rotate. */
        default void transformInput(
            boolean scale, boolean reference, boolean reset) {}
    }

    private final SelectionSet selectionSet = new SelectionSet();
    private volatile BitSet selectedOwners = new BitSet();
    private final RendererImpl renderer;
    /**
     * One worker thread runs point searches in the order they were submitted. Clearing its queue
     * drops searches that have not started yet, but not the one already running.
     */
    private final ThreadPoolExecutor picking = new ThreadPoolExecutor(
        1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private CommandListener commandListener;
    private boolean selectMode = true;
    private boolean windowSelectionMode;
    private long lastSelectionTapAt = -1L;
    private boolean selectionDoubleTapPending;
    private SnapSettings snapSettings = new SnapSettings();
    private int editStage;
    private double[] editBase;
    private double[] editReference;
    private volatile float[] movePreview;
    private volatile boolean moveSnapNeedsRefresh;
    private boolean boxSelecting;
    private boolean scaleTransform;
    private boolean byReference;
    private double referenceValue;
    /**
     * This is bumped to invalidate searches already in flight. Each search captures it when
     * submitted, and its posted result is dropped if the value has changed since.
     */
    private volatile int pickEpoch;
    private BitSet editOwners = new BitSet();
    private volatile boolean editing;
    private boolean previewDragging;
    private volatile SnapEngine.Hit snapHit;
    private SnapEngine.Hit editAnchor;
    private volatile boolean cursorVisible;
    private boolean previewSearchQueued;
    private DrawingEdits.PendingInsert pendingInsert;
    private SnapEngine.Hit placementSnap;
    private float[] placementPreview;
    private boolean placementTap;
    public volatile Frame frame;
    private Runnable repaint;
    private volatile DrawingData cameraData;
    private MeasurementSession measurement = new MeasurementSession();
    private final DrawSession drawing = new DrawSession();
    private double[] measureHover;
    private boolean measurePreviewQueued;
    private boolean measureCommitPending;
    private final ArrayDeque<MeasureTap> measureTaps =
        new ArrayDeque<>();
    /**
     * This records the frame and view size at the moment of the tap. A queued tap is then resolved
     * against the projection it was made on, even if the view changes or pans before its turn.
     */
    private static final class MeasureTap {
        final Frame frame; final float x, y; final int width, height;
        MeasureTap(Frame frame, float x, float y, int width, int height) {
            this.frame=frame; this.x=x; this.y=y;
            this.width=width; this.height=height;
        }
    }
    private boolean measureTapEligible;
    private BooleanSupplier readOnly = () -> false;
    private CadClipboard clipboard = new CadClipboard();
    private volatile DisplaySettings displaySettings = new DisplaySettings();

    /** Projection and drawing data used to resolve one touch sequence consistently. */
    public static final class Frame {
        final float[] matrix;
        final DrawingData data;
        Frame(float[] matrix, DrawingData data) {
            this.matrix = matrix;
            this.data = data;
        }
    }

    public void backMeasure() {
        if (!isMeasuring()) return;
        // Invalidate before stepping back, so an in-flight tap cannot add a point after the
        // removal.
        invalidateMeasurementQuery();
        measurement.back();
        commandStatus(measurementStatus());
        if (repaint != null) repaint.run();
    }

    /** Drops pending and queued point searches so their results are ignored. */
    private void invalidateMeasurementQuery() {
        // The queue clear below cannot stop a search that is already running. The epoch change
        // makes its result get ignored.
        pickEpoch++;
        picking.getQueue().clear();
        measureTaps.clear();
        measureCommitPending = false;
        measurePreviewQueued = false;
        measureHover = null;
        snapHit = null;
    }

    private String measurementValue(MeasurementSession session) {
        // Without drawing data, lengths are unscaled and the units are UNKNOWN.
        double scale = cameraData == null ? 1.0 : cameraData.worldScale;
        DrawingUnits units = cameraData == null
            ? DrawingUnits.UNKNOWN : cameraData.units;
        DrawingFormat format = new DrawingFormat(units, displaySettings);
        // Lengths are multiplied by worldScale, and areas by its square. For example, a distance
        // of 2.5 with scale 1000 shows 2500, and an area of 2 shows 2000000. Angles are not
        // scaled.
        if (session.kind == 1 && session.points.size() >= 2) {
            return I18n.format(getContext(), "Distance: {0} {1}",
                format.length(session.distance() * scale),
                format.suffix(getContext(), false));
        }
        // Angle needs the vertex plus one point on each arm, so at least three points.
        if (session.kind == 2 && session.points.size() >= 3) {
            return I18n.format(getContext(), "Angle: {0}",
                format.angle(session.angle(format.clockwise())));
        }
        if (session.kind == 3 && session.complete) {
            return I18n.format(getContext(),
                "Area: {0} {1} \u00b7 Perimeter: {2} {3}",
                format.area(session.area() * scale * scale),
                format.suffix(getContext(), true),
                format.length(session.perimeter() * scale),
                format.suffix(getContext(), false));
        }
        // Nothing is shown until enough points exist: two for distance, three for angle, and a
        // completed boundary for area.
        return "";
    }

    private String measurementStatus() {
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
        if (session.kind == 1) {
            prompt = session.points.isEmpty()
                ? "Distance: choose the first point."
                : "Distance: choose the second point.";
        } else if (session.kind == 2) {
            prompt = session.points.isEmpty()
                ? "Angle: choose the vertex."
                : session.points.size() == 1
                ? "Angle: choose a point on the first arm."
                : "Angle: choose a point on the second arm.";
        } else {
            prompt = "Area: choose boundary points, then Done. Two fingers pan.";
        }
        // Preview the value as if the hovered point were already chosen.
        if (measureHover != null && session.kind != 3) {
            // Work on a copy so the hovered point never enters the real session. Area is skipped
            // because it shows a value only once complete.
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
            // The first commit after idle discards hover searches. While a commit is pending, more
            // taps only join the queue, so earlier taps are not lost.
            if (!measureCommitPending) invalidateMeasurementQuery();
            // At most 32 taps wait at once; further taps are ignored.
            if (measureTaps.size() < 32) {
                measureTaps.add(new MeasureTap(current, x, y,
                    getWidth(), getHeight()));
            }
            nextMeasureTap();
            return;
        }
        // Hover previews are coalesced to one search at a time, and none start while a commit is
        // pending.
        if (!measurePreviewQueued && !measureCommitPending) {
            measurePreviewQueued = true;
            searchMeasurePoint(current, x, y, getWidth(), getHeight(), false);
        }
    }

    private void nextMeasureTap() {
        // Commits resolve one at a time. The next one is started from the previous one's posted
        // result.
        if (measureCommitPending || measureTaps.isEmpty()
                || !pointToolActive()) return;
        MeasureTap tap = measureTaps.remove();
        measureCommitPending = true;
        commandStatus(measurementStatus());
        searchMeasurePoint(tap.frame, tap.x, tap.y, tap.width, tap.height, true);
    }

    private void searchMeasurePoint(Frame frame, float x, float y,
            int width, int height, boolean commit) {
        // Capture the epoch and copy the settings on the UI thread. A later setSnapSettings then
        // cannot change a search that is already queued.
        final int epoch = pickEpoch;
        final SnapSettings settings = snapSettings.copy();
        List<?> points = isDrawing() ? drawing.points : measurement.points;
        // A completed measurement starts over, so its points are not used.
        boolean restart = !isDrawing() && measurement.complete;
        // The last chosen point is cloned and passed as the previous hit for relative snapping.
        double[] last = !restart && !points.isEmpty()
            ? ((double[]) points.get(points.size() - 1)).clone() : null;
        final SnapEngine.Hit previous = last == null ? null
            : new SnapEngine.Hit(last, 64, -1, -1, 0);
        // Later points lie on the Z of the first point, keeping one measurement on one plane. A
        // fresh drawing uses -worldCenterZ / worldScale; for example, center Z 5 and scale 2 give
        // -2.5.
        final double planeZ = !restart && !points.isEmpty()
            ? ((double[]) points.get(0))[2]
            : isDrawing() ? -frame.data.worldCenterZ / frame.data.worldScale : 0;
        picking.execute(() -> {
            SnapEngine.Hit hit = SnapEngine.find(frame.data, frame.matrix,
                width, height, x, y,
                getResources().getDisplayMetrics().density * 12f,
                settings, previous);
            // With no snap hit, the touch is projected onto the plane. A null point here is
            // reported below as needing a snap or a Top view.
            final double[] point = hit == null
                ? pointOnPlane(frame.matrix, width, height, x, y, planeZ)
                : new double[] { hit.x, hit.y, hit.z };
            post(() -> {
                // Results are dropped if the epoch changed, the drawing data was replaced, or the
                // point tool was closed.
                if (epoch != pickEpoch || cameraData != frame.data
                        || !pointToolActive()) return;
                measurePreviewQueued = false;
                if (commit) measureCommitPending = false;
                snapHit = hit;
                if (point == null) {
                    commandStatus(I18n.t(getContext(),
                        "Choose a snap point or use a Top view."));
                    // A failed commit still advances, so queued taps behind it are not stranded.
                    if (commit) nextMeasureTap();
                    return;
                }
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
                if (commit) nextMeasureTap();
            });
        });
    }

    /**
     * Callers get a copy, so they cannot mutate the published selection.
     */
    public BitSet selection() { return (BitSet) selectedOwners.clone(); }
    public Map<String, Integer> selectedLayers() {
        return cameraData == null
            ? Collections.emptyMap()
            : SelectionSet.layers(cameraData, selectedOwners);
    }

    public void setSelectMode(boolean selectMode) {
        invalidateMoveSnap();
        windowSelectionMode = false;
        lastSelectionTapAt = -1L;
        this.selectMode = selectMode;
        boxSelecting = false;
        requestRender();
        if (repaint != null) repaint.run();
    }

    public void setSnapSettings(SnapSettings settings) {
        invalidateMoveSnap();
        SnapEngine.clearTracking(cameraData);
        snapSettings = settings.copy();
        requestRender();
        if (repaint != null) repaint.run();
    }

    /** Escape cancels the current CAD operation without closing the drawing. */
    public void escape() {
        // Escape is ignored while a worker operation has input blocked.
        if (editing) return;
        placementTap = false;
        placementSnap = null;
        placementPreview = null;
        if (pendingInsert != null) {
            if (cameraData != null) {
                // The staged insert is removed from the drawing. The geometry is refreshed on the
                // GL thread.
                DrawingEdits.cancelInsert(cameraData, pendingInsert);
                pendingInsert = null;
                queueEvent(renderer::refreshGeometry);
            }
        }
        windowSelectionMode = false;
        lastSelectionTapAt = -1L;
        selectionDoubleTapPending = false;
        measureTapEligible = false;
        measurement.start(0);
        drawing.start(0);
        measureHover = null;
        measurePreviewQueued = false;
        measureCommitPending = false; measureTaps.clear();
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
        // The set is replaced rather than cleared, so a reference already read from this volatile
        // field does not change underneath its reader.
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
        final DrawingData target = cameraData;
        if (editing || target == null) return;
        // Escape first drops any earlier insert, edit, or selection.
        escape();
        Frame current = frame;
        // The block is staged at the point under the view center on the plane Z = 0. If that
        // cannot be projected, it is staged at the origin.
        double[] staged = current == null ? null : pointOnPlane(
            current.matrix, getWidth(), getHeight(),
            getWidth() / 2f, getHeight() / 2f, 0);
        final double[] base = staged == null
            ? new double[] { 0, 0, 0 } : staged;
        editing = true;
        // With editing set and no frame, touch picking returns early until a new frame arrives.
        frame = null;
        picking.execute(() -> {
            try {
                final int unit = source.blockInsertionUnits;
                final DrawingEdits.PendingInsert insert =
                    DrawingEdits.stageInsert(target,
                        CadClipboard.block(source, path, scopeId,
                            BlockInsertScale.choose(target, scopeId, unit)),
                        base[0], base[1], base[2]);
                // The renderer refreshes on the GL thread before the UI thread publishes the
                // selection. This way the selection never refers to geometry the renderer has not
                // loaded.
                queueEvent(() -> {
                    renderer.refreshGeometry();
                    post(() -> {
                        editing = false;
                        pendingInsert = insert;
                        editBase = base;
                        // The staged block enters the move-drag stage with a zero offset, so its
                        // owners are excluded from snapping like a moved selection.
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
        beginEdit(1,
            "Move: \u0438\u0437\u0431\u0435\u0440\u0438 \u0431\u0430\u0437\u043e\u0432\u0430 \u0442\u043e\u0447\u043a\u0430.");
    }

    /** Starts Scale or Rotate on the current selection. */
    public void beginTransform(boolean scaleTransform, boolean byReference) {
        if (readOnly() || editing || pendingInsert != null) return;
        drawing.start(0);
        measurement.start(0);
        if (selectedOwners.isEmpty()) {
            commandStatus("Select objects first, then open Draw and choose Scale.");
            return;
        }
        this.scaleTransform = scaleTransform;
        this.byReference = byReference;
        beginEdit(scaleTransform ? 9 : 3, "Choose the base point.");
    }

    /** Waits for a typed Scale or Rotate value. */
    private void requestTransformInput() {
        editStage = 14;
        if (commandListener != null) commandListener.transformInput(
            scaleTransform, byReference, false);
    }

    void cancelTransform() {
        if (editStage != 14 && editStage != 15) return;
        editStage = 0;
        editReference = null;
        editBase = null;
        commandStatus("");
    }

    void pickReferenceAngle() {
        if (editStage != 15) return;
        editStage = 10;
        commandStatus("Choose the first reference point.");
    }

    void enterReferenceAngle(double referenceValue) {
        if (editStage != 15) return;
        this.referenceValue = referenceValue;
        requestTransformInput();
    }

    void pickTransformTarget() {
        if (editStage == 14 && byReference) {
            editStage = 12;
            commandStatus("Choose the first target point.");
        }
    }

    void acceptTransformValue(double value) {
        if (editStage != 14 && editStage != 13) return;
        // A reference value turns the typed value into a relative factor or angle.
        if (byReference) value = scaleTransform
            ? value / referenceValue : value - referenceValue;
        // This rejects NaN or infinite values, such as a NaN reference angle or a zero reference
        // length. A scale must also lie within 1e-12 to 1e12. The exception goes to the caller.
        if (!Double.isFinite(value)
                || scaleTransform && (value < 1e-12 || value > 1e12)) {
            throw new IllegalArgumentException(
                "Enter a positive scale factor between 1e-12 and 1e12.");
        }
        commitEdit(scaleTransform ? 9 : 3, editBase, value);
    }

    /**
     * For Scale this returns the 3D distance; base (0,0,0) and target (3,4,12) give 13. For Rotate
     * it returns the plan angle from atan2 in radians, or NaN when the points are within 1e-10 in
     * plan.
     */
    private double transformReference(double[] base, double[] target) {
        double dx = target[0] - base[0];
        double dy = target[1] - base[1];
        if (scaleTransform) {
            double horizontal = Math.hypot(dx, dy);
            return Math.hypot(horizontal, target[2] - base[2]);
        }
        return Math.hypot(dx, dy) > 1e-10 ? Math.atan2(dy, dx) : Double.NaN;
    }

    public void beginCopy(boolean cut) {
        beginEdit(cut ? 7 : 6,
            cut ? "Cut: \u0438\u0437\u0431\u0435\u0440\u0438 \u0431\u0430\u0437\u043e\u0432\u0430 \u0442\u043e\u0447\u043a\u0430."
                : "Copy: \u0438\u0437\u0431\u0435\u0440\u0438 \u0431\u0430\u0437\u043e\u0432\u0430 \u0442\u043e\u0447\u043a\u0430.");
    }

    public void beginPaste() {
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
        if (pendingInsert != null) return;
        // Copy (stage 6) is allowed in read-only drawings.
        if (stage != 6 && readOnly()) return;
        if (editing || selectedOwners.isEmpty()) return;
        pickEpoch++;
        picking.getQueue().clear();
        movePreview = null;
        moveSnapNeedsRefresh = false;
        previewDragging = false;
        previewSearchQueued = false;
        editAnchor = null;
        // Edits act on a copy of the selection, so later selection changes do not alter the edited
        // set.
        editOwners = selection();
        editStage = stage;
        editReference = null;
        editBase = null;
        snapHit = null;
        boxSelecting = false;
        // Tracking from the previous operation is cleared so it cannot guide the new base point.
        SnapEngine.clearTracking(cameraData);
        commandStatus(prompt);
        if (repaint != null) repaint.run();
    }

    /** Deletes the selected objects. */
    public void deleteSelection() {
        if (pendingInsert != null) return;
        if (editing) return;
        if (selectedOwners.isEmpty()) return;
        editOwners = selection();
        commitEdit(0, null);
    }

    private void editPoint(float x, float y) {
        Frame current = frame;
        if (current == null || editing) return;
        // Stages 14 and 15 wait for typed input, so taps are ignored.
        if (editStage == 14 || editStage == 15) return;
        final int epoch = pickEpoch;
        final int width = getWidth(), height = getHeight();
        final SnapSettings settings = snapSettings.copy();
        // Before a base point exists, tracking follows the last snap hit. After that, it follows
        // the anchor or a synthetic hit at the base.
        final SnapEngine.Hit previous = editBase == null ? snapHit
            : editAnchor != null ? editAnchor
            : new SnapEngine.Hit(editBase, 64, -1, -1, 0);
        // While moving, the moved objects themselves are not snap targets.
        final BitSet excluded = editStage == 2
            ? (BitSet) editOwners.clone() : new BitSet();
        picking.execute(() -> {
            SnapEngine.Hit hit = SnapEngine.find(current.data, current.matrix,
                width, height, x, y,
                getResources().getDisplayMetrics().density * 12f,
                settings, previous, excluded);
            double[] base = editBase;
            // Without a base, points are projected onto Z = 0. Afterwards they use the base's Z,
            // so all points of one edit share its plane.
            double z = base == null ? 0 : base[2];
            final double[] point = hit == null
                ? pointOnPlane(current.matrix, width, height, x, y, z)
                : new double[] { hit.x, hit.y, hit.z };
            post(() -> {
                // Stale results are dropped after an epoch change or a replacement of the drawing
                // data.
                if (epoch != pickEpoch || cameraData != current.data) return;
                if (point == null) {
                    snapHit = null;
                    commandStatus(I18n.t(getContext(), "Choose a snap point or use a Top view."));
                    return;
                }
                snapHit = hit;
                cursorVisible = true;
                commitEdit(editStage, point);
            });
        });
    }

}
