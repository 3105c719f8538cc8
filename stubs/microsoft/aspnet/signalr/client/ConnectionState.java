package microsoft.aspnet.signalr.client;

/** Replacement for the old SignalR Java client (not served by any registry): a connection's state. */
public enum ConnectionState {
    Connecting,
    Connected,
    Reconnecting,
    Disconnected
}
