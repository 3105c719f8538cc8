package microsoft.aspnet.signalr.client;

/** Replacement for the old SignalR Java client (not served by any registry): called when a connection fails. */
public interface ErrorCallback {
    void onError(Throwable error);
}
