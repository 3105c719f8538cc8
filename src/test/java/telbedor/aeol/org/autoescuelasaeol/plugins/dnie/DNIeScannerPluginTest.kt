/*
 * Drives the DNIeScanner plugin through the bridge against a DnieCard registered under a fixed tag
 * id, with NFC hardware declared present. A read sets the CAN, which must put the adapter in
 * reader mode, dispatches a mock tag with that id, and parses the JSON out of the SendingData
 * event. Further tests cover turning the reader on and off, the rejections without NFC hardware,
 * and J2kStreamDecoder on a colour JP2 file and a grey codestream.
 */
package telbedor.aeol.org.autoescuelasaeol.plugins.dnie

import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.provider.Settings
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.DnieCard
import telbedor.aeol.org.autoescuelasaeol.AppHost
import telbedor.aeol.org.autoescuelasaeol.RecordingWebView
import telbedor.aeol.org.autoescuelasaeol.plugins.dnie.jpeg2k.J2kStreamDecoder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class DNIeScannerPluginTest {
    /**
     * The same id is used to insert the card and to build the mock tag, so the dispatched tag
     * reaches that card.
     */
    private val tagId = byteArrayOf(4, 3, 2, 1)
    private lateinit var host: AppHost
    /**
     * A getter rather than an initialiser: host is lateinit and only set in setUp, so reading it
     * at construction would throw.
     */
    private val adapter get() = shadowOf(NfcAdapter.getDefaultAdapter(host.activity))

    @Before
    fun setUp() {
        // Declared before AppHost builds the activity; the test without hardware turns it off
        // again afterwards.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        host = AppHost()
        // Dates are in YYMMDD form, so "900215" must come out as 15 February 1990 and "300101" in
        // 2030; the '<' fillers in "CALLE<MAYOR<1" must become spaces, as in "CALLE MAYOR 1".
        val fields = mapOf("name" to "ANA", "dateOfBirth" to "900215", "expirationDate" to "300101", "surName1" to "GARCIA",
            "address0" to "CALLE<MAYOR<1", "docNumber" to "BAA000000", "optData" to "99999999R")
        DnieCard.insert(tagId, DnieCard("123456", fields, javaClass.getResourceAsStream("/face.jp2")!!.readBytes()))
    }

    /**
     * Exactly one ReadingData and one SendingData event must follow a single tag; the payload is
     * taken from the first '{' to the last '}' of the event script, so nested objects such as
     * "user" stay whole.
     */
    private fun read(can: String): JSONObject {
        host.call("DNIeScanner", "changeCanNumber", """{"canNumber":"$can"}""")
        assertTrue(adapter.isInReaderMode)
        adapter.dispatchTagDiscovered(Tag.createMockTag(tagId, intArrayOf(), arrayOf(), 0L))
        // Runs the loopers so the work the tag set off, and the events it raises, complete before
        // they are counted.
        host.idle()
        assertEquals(1, host.events("tagDiscovered-ReadingData").size)
        val sent = host.events("tagDiscovered-SendingData").single()
        return JSONObject(sent.substring(sent.indexOf('{'), sent.lastIndexOf('}') + 1))
    }

    @Test
    fun aDiscoveredCardIsReadWithItsCan() {
        val user = read("123456").getJSONObject("user")

        assertEquals("ANA", user.getString("name"))
        assertEquals("GARCIA", user.getString("surname"))
        assertEquals("CALLE MAYOR 1", user.getString("address"))
        assertEquals("99999999R", user.getString("dni"))
        // The date is a Date.toString value, whose time and zone depend on the default time zone,
        // so only the day and year are pinned.
        assertTrue(user.getString("dateOfBirth").matches(Regex("Thu Feb 15 .* 1990")))
        assertTrue(user.getString("dateOfExpiry").endsWith("2030"))
        val image = user.getString("image")
        assertTrue(image.startsWith("data:image/jpeg;base64,"))
        // The data URL's payload follows the comma; its first two bytes, FF D8, are the JPEG
        // start-of-image marker, so the JP2 face was converted to JPEG.
        val jpeg = Base64.decode(image.substringAfter(','), Base64.DEFAULT)
        assertEquals(0xFF.toByte() to 0xD8.toByte(), jpeg[0] to jpeg[1])
        val face = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // 3 by 2 is the size of face.jp2, which the decoder test reads pixel by pixel.
        assertEquals(3 to 2, face.width to face.height)
    }

    @Test
    fun aWrongCanGivesAnError() {
        // 654321 differs from the card's 123456; the SendingData event is still raised, carrying
        // "error" instead of a user.
        assertTrue(read("654321").has("error"))
    }

    @Test
    fun enableAndDisableTheReader() {
        // As in a fresh app, where enableNFCReader may come before changeCanNumber.
        DNIeScannerPlugin::class.java.getDeclaredField("_nfcAdapter").apply { isAccessible = true }.set(null, null)
        adapter.setEnabled(true)
        assertTrue(host.result(host.call("DNIeScanner", "enableNFCReader")).contains("NFC Reader ready to scan"))
        host.call("DNIeScanner", "changeCanNumber", """{"canNumber":"123456"}""")
        adapter.setEnabled(false)
        assertTrue(host.result(host.call("DNIeScanner", "enableNFCReader")).contains("NFC not activated"))
        // With NFC off, enableNFCReader also opens the system NFC settings screen.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(host.activity).nextStartedActivity.action)
        host.call("DNIeScanner", "disableNFCReader")
        assertFalse(adapter.isInReaderMode)
    }

    @Test
    fun withoutNfcHardwareTheReaderCallsAreRejected() {
        // Turned off after setUp has built the activity, yet both calls are rejected, so the check
        // follows the feature as it stands at each call.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, false)
        assertTrue(host.result(host.call("DNIeScanner", "changeCanNumber", """{"canNumber":"123456"}""")).contains("NFC not available"))
        assertTrue(host.result(host.call("DNIeScanner", "enableNFCReader")).contains("NFC not available"))
    }

    @Test
    fun j2kStreamDecoderDecodesColourJp2AndGreyCodestreams() {
        val colour = J2kStreamDecoder().decode(javaClass.getResourceAsStream("/face.jp2"))
        // Pixels are ARGB and row-major with a stride of 3: red, green, blue on the first row,
        // then white, black and 0x804020.
        val pixels = IntArray(6).also { colour.getPixels(it, 0, 3, 0, 0, 3, 2) }
        assertArrayEquals(intArrayOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt(),
            0xFFFFFFFF.toInt(), 0xFF000000.toInt(), 0xFF804020.toInt()), pixels)

        val grey = J2kStreamDecoder().decode(javaClass.getResourceAsStream("/grey.j2k"))
        val greys = IntArray(4).also { grey.getPixels(it, 0, 2, 0, 0, 2, 2) }
        // Grey samples fill all three colour channels equally, 0x00 to 0xFF in four steps.
        assertArrayEquals(intArrayOf(0xFF000000.toInt(), 0xFF555555.toInt(), 0xFFAAAAAA.toInt(), 0xFFFFFFFF.toInt()), greys)
    }
}
