package telbedor.aeol.org.autoescuelasaeol

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import com.raltabex.singleton.Tracker
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/** Records every script that Capacitor evaluates in the WebView: call results and window events. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
    }
}

/** MainActivity on Robolectric, its plugins called the way the web side calls them. */
class AppHost {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
    private var callbackId = 0

    init {
        RecordingWebView.scripts.clear()
        // As in a new app process: the tracker of an earlier test holds that test's context.
        Tracker::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Posts the call, runs the loopers, and returns the scripts it gave, its result among them. */
    fun call(pluginId: String, method: String, options: String = "{}"): List<String> {
        val before = RecordingWebView.scripts.size
        val message = """{"callbackId":"${++callbackId}","pluginId":"$pluginId","methodName":"$method","options":$options}"""
        handler.postMessage(message)
        idle()
        return RecordingWebView.scripts.drop(before)
    }

    fun result(scripts: List<String>) = scripts.first { it.contains("\"callbackId\":\"$callbackId\"") }

    fun events(name: String) = RecordingWebView.scripts.filter { it.contains("triggerEvent(\"$name\"") }

    fun idle() {
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Waits up to ten seconds for what another thread does. */
fun waitFor(condition: () -> Boolean) {
    repeat(200) {
        if (condition()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}
