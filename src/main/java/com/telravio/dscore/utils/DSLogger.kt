/*
 * Forwards info and error messages to android.util.Log and returns its int result.
 */
package com.telravio.dscore.utils

import android.util.Log

object DSLogger {
    fun i(tag: String, message: String) = Log.i(tag, message)

    fun e(tag: String, message: String) = Log.e(tag, message)
}
