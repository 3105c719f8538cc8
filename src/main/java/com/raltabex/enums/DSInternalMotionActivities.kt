/*
 * Maps a Play services DetectedActivity type code to one of these constants.
 */
package com.raltabex.enums

import com.google.android.gms.location.DetectedActivity

/**
 * The activity that Activity Recognition finds most probable, by its DetectedActivity type.
 */
enum class DSInternalMotionActivities(val type: Int) {
    IN_VEHICLE(DetectedActivity.IN_VEHICLE),
    ON_BICYCLE(DetectedActivity.ON_BICYCLE),
    ON_FOOT(DetectedActivity.ON_FOOT),
    STILL(DetectedActivity.STILL),
    TILTING(DetectedActivity.TILTING),
    WALKING(DetectedActivity.WALKING),
    RUNNING(DetectedActivity.RUNNING),
    UNKNOWN(DetectedActivity.UNKNOWN);

    companion object {
        /**
         * Linear search over the eight constants; any code not listed becomes UNKNOWN instead of
         * throwing.
         */
        fun from(type: Int) = values().firstOrNull { it.type == type } ?: UNKNOWN
    }
}
