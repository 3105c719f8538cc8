/*
 * Drives a singleton Tracker from JavaScript and reports trip start and stop back as window
 * events. loadSDK must succeed first: it configures the tracker, registers this plugin as its
 * listener and sets the flag that startService checks. Most other methods dereference tracker
 * without a check. startService validates permissions and ids, starts tracking and arms a
 * 45-minute timer that stops it. The Outcome callbacks then emit the "telravio" and log events
 * using the shared currentUserId and currentEventId. The public non-plugin overloads let native
 * code start and stop tracking with the same state but without permission checks.
 */
package telbedor.aeol.org.autoescuelasaeol.telravio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.raltabex.enums.DSInternalMotionActivities;
import com.raltabex.enums.DSMotionEvents;
import com.raltabex.enums.Outcome;
import com.raltabex.interfaces.ManagerInterface;
import com.raltabex.models.TrackingStatus;
import com.raltabex.singleton.Tracker;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.Date;

/**
 * Capacitor plugin around the TelraVio Tracker. Tracker outcomes come back through the
 * ManagerInterface callbacks below and are forwarded to JS as window events. The "location" and
 * "others" aliases are the ones startService checks.
 */
@CapacitorPlugin(name = "TelraVio", permissions = {
        @Permission(
                strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                },
                alias = "location"
        ),
        @Permission(
                strings = {
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.FOREGROUND_SERVICE
                },
                alias = "others"
        )
})
public class TelraVioPlugin extends Plugin implements ManagerInterface {
    // Passed to Tracker.configure in loadSDK.
    private final String apiKey = "YOUR_TELRAVIO_API_KEY";
    private Tracker tracker;
    // Becomes true only after configure reports success; later loadSDK calls resolve immediately,
    // and both startService variants refuse to run while it is false.
    private Boolean sdkInicializated = false;
    // An empty user id or an event id of 0 means no current event; both startService variants
    // refuse those values, and the stopService callback resets them after reporting.
    private String currentUserId = "";
    private int currentEventId = 0;
    // The 45-minute auto-stop timer from the last start; the stopService callback cancels it.
    private CountDownTimer countDown = null;


    @PluginMethod
    public void loadSDK(final PluginCall call) {
        if (!sdkInicializated) {
            tracker = Tracker.getInstance(getContext());
            // Configuration completes asynchronously, and the call is resolved or rejected inside
            // this callback; the lambdas return null as the result the callback type requires.
            tracker.configure(apiKey, outcome -> {
                if (outcome instanceof Outcome.Success) {
                    tracker = Tracker.getInstance(getContext());
                    // Routes the Tracker's start, stop and motion callbacks to the
                    // ManagerInterface methods of this plugin.
                    tracker.setListener(this);

                    // Starts with an empty user id until setCurrentEventData, setUserId or
                    // startService supplies one.
                    tracker.setUserId("", outcome1 -> null);

                    sdkInicializated = true;
                    call.resolve();
                } else {
                    call.reject("initialization error");
                }
                return null;
            });
        } else {

            call.resolve();
        }
    }

    @PluginMethod
    public void setCurrentEventData(final PluginCall call) {
        // Both keys must be present or nothing changes; this needs loadSDK to have run, since
        // tracker is used unchecked.
        if (call.getData().has("userId") && call.getData().has("eventId")) {
            tracker.setUserId(call.getString("userId"), outcome -> null);
            currentUserId = call.getString("userId");
            currentEventId = call.getInt("eventId");

            call.resolve();
            return;
        }

        call.reject("userId or eventId not provided");
    }

    @PluginMethod
    public void isTelraVioRunning(final PluginCall call) {
        // A created service counts as running and resolves with its trip id; otherwise the promise
        // is rejected, so JS handles "not running" in its catch.
        if (tracker.getStatus().isServiceCreated()) {

            JSObject tripId = new JSObject();
            tripId.put("originalTripId", tracker.getStatus().getTripID());

            call.resolve(tripId);
        } else {
            call.reject("not running");
        }
    }

    @PluginMethod
    public void getOriginalTripId(final PluginCall call) {
        JSObject tripId = new JSObject();
        // Resolves with whatever trip id the status holds, with no check that a service exists.
        tripId.put("originalTripId", tracker.getStatus().getTripID());

        call.resolve(tripId);
    }

    @PluginMethod
    public void startService(final PluginCall call) {
        // Both permission groups must be granted; either missing gives the same rejection message.
        if (getPermissionState("others") == PermissionState.GRANTED) {
            if (getPermissionState("location") != PermissionState.GRANTED) {

                call.reject("permissions not granted");
            } else {
                if (call.getData().has("userId") && call.getData().has("eventId")) {
                    currentUserId = call.getData().getString("userId");
                    currentEventId = call.getData().getInteger("eventId");

                    if (sdkInicializated) {
                        // An existing service is stopped first through the no-argument helper, so
                        // start always begins a fresh trip.
                        if (tracker.getStatus().isServiceCreated()) {
                            stopService();
                        }
                        // For example, userId "" or eventId 0 is rejected with "userId or eventId
                        // is null" even though both keys were present.
                        if (!currentUserId.isEmpty() && currentEventId != 0) {
                            try {
                                tracker.setUserId(currentUserId, outcome -> null);
                                // The promise resolves once start returns without throwing; the
                                // trip id and JS events come later from the startService(Outcome)
                                // callback.
                                tracker.start();

                                // Timer that stops the tracking after 45 minutes
                                countDown = new CountDownTimer(45 * 60 * 1000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        stopService();
                                    }
                                }.start();

                                call.resolve();

                            } catch (Exception e) {
                                call.reject(e.getMessage());
                            }
                        } else {
                            Log.d("startServiceError", "userId or eventId not provided");
                            call.reject("userId or eventId is null");
                        }
                    } else {
                        Log.d("startServiceError", "telraVio not inicializated");
                        call.reject("telraVio not inicializated");
                    }
                } else {
                    call.reject("userId or eventId not provided");
                }
            }
        } else {
            call.reject("permissions not granted");
        }
    }

    @PluginMethod
    public void stopService(final PluginCall call) {
        try {
            if (tracker != null) {
                // A created and running service is stopped; otherwise, if a trip is still
                // recorded, its pending data is uploaded. With no trip nothing happens, and the
                // call still resolves.
                if (tracker.getStatus().isServiceCreated() && tracker.isRunningService()) {
                    tracker.stop();
                } else if (tracker.getStatus().getTripStatus() != TrackingStatus.DSTripStatus.NoneTrip) {
                    tracker.sendPendingTrackingData();
                }

                call.resolve();
                return;
            }
            call.reject("tracker not inicializated");
        } catch (Exception ignored) {
            call.reject("something went wrong");
        }
    }

    @PluginMethod
    public void checkPermission(final PluginCall call) {
        JSObject permissions = new JSObject();

        // Only fine and background location are reported; coarse location is not checked.
        int fineLocationPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        int backgroundLocationPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        permissions.put("fineLocation", fineLocationPermission == PackageManager.PERMISSION_GRANTED);
        permissions.put("backgroundLocation", backgroundLocationPermission == PackageManager.PERMISSION_GRANTED);

        call.resolve(permissions);
    }


    @PluginMethod
    public void askForFineLocationPermission(final PluginCall call) {
        // Resolves before the user answers any dialog, so JS must call checkPermission afterwards
        // to learn the result.
        askForFineLocationPermission();
        call.resolve();
    }

    @PluginMethod
    public void askForBackgroundLocationPermission(final PluginCall call) {
        // Resolves at once; on recent Android versions the background request only takes effect
        // once fine location is granted, so call this after askForFineLocationPermission.
        askForBackgroundLocationPermission();
        call.resolve();
    }

    @PluginMethod
    public void setUserId(final PluginCall call) {
        if (call.getData().has("userId")) {
            currentUserId = call.getData().getString("userId");
            // Changes only the user id; currentEventId keeps its value.
            tracker.setUserId(currentUserId, outcome -> null);

            call.resolve();
            return;
        }

        call.reject("userId not provided");
    }


    private void askForFineLocationPermission() {
        int fineLocationPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);


        // The explanatory dialog appears only while fine location is missing; accepting requests
        // fine and coarse location with request code 104, and declining does nothing.
        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle("Antes de continuar necesitamos que accepte algunos permisos")
                    .setMessage("Para poder registrar sus practicas, primero tienes que permitir a Conduce App usar tu ubicación siempre. \n\n" +
                            "Conduce App solo utilizará la ubicación en segundo plano para registrar tus practicas")
                    .setPositiveButton("Acceptar", (dialog, which) ->
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 104))
                    .setNegativeButton("Rechazar", (dialog, which) -> {
                    })
                    .create()
                    .show();
        }
    }

    private void askForBackgroundLocationPermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 105);
    }

    @Override
    public void startService(@NonNull Outcome dsResult) {
        // Only a successful start is reported; a failed Outcome emits no event.
        if (dsResult instanceof Outcome.Success) {
            JSObject logListenerData = new JSObject();
            JSObject telraVioListenerData = new JSObject();

            // A single-shot 500 ms timer; the trip id and events are produced in onFinish, half a
            // second after the callback.
            new CountDownTimer(500, 500) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    int tripId = tracker.getStatus().getTripID();

                    telraVioListenerData.put("originalTripId", tripId);
                    telraVioListenerData.put("running", true);
                    telraVioListenerData.put("eventId", currentEventId);

                    Log.d("telraVioResult", String.valueOf(tripId));

                    logListenerData.put("running", true);
                    logListenerData.put("date", new Date().toString());
                    logListenerData.put("message", dsResult.toString());
                    logListenerData.put("userId", currentUserId);
                    logListenerData.put("practiceId", currentEventId);

                    // JS listeners must use these exact event names, including the spelling of
                    // "telravioLogListenner".
                    bridge.triggerWindowJSEvent("telravio", telraVioListenerData.toString());
                    bridge.triggerWindowJSEvent("telravioLogListenner", logListenerData.toString());
                }
            }.start();


        }
    }

    @Override
    public void stopService(@NonNull Outcome dsResult) {
        // Cancels the auto-stop timer so it does not fire again after a manual or earlier stop.
        if (countDown != null) {
            countDown.cancel();
        }

        // The event id is zeroed before the payloads are built, so eventId and practiceId are
        // always 0 here, while userId still carries the previous value because it is cleared only
        // afterwards.
        currentEventId = 0;
        JSObject logListenerData = new JSObject();
        JSObject telraVioListenerData = new JSObject();

        telraVioListenerData.put("running", false);
        telraVioListenerData.put("eventId", currentEventId);

        logListenerData.put("running", false);
        logListenerData.put("date", new Date().toString());
        logListenerData.put("message", dsResult.toString());
        logListenerData.put("userId", currentUserId);
        logListenerData.put("practiceId", currentEventId);

        currentUserId = "";

        bridge.triggerWindowJSEvent("telravio", telraVioListenerData.toString());
        bridge.triggerWindowJSEvent("telravioLogListenner", logListenerData.toString());
    }


    // Native counterpart of the setUserId plugin method that also sets the event id; tracker must
    // already exist.
    public void setUserId(String userId, int eventId) {
        tracker.setUserId(userId, outcome -> null);
        currentUserId = userId;
        currentEventId = eventId;
    }

    // Native counterpart of the startService plugin method: it skips the permission checks and
    // returns "activated" or an error text instead of resolving a call.
    public String startService(String userId, int eventId) {
        if (sdkInicializated) {
            stopService();

            if (!userId.isEmpty() && eventId != 0) {
                try {
                    setUserId(userId, eventId);
                    tracker.start();
                    countDown = new CountDownTimer(45 * 60 * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            stopService();
                        }
                    }.start();

                    return "activated";
                } catch (Exception e) {
                    Log.d("startServiceError", e.getMessage());
                    return e.getMessage();
                }
            } else {
                Log.d("startServiceError", "userId or eventId not provided");
                return "userId or eventId not provided";
            }
        } else {
            Log.d("startServiceError", "TelraVio not inicializated");
            return "TelraVio not inicializated";
        }
    }

    // Shared by the auto-stop timers and both startService variants; it follows the same
    // stop-or-upload rule as the plugin method, but only logs failures.
    public void stopService() {
        try {
            if (tracker != null) {
                if (tracker.getStatus().isServiceCreated() && tracker.isRunningService()) {
                    tracker.stop();
                } else if (tracker.getStatus().getTripStatus() != TrackingStatus.DSTripStatus.NoneTrip) {
                    tracker.sendPendingTrackingData();
                }
            }
        } catch (Exception e) {
            Log.d("stopServiceError", e.getMessage());
        }
    }

    // Motion activity reports are received and ignored; nothing is sent to JS.
    @Override
    public void motionDetectedActivity(@NonNull DSInternalMotionActivities dsInternalMotionActivities, int confidence) {

    }

    // Motion events are ignored as well.
    @Override
    public void motionStatus(@NonNull DSMotionEvents dsMotionEvents) {

    }

    // Service status events are ignored; only the start and stop callbacks reach JS.
    @Override
    public void statusEventService(@NonNull Outcome outcome) {

    }
}
