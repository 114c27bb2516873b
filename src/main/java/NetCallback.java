/**
 * Callback contract for receiving ByteReader packets and error and connection notifications.
 */
public interface NetCallback {

    public abstract void receive(ByteReader packet);

    public abstract void onError();

    public abstract void onConnected();
}
