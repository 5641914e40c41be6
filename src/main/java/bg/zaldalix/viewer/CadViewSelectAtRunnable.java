package bg.zaldalix.viewer;

/**
 * Holds the request, frame, index and hit, and hands them to the view unchanged and in order when
 * run.
 */
public final class CadViewSelectAtRunnable implements Runnable {
	public final CadView view;
	public final int request;
	public final CadView.Frame frame;
	public final int index;
	public final SnapEngine.Hit hit;

	public CadViewSelectAtRunnable(CadView view, int request, CadView.Frame frame, int index, SnapEngine.Hit hit) {
		this.view = view;
		this.request = request;
		this.frame = frame;
		this.index = index;
		this.hit = hit;
	}

	@Override
	public final void run() {
		this.view.handleSelectPick(this.request, this.frame, this.index, this.hit);
	}
}
