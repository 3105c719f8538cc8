package microsoft.aspnet.signalr.client;

import java.util.ArrayList;
import java.util.List;

/** Replacement for the old SignalR Java client (not served by any registry): the result of an operation to come. */
public class SignalRFuture<V> {
    private final List<Action<V>> doneHandlers = new ArrayList<>();
    private boolean isDone;
    private V result;

    /** Runs the action with the result once there is one, at once when there is one already. */
    public SignalRFuture<V> done(Action<V> action) {
        synchronized (this) {
            if (!isDone) {
                doneHandlers.add(action);
                return this;
            }
        }
        run(action);
        return this;
    }

    public void setResult(V value) {
        List<Action<V>> handlers;
        synchronized (this) {
            result = value;
            isDone = true;
            handlers = new ArrayList<>(doneHandlers);
        }
        for (Action<V> handler : handlers) {
            run(handler);
        }
    }

    private void run(Action<V> action) {
        try {
            action.run(result);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
