/*
 * Runs an Android service that keeps a SignalR hub connection open and passes on the messages it
 * receives. onStartCommand saves token and uuid in the companion object and starts a fixed-rate
 * timer whose ticks call startSignalR. Each attempt runs on its own thread, builds a HubConnection
 * from those values and registers callbacks on it. The connected callback stops the timer, an
 * error after a connection starts a new one, and received messages are posted to the main looper
 * and handed to handlerSignalNotification. Connection flags, the timer and the handlers live in
 * the companion object, so every instance of the service shares them.
 */
package com.telravio.dscore.signal

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message

import androidx.lifecycle.LifecycleObserver

import com.telravio.dscore.interfaces.signal.DSSignalManagerInterface
import com.telravio.dscore.utils.DSLogger
import com.telravio.dscore.utils.SIGNAL_URL
import com.google.gson.JsonElement

import java.util.Timer
import java.util.TimerTask

import microsoft.aspnet.signalr.client.ConnectionState
import microsoft.aspnet.signalr.client.LogLevel
import microsoft.aspnet.signalr.client.Logger
import microsoft.aspnet.signalr.client.hubs.HubConnection
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport

class DSSignalClass: Service(), LifecycleObserver {
    private val TAG = "TAG.SDK.DSSignalService"
    /**
     * Interval in milliseconds between connection attempts while no connection is up.
     */
    private val RECONNECT_ELAPSED_TIME_IN_MILLIS = 10000
    companion object {
        var isRunning = false
            private set
        var timer: Timer? = null
        var token: String? = null
        var uuid: String? = null
        var mHubConnection: HubConnection? = null
        var isConnectedToSignal = false
        var isConnectingToSignal = false
        /**
         * Nothing in this class assigns this handler; while it is null, dataProcess sends nothing
         * and received messages go no further.
         */
        var handlerSignalNotification: Handler? = null
        /**
         * Bound to the main looper, so dataProcess always runs on the main thread.
         */
        var mHandler = Handler(Looper.getMainLooper())
        var listenerSignal: DSSignalManagerInterface? = null
    }
    /**
     * The service works only when started; any attempt to bind to it throws.
     */
    override fun onBind(intent: Intent): IBinder {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()
        DSLogger.i(TAG, "Oncreate")
    }

    private fun connectSignalR() {
        // Fires at once (delay 0), then every RECONNECT_ELAPSED_TIME_IN_MILLIS (10000 ms). Each
        // tick calls startSignalR, which does nothing while isConnectingToSignal is set. A timer
        // from an earlier start is cancelled first.
        timer?.cancel()
        timer = Timer().also { t ->
            t.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    startSignalR()
                }
            }, 0, RECONNECT_ELAPSED_TIME_IN_MILLIS.toLong())
        }
    }

    /**
     * Stops retries and clears the connected flag, but leaves mHubConnection running.
     */
    private fun disconnectSignalR() {
        isConnectedToSignal = false
        timer?.cancel()
    }

    private fun startSignalR() {
        // Allows only one connection attempt at a time. The flag is cleared by the connected or
        // error callback or by cancelTimer.
        if (!isConnectingToSignal) {
            isConnectingToSignal = true
            // Connection setup runs on a new thread, so a slow start does not hold up the timer
            // thread.
            val mThread = Thread(object : Runnable {
                override fun run() {
                    if (mHubConnection != null) {
                        if (mHubConnection?.state == ConnectionState.Connected || mHubConnection?.state == ConnectionState.Reconnecting) {
                            // Already connected or reconnecting, nothing to do
                            return
                        }
                    }
                    DSLogger.i(TAG, "SignalR is not connected, starting SignalR")
                    DSLogger.i(TAG, "MyUUID--> $uuid")
                    // Replaces any earlier connection object; for example, token "abc" and uuid
                    // "u1" give the query "sender=0&token=abc&userId=u1".
                    mHubConnection = HubConnection(
                        SIGNAL_URL,
                        "sender=0&token=" + token + "&userId=" + uuid,
                        true,
                        object : Logger {
                            // Every library message is logged at error level, whatever logLevel it
                            // arrives with.
                            override fun log(message: String, logLevel: LogLevel) {
                                DSLogger.e("SignalR", message)
                            }
                        })
                    val mHubProxy = mHubConnection?.createHubProxy("HomeHub")
                    mHubProxy?.subscribe(this)

                    // Uses server-sent events as transport and shares the connection's logger.
                    val clientTransport =
                        ServerSentEventsTransport(mHubConnection?.logger)
                    val signalRFuture = mHubConnection?.start(clientTransport)
                    signalRFuture?.done { result: Void? ->
                        DSLogger.i(TAG, "Action<Void>")
                    }
                    mHubConnection?.connected {
                        DSLogger.i(TAG, "connected")
                        isConnectedToSignal = true
                        isConnectingToSignal = false
                        // Stop periodic timer when connected to SignalR
                        DSLogger.i(TAG, "Stopping timer since SignalR is connected.")
                        cancelTimer()
                    }
                    mHubConnection?.stateChanged { oldState, newState ->
                        DSLogger.i(
                            TAG,
                            "stateChanged oldState: $oldState - newState: $newState"
                        )
                    }
                    mHubConnection?.closed {
                        isConnectedToSignal = false
                        DSLogger.i(TAG, "closed")
                    }
                    // An error ends the attempt. After a connection, whose retry timer was stopped, a
                    // new fixed-rate retry timer is started; before one, the running timer retries.
                    mHubConnection?.error {
                        DSLogger.i(TAG,"error-->$it")
                        val wasConnected = isConnectedToSignal
                        isConnectedToSignal = false
                        isConnectingToSignal = false
                        if (wasConnected) connectSignalR()
                    }
                    // Called on a library thread; posting to mHandler moves processing to the main
                    // thread.
                    mHubConnection?.received { json ->
                        mHandler.post {
                            dataProcess(json)
                        }
                    }
                }
            })
            mThread.start()
        }
    }

    /**
     * Wraps the payload in a Message whose obj is the raw JsonElement and whose what keeps its
     * default of 0.
     */
    private fun dataProcess(json: JsonElement?) {
        val msg = Message()
        msg.obj = json
        handlerSignalNotification?.sendMessage(msg)
        DSLogger.i(TAG,"dataProcess: $json")
    }
    /**
     * Clearing the flag lets the next startSignalR attempt run. A cancelled Timer cannot be
     * scheduled again, which is why connectSignalR always creates a new one.
     */
    fun cancelTimer() {
        isConnectingToSignal = false
        timer?.cancel()
    }

    override fun onLowMemory() {
        DSLogger.i(TAG, "onLowMemory")
        super.onLowMemory()
    }

    /**
     * With START_STICKY the system may restart the service with a null intent; the let block is
     * then skipped and the token and uuid already stored stay in place.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DSLogger.i(TAG, "onStartCommand")
        val extras = intent?.extras
        intent?.let {
            // Replaces the stored token and uuid with this intent's extras before the retry timer
            // starts.
            token = extras?.get("key_token") as String
            uuid = extras.get("key_uuid") as String
        }
        connectSignalR()
        return START_STICKY
    }

    /**
     * Cancels retries before stopping the connection, so no later tick starts a new attempt.
     */
    override fun onDestroy() {
        DSLogger.i(TAG, "onDestroy")
        cancelTimer()
        mHubConnection?.stop()
        super.onDestroy()
    }

    /**
     * Removing the app's task stops the service, and its onDestroy then closes the connection.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        DSLogger.i(TAG,"onTaskRemoved")
        super.onTaskRemoved(rootIntent)
        stopSelf()
    }
}
