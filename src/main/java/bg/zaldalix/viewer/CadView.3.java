package bg.zaldalix.viewer;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * OpenGL CAD viewport: touch input drives edit stages and snap searches,
 * the renderer draws the geometry.
 */
public final class CadView extends GLSurfaceView {
	public interface CommandListener {
		void status(String text);

		void changed();

		default void clipboardChanged() {
		}

		default void transformInput(boolean reference, boolean scale,
		                            boolean input) {
		}

		default void drawTextRequested(boolean trimmedFont) {
		}
	}

	/**
	 * Pairs a projection matrix with the drawing data it was built for; identity checks against
	 * cameraData use this to detect stale frames.
	 */
	public static final class Frame {
		final float[] matrix;
		final DrawingData data;

		Frame(float[] matrix, DrawingData data) {
			this.matrix = matrix;
			this.data = data;
		}
	}

	private final RendererImpl renderer;
	private final SelectionSet selectionSet = new SelectionSet();
	private volatile BitSet selectedOwners = new BitSet();
	/**
	 * One worker with an unbounded queue, so snap searches and clipboard work run one at a time,
	 * in submission order.
	 */
	private final ThreadPoolExecutor picking = new ThreadPoolExecutor(
			1, 1, 0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<>());
	private volatile DrawingData cameraData;
	private boolean selectMode = true;
	private volatile boolean editing;
	private int editStage;
	private double[] editBase;
	private double[] editReference;
	private double referenceValue;
	private boolean scaleTransform;
	private boolean byReference;
	private volatile SnapEngine.Hit snapHit;
	private SnapEngine.Hit editAnchor;
	private SnapSettings snapSettings = new SnapSettings();
	private BitSet editOwners = new BitSet();
	private volatile int pickEpoch;
	private Runnable repaint;
	private CommandListener commandListener;
	private BooleanSupplier readOnly = () -> false;
	private CadClipboard clipboard = new CadClipboard();
	private DrawingEdits.PendingInsert pendingInsert;
	public volatile Frame frame;
	private volatile float[] movePreview;
	private volatile boolean moveSnapNeedsRefresh;
	private boolean previewDragging;
	private float previewPointerX;
	private float previewPointerY;
	private int previewRevision;
	private boolean previewSearchQueued;
	private float fingerX;
	private float fingerY;
	private volatile float cursorX = Float.NaN;
	private volatile float cursorY = Float.NaN;
	private volatile boolean cursorVisible;
	private final ArrayDeque<MeasureTap> measureTaps = new ArrayDeque<>();
	private double[] measureHover;
	private boolean measurePreviewQueued;
	private boolean measureCommitPending;

	/** Applies a picked point to the current edit stage, if the pick is still current. */
	void handleEditPick(int epoch, Frame pickFrame, double[] hit, SnapEngine.Hit snap) {
		// Results are dropped when a newer pick was issued, the camera data changed since the pick
		// frame was captured, or no edit stage is active (stage 0).
		if (epoch != pickEpoch || cameraData != pickFrame.data || editStage == 0)
			return;
		if (hit == null) {
			commandStatus("\u0418\u0437\u0431\u0435\u0440\u0438 snap \u0442\u043e\u0447\u043a\u0430 \u0438\u043b\u0438 \u0438\u0437\u0433\u043b\u0435\u0434 Top \u0437\u0430 \u0442\u043e\u0447\u043a\u0430 \u0432 XY \u0440\u0430\u0432\u043d\u0438\u043d\u0430\u0442\u0430.");
			return;
		}
		snapHit = snap;
		if (editStage == 6 || editStage == 7) {
			captureClipboard(hit, editStage == 7);
		} else if (editStage == 8) {
			pasteClipboard(hit);
		} else if (editStage == 9 || editStage == 1 || editStage == 3) {
			editBase = hit;
			// Without a snap, the raw point becomes a synthetic anchor, so later snap searches
			// always have a base to measure from.
			editAnchor = snap != null ? snap
					: new SnapEngine.Hit(hit, 64, -1, -1, 0.0);
			if (editStage == 1) {
				editStage = 2;
				snapHit = null;
				movePreview = new float[] {0f, 0f, 0f};
				cursorVisible = true;
				requestRender();
				commandStatus("Move: \u0432\u043b\u0430\u0447\u0438 \u0434\u043e \u0430\u043a\u0442\u0438\u0432\u0435\u043d snap; \u0434\u043e\u043a\u043e\u0441\u043d\u0438 \u043e\u0442\u043d\u043e\u0432\u043e, \u0437\u0430 \u0434\u0430 \u043f\u043e\u0442\u0432\u044a\u0440\u0434\u0438\u0448.");
			} else if (byReference) {
				if (scaleTransform) {
					editStage = 10;
					commandStatus("Choose the first reference point.");
				} else {
					editStage = 15;
					if (commandListener != null)
						commandListener.transformInput(false, true, true);
				}
			} else requestTransformInput();
		} else if (editStage == 10 || editStage == 12) {
			boolean target = editStage == 12;
			editReference = hit;
			editStage = target ? 13 : 11;
			commandStatus(target ? "Choose the second target point." : "Choose the second reference point.");
		} else if (editStage == 11 || editStage == 13) {
			double value = transformReference(editReference, hit);
			// A scale reference must be finite and above 1e-10, so a zero-length pair is rejected
			// and the stage stays put.
			if (!Double.isFinite(value) || scaleTransform && value <= 1e-10) {
				commandStatus("Choose two distinct reference points.");
				return;
			}
			// Stage 11 only stores the reference and asks for the new value; stage 13 applies the
			// value at once, and on rejection falls back to asking for input.
			if (editStage == 11) { referenceValue = value; requestTransformInput(); }
			else try { acceptTransformValue(value); } catch (IllegalArgumentException e) {
				commandStatus(e.getMessage()); requestTransformInput(); }
		}
		if (repaint != null) repaint.run();
	}
	float cursorOffsetPx() {
		// With density 2.0 this is 112 px; the cursor is drawn this far above the finger so it
		// stays visible.
		return 56 * getResources().getDisplayMetrics().density;
	}
	private float pointerY(float raw) {
		float density = getResources().getDisplayMetrics().density;
		float offset = !selectMode && !pointToolActive()
				? 40 * density : cursorOffsetPx();
		// The pointer is never placed closer than 8 dp to the top edge.
		return Math.max(8 * density, raw - offset);
	}
	private void previewMove(float rawX, float rawY) {
		Frame current = frame; if (current == null || editBase == null) return;
		previewDragging = true;
		moveSnapNeedsRefresh = false;
		fingerX = rawX; fingerY = rawY;
		cursorVisible = true;
		previewPointerX = rawX;
		// Uses the full cursor offset regardless of select mode, unlike pointerY.
		previewPointerY = Math.max(8 * getResources().getDisplayMetrics().density, rawY - cursorOffsetPx());
		cursorX = previewPointerX; cursorY = previewPointerY;
		// Bumping the revision makes any search already in flight re-run with this position
		// instead of applying its result.
		previewRevision++;
		double[] point = pointOnPlane(current.matrix, getWidth(), getHeight(),
				previewPointerX, previewPointerY, editBase[2]);
		if (point != null) setMovePreview(point);
		snapHit = null;
		// At most one preview search is queued; a newer position is picked up by the revision
		// check when it finishes.
		if (snapSettings.enabled && !previewSearchQueued) searchPreviewSnap(current);
	}
	private void setMovePreview(double[] point) {
		if (editBase == null) return;
		movePreview = new float[] {
				(float) (point[0] - editBase[0]),
				(float) (point[1] - editBase[1]),
				(float) (point[2] - editBase[2])};
		requestRender();
		if (repaint != null) repaint.run();
	}
	private void searchPreviewSnap(Frame current) {
		if (current == null || editStage != 2 || editing || !selectMode
				|| !snapSettings.enabled) return;
		previewSearchQueued = true;
		// Values are copied here because the search runs on the worker and must not read fields
		// that the UI thread changes.
		int revision = previewRevision, epoch = pickEpoch, width = getWidth(), height = getHeight();
		float x = previewPointerX, y = previewPointerY;
		SnapSettings settings = snapSettings.copy(); BitSet owners = (BitSet) editOwners.clone();
		SnapEngine.Hit anchor = editAnchor;
		picking.execute(() -> {
			SnapEngine.Hit hit = SnapEngine.find(current.data, current.matrix, width,
					height, x, y, 12f * getResources().getDisplayMetrics().density, settings, anchor,
					owners);
			post(() -> {
				if (epoch != pickEpoch) return;
				previewSearchQueued = false;
				if (editStage != 2 || editing || !selectMode) return;
				// A stale result triggers a fresh search using the latest frame rather than being
				// shown.
				if (revision != previewRevision) { searchPreviewSnap(frame); return; }
				snapHit = hit;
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
	/**
	 * Incrementing pickEpoch discards every posted search result still pending; the move preview
	 * is marked for a snap refresh only if one exists.
	 */
	private void invalidateMoveSnap() {
		pickEpoch++; previewRevision++; previewSearchQueued = false;
		measurePreviewQueued = false;
		measureCommitPending = false; measureTaps.clear(); measureHover = null;
		snapHit = null; moveSnapNeedsRefresh = editStage == 2 && movePreview != null;
	}
	private static float[] projectPoint(float[] matrix, int width, int height,
	                                    double x, double y, double z) {
		float[] clip = new float[4];
		Matrix.multiplyMV(clip, 0, matrix, 0, new float[] {(float) x, (float) y, (float) z, 1}, 0);
		// Points with w near zero cannot be projected and give null. Otherwise x, y are pixels
		// with y flipped; clip x/w = 0 maps to width/2.
		if (Math.abs(clip[3]) < 1e-10) return null;
		return new float[] {(clip[0] / clip[3] + 1f) * width / 2f,
				(1f - clip[1] / clip[3]) * height / 2f, clip[2] / clip[3]};
	}
	/**
	 * After a camera change, re-projects the current preview to screen and searches for a snap
	 * there, but only while no drag is in progress.
	 */
	private void refreshPendingMoveSnap(Frame current) {
		if (!moveSnapNeedsRefresh || current != frame || current.data != cameraData
				|| editStage != 2 || editing || previewDragging || !selectMode
				|| editBase == null || movePreview == null) return;
		moveSnapNeedsRefresh = false;
		float[] screen = projectPoint(current.matrix, getWidth(), getHeight(),
				editBase[0] + movePreview[0], editBase[1] + movePreview[1],
				editBase[2] + movePreview[2]);
		if (screen == null) return;
		previewPointerX = cursorX = screen[0]; previewPointerY = cursorY = screen[1];
		previewRevision++; if (!previewSearchQueued) searchPreviewSnap(current);
	}
	private boolean nearPlacement(float x, float y) {
		Frame current = frame; float[] preview = movePreview;
		if (current == null || editStage != 2 || editBase == null || preview == null
				|| !selectMode || editing) return false;
		SnapEngine.Hit hit = snapHit;
		float[] screen = hit == null
				? projectPoint(current.matrix, getWidth(), getHeight(), editBase[0] + preview[0],
				editBase[1] + preview[1], editBase[2] + preview[2])
				: projectPoint(current.matrix, getWidth(), getHeight(), hit.x, hit.y, hit.z);
		float radius = 28f * getResources().getDisplayMetrics().density;
		// A tap counts if it lands within 28 dp of the marker or of the spot one cursor offset
		// below it, where the finger rests.
		return screen != null && (Math.hypot(x - screen[0], y - screen[1]) <= radius
				|| Math.hypot(x - screen[0], y - screen[1] - cursorOffsetPx()) <= radius);
	}
	/**
	 * Insert placement commits the preview position directly; a move commits only onto a snap
	 * re-confirmed by a fresh search.
	 */
	private void confirmMove(float x, float y) {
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
					// A tap away from the cursor acts as a single drag step that ends immediately.
					previewMove(x, y); previewDragging = false;
					commandStatus("Insert block: drag to position, then tap the cursor to confirm. Esc cancels.");
					return;
				}
				commitEdit(2, point);
				return;
			}
			return;
		}
		SnapEngine.Hit hit = snapHit; Frame current = frame;
		if (current == null || editBase == null) return;
		float density = getResources().getDisplayMetrics().density;
		float[] snapScreen = hit == null ? null : projectPoint(current.matrix, getWidth(), getHeight(), hit.x, hit.y, hit.z);
		// A pending refresh means snapHit may belong to the old view, so the tap is refused.
		if (moveSnapNeedsRefresh) {
			commandStatus(pendingInsert != null
					? "Insert block: drag to position, then tap the cursor to confirm. Esc cancels."
					: "Move: \u0432\u043b\u0430\u0447\u0438 \u0434\u043e \u0430\u043a\u0442\u0438\u0432\u0435\u043d snap; \u0434\u043e\u043a\u043e\u0441\u043d\u0438 \u043e\u0442\u043d\u043e\u0432\u043e, \u0437\u0430 \u0434\u0430 \u043f\u043e\u0442\u0432\u044a\u0440\u0434\u0438\u0448.");
			requestRender();
			return;
		}
		boolean nearSnap = snapScreen != null && (Math.hypot(x - snapScreen[0], y - snapScreen[1]) <= 28 * density
				|| Math.hypot(x - snapScreen[0], y - snapScreen[1] - cursorOffsetPx()) <= 28 * density);
		if (hit == null || !snapSettings.enabled || (snapSettings.mask & hit.type) == 0
				|| !nearSnap) { previewMove(x, y); previewDragging = false;
			commandStatus("Move: \u043d\u044f\u043c\u0430 \u0430\u043a\u0442\u0438\u0432\u043d\u0430 snap \u0442\u043e\u0447\u043a\u0430. \u041f\u0440\u043e\u0434\u044a\u043b\u0436\u0438 \u0434\u0430 \u0432\u043b\u0430\u0447\u0438\u0448 \u0438\u043b\u0438 \u0432\u043a\u043b\u044e\u0447\u0438 snap."); return; }
		// New epoch and revision, plus clearing the queue, keep earlier preview searches from
		// overwriting this confirmation.
		int epoch = ++pickEpoch, revision = ++previewRevision;
		int width = getWidth(), height = getHeight();
		previewSearchQueued = false; picking.getQueue().clear();
		SnapSettings settings = snapSettings.copy(); BitSet owners = (BitSet) editOwners.clone();
		SnapEngine.Hit anchor = editAnchor;
		float[] screen = snapScreen;
		// Re-check the snap at the tapped cursor before committing the move.
		picking.execute(() -> {
			SnapEngine.Hit found = SnapEngine.find(current.data, current.matrix, width, height,
					screen[0], screen[1], density * 12f, settings, anchor, owners);
			post(() -> {
				if (epoch != pickEpoch || revision != previewRevision || cameraData != current.data
						|| editStage != 2 || editing) return;
				float[] foundScreen = found == null ? null : projectPoint(current.matrix,
						width, height, found.x, found.y, found.z);
				// The re-found snap must have the same owner and type and lie within 1.5 dp of the
				// tapped snap (3 px at density 2), otherwise the move is not committed.
				if (found == null || found.owner != hit.owner || found.type != hit.type
						|| foundScreen == null || Math.hypot(foundScreen[0] - screen[0],
						foundScreen[1] - screen[1]) > density * 1.5) {
					snapHit = null; commandStatus("Move: \u043d\u044f\u043c\u0430 \u0430\u043a\u0442\u0438\u0432\u043d\u0430 snap \u0442\u043e\u0447\u043a\u0430. \u041f\u0440\u043e\u0434\u044a\u043b\u0436\u0438 \u0434\u0430 \u0432\u043b\u0430\u0447\u0438\u0448 \u0438\u043b\u0438 \u0432\u043a\u043b\u044e\u0447\u0438 snap.");
					if (repaint != null) repaint.run(); return;
				}
				snapHit = found;
				commitEdit(2, new double[] {found.x, found.y, found.z});
			});
		});
	}
	private void captureClipboard(double[] origin, boolean cut) {
		// Cut is refused in read-only mode; copy is still allowed.
		if (cut && readOnly()) return;
		DrawingData source = cameraData;
		// Cloned so later selection changes cannot alter what the worker captures.
		BitSet owners = (BitSet) editOwners.clone();
		// editing blocks other edits, and clearing the frame stops rendering while the data is
		// being changed.
		pickEpoch++; editing = true; editStage = 0; frame = null;
		commandStatus("\u041f\u0440\u0438\u043b\u0430\u0433\u0430\u043d\u0435 \u043d\u0430 \u043f\u0440\u043e\u043c\u044f\u043d\u0430\u0442\u0430\u2026");
		picking.execute(() -> {
			try {
				int count = clipboard.capture(source, owners, origin[0], origin[1], origin[2], cut);
				// Delete runs only after capture succeeded, so the clipboard holds the geometry
				// before it is removed.
				if (cut) DrawingEdits.delete(source, owners);
				queueEvent(() -> {
					// Geometry is rebuilt on the GL thread before the UI state is reset on the
					// main thread.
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
				// On failure, editing is released so the view does not stay locked.
				post(() -> { editing = false;
					commandStatus(I18n.format(getContext(), "\u041f\u0440\u043e\u043c\u044f\u043d\u0430\u0442\u0430 \u043d\u0435 \u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0430: {0}", I18n.t(getContext(), e.getMessage())));
					requestRender(); });
			}
		});
	}
}
