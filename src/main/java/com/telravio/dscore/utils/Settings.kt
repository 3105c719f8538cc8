package com.telravio.dscore.utils

/**
 * Where the tracking backend and the SignalR hub are: this machine's stand-in server
 * (stubs/standin/StandInServer.java) unless the system property ds.server.url names another.
 */
val SERVER_URL: String = System.getProperty("ds.server.url", "http://localhost:8089")

val SIGNAL_URL: String = SERVER_URL
