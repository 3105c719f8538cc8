/*
 * Starts MainActivity through AppHost and checks that both plugins are registered, and that
 * loadSDK, posted as the web side posts it, answers success and makes the TelraVio plugin instance
 * itself the tracker's listener.
 */
package telbedor.aeol.org.autoescuelasaeol

import com.raltabex.singleton.Tracker
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    @Test
    fun startsWithBothPluginsAndLoadSdkResolvesThroughTheBridge() {
        val host = AppHost()
        val bridge = host.activity.bridge
        assertNotNull(bridge.getPlugin("DNIeScanner"))

        val result = host.result(host.call("TelraVio", "loadSDK"))

        assertTrue(result, result.contains("\"success\":true"))
        assertSame(bridge.getPlugin("TelraVio").instance, Tracker.getInstance(host.activity).listener)
    }
}
