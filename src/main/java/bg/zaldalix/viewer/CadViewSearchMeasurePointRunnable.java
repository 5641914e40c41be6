package bg.zaldalix.viewer;

/**
 * Holds the epoch, frame, commit flag, hit and point, and hands them to the view unchanged and in
 * order when run.
 */
public final class CadViewSearchMeasurePointRunnable implements Runnable {
	public final CadView view;
	public final int epoch;
	public final CadView.Frame frame;
	public final boolean commit;
	public final SnapEngine.Hit hit;
	public final double[] point;

	public CadViewSearchMeasurePointRunnable(CadView view, int epoch, CadView.Frame frame, boolean commit, SnapEngine.Hit hit, double[] point) {
		this.view = view;
		this.epoch = epoch;
		this.frame = frame;
		this.commit = commit;
		this.hit = hit;
		this.point = point;
	}

	@Override
	public final void run() {
		this.view.handleMeasurePick(this.epoch, this.frame, this.commit, this.hit, this.point);
	}
}
