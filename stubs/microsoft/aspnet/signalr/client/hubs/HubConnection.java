/*
 * Builds the connect URL from the base URL (plus "/signalr" when useDefaultUrl is set), the
 * transport name and the query string, and runs the transport's listen on a new thread: the state
 * goes Connecting, then Connected with the future resolved, then Disconnected with the closed
 * callback when listen returns or throws. Every message goes to the received handler, then to each
 * hub proxy; stop posts an abort on another thread.
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.StateChangedCallback;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

/**
 * Replacement for the old SignalR Java client (not served by any registry): a connection to a hub
 * server. start() connects on a thread of its own; the callbacks run there.
 */
public class HubConnection {
    private final String url;
    private final String queryString;
    private final Logger logger;
    private final Map<String, HubProxy> proxies = new ConcurrentHashMap<>();
    private volatile ConnectionState state = ConnectionState.Disconnected;
    private volatile Runnable onConnected;
    private volatile Runnable onClosed;
    private volatile StateChangedCallback onStateChanged;
    private volatile ErrorCallback onError;
    private volatile MessageReceivedHandler onReceived;

    public HubConnection(String url, String queryString, boolean useDefaultUrl, Logger logger) {
        this.url = useDefaultUrl ? url.replaceAll("/$", "") + "/signalr" : url;
        this.queryString = queryString;
        this.logger = logger;
    }

    public HubProxy createHubProxy(String hubName) {
        return proxies.computeIfAbsent(hubName.toLowerCase(), name -> new HubProxy(hubName, logger));
    }

    public SignalRFuture<Void> start(ServerSentEventsTransport transport) {
        SignalRFuture<Void> future = new SignalRFuture<>();
        setState(ConnectionState.Connecting);
        new Thread(() -> {
            try {
                transport.listen(url + "/connect?transport=" + transport.getName() + "&" + queryString, () -> {
                    setState(ConnectionState.Connected);
                    future.setResult(null);
                    if (onConnected != null) onConnected.run();
                }, this::dispatch);
            } catch (IOException | RuntimeException e) {
                logger.log("Connection failed: " + e, LogLevel.Critical);
                if (onError != null) onError.onError(e);
            }
            setState(ConnectionState.Disconnected);
            if (onClosed != null) onClosed.run();
        }).start();
        return future;
    }

    private void dispatch(JsonElement json) {
        if (onReceived != null) onReceived.onMessageReceived(json);
        for (HubProxy proxy : proxies.values()) {
            proxy.invoke(json);
        }
    }

    private void setState(ConnectionState newState) {
        ConnectionState oldState = state;
        state = newState;
        logger.log("State " + oldState + " -> " + newState, LogLevel.Information);
        if (onStateChanged != null && oldState != newState) onStateChanged.stateChanged(oldState, newState);
    }

    /** Asks the hub to end the event stream; the connection then closes. */
    public void stop() {
        new Thread(() -> {
            try {
                HttpURLConnection abort = (HttpURLConnection) new URL(url + "/abort?transport=serverSentEvents&" + queryString).openConnection();
                abort.setRequestMethod("POST");
                logger.log("Abort answered " + abort.getResponseCode(), LogLevel.Information);
            } catch (IOException e) {
                logger.log("Abort failed: " + e, LogLevel.Critical);
            }
        }).start();
    }

    public ConnectionState getState() { return state; }
    public Logger getLogger() { return logger; }
    public void connected(Runnable handler) { onConnected = handler; }
    public void closed(Runnable handler) { onClosed = handler; }
    public void stateChanged(StateChangedCallback handler) { onStateChanged = handler; }
    public void error(ErrorCallback handler) { onError = handler; }
    public void received(MessageReceivedHandler handler) { onReceived = handler; }
}
