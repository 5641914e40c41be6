package bg.zaldalix.viewer;

/**
 * Holds the request, frame, exact flag, hit and point, and hands them to the view unchanged and in
 * order when run.
 */
public final class CadViewSearchMeasurePointRunnable implements Runnable {
	public final CadView view;
	public final int request;
	public final CadView.Frame frame;
	public final boolean exact;
	public final SnapEngine.Hit hit;
	public final double[] point;

	public CadViewSearchMeasurePointRunnable(CadView view, int request, CadView.Frame frame, boolean exact, SnapEngine.Hit hit, double[] point) {
		this.view = view;
		this.request = request;
		this.frame = frame;
		this.exact = exact;
		this.hit = hit;
		this.point = point;
	}

	@Override
	public final void run() {
		this.view.handleMeasurePick(this.request, this.frame, this.exact, this.hit, this.point);
	}
}
