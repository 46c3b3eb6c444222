package classes;

/**
 * Callbacks for a text message: its sending has begun, it was sent, or it failed.
 */
public interface ScreenListener {
	public void onSending();
	public void onSent();
	public void onError(Throwable ex);
}
