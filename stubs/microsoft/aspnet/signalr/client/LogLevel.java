package microsoft.aspnet.signalr.client;

/** Replacement for the old SignalR Java client (not served by any registry): how much a Logger is told. */
public enum LogLevel {
    Critical,
    Information,
    Verbose
}
