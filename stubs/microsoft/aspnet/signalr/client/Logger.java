package microsoft.aspnet.signalr.client;

/** Replacement for the old SignalR Java client (not served by any registry): where a connection logs. */
public interface Logger {
    void log(String message, LogLevel level);
}
