package bg.zaldalix.viewer;

/**
 * Holds the epoch, frame, point and hit, and hands them to the view unchanged and in order when
 * run.
 */
public final class CadViewEditPointRunnable implements Runnable {
	public final CadView view;
	public final int epoch;
	public final CadView.Frame frame;
	public final double[] point;
	public final SnapEngine.Hit hit;

	public CadViewEditPointRunnable(CadView view, int epoch, CadView.Frame frame, double[] point, SnapEngine.Hit hit) {
		this.view = view;
		this.epoch = epoch;
		this.frame = frame;
		this.point = point;
		this.hit = hit;
	}

	@Override
	public final void run() {
		this.view.handleEditPick(this.epoch, this.frame, this.point, this.hit);
	}
}
