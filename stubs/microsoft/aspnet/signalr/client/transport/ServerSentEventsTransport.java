package microsoft.aspnet.signalr.client.transport;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;

/** Replacement for the old SignalR Java client (not served by any registry): the Server-Sent Events transport. */
public class ServerSentEventsTransport {
    private final Logger logger;

    public ServerSentEventsTransport(Logger logger) {
        this.logger = logger;
    }

    public String getName() {
        return "serverSentEvents";
    }

    /**
     * Opens the event stream at url; once the hub answers, onOpen runs, then the JSON of each event
     * goes to onMessage, until the stream ends.
     */
    public void listen(String url, Runnable onOpen, MessageReceivedHandler onMessage) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Accept", "text/event-stream");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("The hub answered " + connection.getResponseCode());
        }
        onOpen.run();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String data = line.startsWith("data:") ? line.substring(5).trim() : "";
                if (!data.isEmpty() && !data.equals("initialized")) {
                    logger.log("SSE data: " + data, LogLevel.Verbose);
                    onMessage.onMessageReceived(JsonParser.parseString(data));
                }
            }
        }
    }
}
