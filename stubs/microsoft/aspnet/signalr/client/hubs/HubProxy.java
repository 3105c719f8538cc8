package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;

/** Replacement for the old SignalR Java client (not served by any registry): one hub of a connection. */
public class HubProxy {
    private static final Gson GSON = new Gson();
    private final String hubName;
    private final Logger logger;
    private final List<Object> handlers = new CopyOnWriteArrayList<>();

    HubProxy(String hubName, Logger logger) {
        this.hubName = hubName;
        this.logger = logger;
    }

    /** The handler's public methods answer the hub's calls of the same name. */
    public void subscribe(Object handler) {
        handlers.add(handler);
    }

    /** Hands a hub call {"H": hub, "M": method, "A": [arguments]} to the subscribed handlers. */
    void invoke(JsonElement message) {
        JsonObject call = message.isJsonObject() ? message.getAsJsonObject() : new JsonObject();
        if (!call.has("M") || !call.has("H") || !hubName.equalsIgnoreCase(call.get("H").getAsString())) {
            return;
        }
        JsonArray args = call.has("A") ? call.getAsJsonArray("A") : new JsonArray();
        for (Object handler : handlers) {
            for (Method method : handler.getClass().getMethods()) {
                if (method.getName().equals(call.get("M").getAsString()) && method.getParameterCount() == args.size()) {
                    Object[] values = new Object[args.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = GSON.fromJson(args.get(i), method.getParameterTypes()[i]);
                    }
                    try {
                        method.invoke(handler, values);
                    } catch (ReflectiveOperationException e) {
                        logger.log("Hub call " + method.getName() + " failed: " + e, LogLevel.Critical);
                    }
                }
            }
        }
    }
}
