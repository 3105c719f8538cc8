package microsoft.aspnet.signalr.client;

import com.google.gson.JsonElement;

/** Replacement for the old SignalR Java client (not served by any registry): called with each message the hub sends. */
public interface MessageReceivedHandler {
    void onMessageReceived(JsonElement json);
}
