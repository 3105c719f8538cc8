/*
 * Reads a Spanish DNIe identity card over NFC and hands the holder's data to JavaScript.
 * changeCanNumber stores the card access number and turns on reader mode, after which the platform
 * calls onTagDiscovered for each card presented. onTagDiscovered reads the card's data groups
 * through the jmulticard key store, converts the face image to JPEG and sends the result, or an
 * error, as window events, because the reader callback has no plugin call to resolve.
 * enableNFCReader only reports the NFC state and may open the settings screen; disableNFCReader
 * turns reader mode off.
 */
package telbedor.aeol.org.autoescuelasaeol.plugins.dnie;

import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import telbedor.aeol.org.autoescuelasaeol.plugins.dnie.jpeg2k.J2kStreamDecoder;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;

import es.gob.jmulticard.jse.provider.DnieLoadParameter;
import es.gob.jmulticard.jse.provider.DnieProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@CapacitorPlugin(name = "DNIeScanner")
public class DNIeScannerPlugin extends Plugin implements NfcAdapter.ReaderCallback {
    /**
     * Holds the CAN given to changeCanNumber; onTagDiscovered reads it, so changeCanNumber must
     * run before a card is presented.
     */
    private CANSpecDO _can;
    /**
     * Static, so it is shared across instances. changeCanNumber and enableNFCReader set it, and
     * reject the call when the device has no NFC.
     */
    private static NfcAdapter _nfcAdapter = null;

    @PluginMethod
    public void changeCanNumber(PluginCall call) {
        String canNumber = call.getString("canNumber");
        _can = new CANSpecDO(canNumber, "", "");

        _nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (_nfcAdapter == null) {
            call.reject("NFC not available");
            return;
        }
        Bundle options = new Bundle();

        // The platform checks every 1000 ms that the card is still in the field.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);

        // Registers this plugin as the reader callback for NFC-A and NFC-B cards, with the system
        // tag sound off. The call resolves at once; card data arrives later through window events.
        _nfcAdapter.enableReaderMode(getActivity(), this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, options);
        call.resolve();
    }

    @PluginMethod
    public void enableNFCReader(PluginCall call) {
        JSObject ret = new JSObject();
        _nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (_nfcAdapter == null) {
            call.reject("NFC not available");
            return;
        }

        // Only API 22 and above check whether NFC is switched on; on older versions just the
        // message is returned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (!_nfcAdapter.isEnabled()) {
                // Opens the system NFC settings and still resolves, so JS must read the message
                // and call again once the user turns NFC on.
                getContext().startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));

                ret.put("message", "NFC not activated");
            } else {
                ret.put("message", "NFC Reader ready to scan");
            }
        } else {
            ret.put("message", "Device SDK version is lower that 22");
        }

        call.resolve(ret);
    }

    @PluginMethod
    public void disableNFCReader(PluginCall call) {
        // If neither enable method has run, there is no adapter and the call resolves without
        // doing anything.
        if (_nfcAdapter != null) {
            _nfcAdapter.disableReaderMode(getActivity());
        }

        call.resolve();
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        JSObject result = new JSObject();

        // Tells JS that a card was found and reading has started, before the slow card access.
        bridge.triggerWindowJSEvent("tagDiscovered-ReadingData", "");

        try {

            // Puts the DNIe provider first in the provider list; when it is already installed,
            // insertProviderAt leaves the list unchanged, so repeated taps do not stack providers.
            Security.insertProviderAt(new DnieProvider(), 1);
            KeyStore myKeyStore = KeyStore.getInstance("DNIeKS");

            DnieLoadParameter loadParameter = DnieLoadParameter.getBuilder(_can.getCanNumber(), tag).build();
            // Loading the key store reads the card with the CAN and tag; afterwards loadParameter
            // exposes the card's data groups.
            myKeyStore.load(loadParameter);

            DG1_Dnie dg1 = loadParameter.getMrtdCardInfo().getDataGroup1();
            DG2 dg2 = loadParameter.getMrtdCardInfo().getDataGroup2();
            DG11 dg11 = loadParameter.getMrtdCardInfo().getDataGroup11();
            DG13 dg13 = loadParameter.getMrtdCardInfo().getDataGroup13();

            // Two-digit years resolve within 80 years before and 20 after now, a birth date's
            // within the last 100 years, e.g. "900215" becomes 15 Feb 1990. toString uses the
            // default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
            SimpleDateFormat birthSdf = new SimpleDateFormat("yyMMdd");
            Calendar century = Calendar.getInstance();
            century.add(Calendar.YEAR, -100);
            birthSdf.set2DigitYearStart(century.getTime());
            String dateOfBirth = birthSdf.parse(dg1.getDateOfBirth()).toString();
            String dateOfExpiry = sdf.parse(dg13.getExpirationDate()).toString();

            J2kStreamDecoder j2kDecoder = new J2kStreamDecoder();
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(dg2.getImageBytes());
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();


            // Decodes the JPEG 2000 face image from DG2 into a Bitmap.
            Bitmap bm = j2kDecoder.decode(byteInputStream);


            // Re-encodes the image as quality-100 JPEG so the web view can show it as a data URI;
            // Base64.DEFAULT inserts line breaks into the encoded text.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, byteOut);
            String jpegBufferBase64String = Base64.encodeToString(byteOut.toByteArray(), Base64.DEFAULT);


            JSObject user = new JSObject();

            user.put("name", dg1.getName());
            user.put("surname", dg13.getSurName1());
            user.put("secondSurname", dg13.getSurName2());
            user.put("dateOfBirth", dateOfBirth);
            user.put("dateOfExpiry", dateOfExpiry);
            user.put("docNumber", dg1.getDocNumber());
            user.put("phoneNumber", dg11.getPhone());
            user.put("personalNumber", dg13.getPersonalNumber());
            // Takes the first address entry and turns its '<' fillers into spaces.
            user.put("address", dg11.getAddress(0).replace("<", " "));
            user.put("province", dg13.getActualProvince());
            user.put("nacionality", dg1.getNationality());
            user.put("docType", dg1.getDocType());
            user.put("issuer", dg1.getIssuer());
            user.put("birthPlace", dg11.getBirthPlace());
            user.put("dni", dg1.getOptData());
            user.put("sex", dg1.getSex());
            user.put("image", "data:image/jpeg;base64," + jpegBufferBase64String);

            result.put("user", user);

        } catch (Exception e) {
            result.put("error", e.getMessage());
        }

        // Sent in both outcomes, so JS listens on this one event for success and failure alike.
        bridge.triggerWindowJSEvent("tagDiscovered-SendingData", result.toString());
    }
}
