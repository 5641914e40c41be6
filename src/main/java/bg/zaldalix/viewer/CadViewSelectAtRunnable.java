package bg.zaldalix.viewer;

/**
 * Holds the epoch, frame, owner and hit, and hands them to the view unchanged and in order when
 * run.
 */
public final class CadViewSelectAtRunnable implements Runnable {
	public final CadView view;
	public final int epoch;
	public final CadView.Frame frame;
	public final int owner;
	public final SnapEngine.Hit hit;

	public CadViewSelectAtRunnable(CadView view, int epoch, CadView.Frame frame, int owner, SnapEngine.Hit hit) {
		this.view = view;
		this.epoch = epoch;
		this.frame = frame;
		this.owner = owner;
		this.hit = hit;
	}

	@Override
	public final void run() {
		this.view.handleSelectPick(this.epoch, this.frame, this.owner, this.hit);
	}
}
