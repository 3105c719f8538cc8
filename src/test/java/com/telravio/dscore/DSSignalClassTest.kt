/*
 * Robolectric test of DSSignalClass against StandInServer on 8089, the port SIGNAL_URL defaults
 * to: an empty token ends Disconnected, a restart with token tok1 connects, a posted message
 * reaches the handler, and destroy disconnects. waitFor polls for state that changes
 * asynchronously.
 */
package com.telravio.dscore

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParser
import com.telravio.dscore.signal.DSSignalClass
import com.telravio.dscore.utils.SIGNAL_URL
import microsoft.aspnet.signalr.client.ConnectionState
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import telbedor.aeol.org.autoescuelasaeol.waitFor
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.timerTask

@RunWith(RobolectricTestRunner::class)
class DSSignalClassTest {
    @Test
    fun retriesARefusedConnectionThenHandsOnHubMessagesUntilDestroyed() {
        StandInServer.start(8089)
        val received = ArrayList<Any?>()
        // ArrayList.add always returns true, so the callback marks every message handled after
        // recording its obj.
        DSSignalClass.handlerSignalNotification = Handler(Looper.getMainLooper()) { received.add(it.obj) }
        val refused = Intent().putExtra("key_token", "").putExtra("key_uuid", "user1")
        val service = Robolectric.buildService(DSSignalClass::class.java, refused).create().startCommand(0, 1)
        // Kept for the cancellation check after the restart.
        val firstTimer = DSSignalClass.timer!!
        waitFor { StandInServer.connections.any { it.contains("token=&") } && DSSignalClass.mHubConnection?.state == ConnectionState.Disconnected }

        val intent = Intent().putExtra("key_token", "tok1").putExtra("key_uuid", "user1")
        service.withIntent(intent).startCommand(0, 2)
        waitFor { DSSignalClass.isConnectedToSignal }
        // Timer.schedule throws IllegalStateException on a cancelled timer, so both the first
        // retry timer and the current one are expected to be cancelled once connected.
        assertThrows(IllegalStateException::class.java) { firstTimer.schedule(timerTask {}, 1) }
        assertTrue(StandInServer.connections.any { it.contains("token=tok1&userId=user1") })
        assertThrows(IllegalStateException::class.java) { DSSignalClass.timer!!.schedule(timerTask {}, 1) }

        val message = """{"notification":"lesson","id":5}"""
        (URL("$SIGNAL_URL/signalr/send").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write(message.toByteArray()) }
            assertEquals(200, responseCode)
        }
        waitFor {
            // Idles inside the poll so handler messages posted meanwhile are delivered.
            shadowOf(Looper.getMainLooper()).idle()
            received.isNotEmpty()
        }
        // Gson JsonElements compare by content, so the handler must carry the parsed message, not
        // the raw string.
        assertEquals(listOf(JsonParser.parseString(message)), received)

        service.destroy()
        waitFor { !DSSignalClass.isConnectedToSignal }
    }
}
