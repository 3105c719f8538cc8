package com.raltabex.enums

/**
 * Result of a tracker or motion call: a notification on success, an error otherwise.
 */
sealed class Outcome {
    data class Success(val notification: DSNotification) : Outcome()
    data class Error(val error: Errors) : Outcome()
}
