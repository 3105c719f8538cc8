/*
 * Codes an Outcome.Error carries; Tracker raises the invalid-key and unsent-trip ones.
 */
package com.raltabex.enums

enum class Errors {
    DS_MOTION_NOT_RUNNING,
    DS_INVALID_API_KEY,
    DS_TRIP_NOT_SENT
}
