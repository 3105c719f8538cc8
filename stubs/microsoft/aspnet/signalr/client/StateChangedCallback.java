package microsoft.aspnet.signalr.client;

/** Replacement for the old SignalR Java client (not served by any registry): called when a connection moves from one state to another. */
public interface StateChangedCallback {
    void stateChanged(ConnectionState oldState, ConnectionState newState);
}
