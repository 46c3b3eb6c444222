package classes;

/**
 * Callbacks for a screen being shown, hidden, or reporting a failure.
 */
public interface ScreenListener {
	public void onShow();
	public void onHide();
	public void onError(Throwable ex);
}
