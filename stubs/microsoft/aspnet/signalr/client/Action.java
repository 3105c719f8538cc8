package microsoft.aspnet.signalr.client;

/** Replacement for the old SignalR Java client (not served by any registry): a callback with a value. */
public interface Action<E> {
    void run(E obj) throws Exception;
}
