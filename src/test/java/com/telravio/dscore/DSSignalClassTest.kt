package com.telravio.dscore

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParser
import com.telravio.dscore.signal.DSSignalClass
import com.telravio.dscore.utils.SIGNAL_URL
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
    fun connectsWithTokenAndUserIdAndHandsOnHubMessages() {
        StandInServer.start(8089)
        val received = ArrayList<Any?>()
        DSSignalClass.handlerSignalNotification = Handler(Looper.getMainLooper()) { received.add(it.obj) }
        val intent = Intent().putExtra("key_token", "tok1").putExtra("key_uuid", "user1")
        Robolectric.buildService(DSSignalClass::class.java, intent).create().startCommand(0, 1)

        waitFor { DSSignalClass.isConnectedToSignal }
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
            shadowOf(Looper.getMainLooper()).idle()
            received.isNotEmpty()
        }
        assertEquals(listOf(JsonParser.parseString(message)), received)
    }
}
