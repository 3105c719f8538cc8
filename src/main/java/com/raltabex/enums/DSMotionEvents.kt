/*
 * Names each activity-and-direction pair MotionReceiver reports; from looks up the constant whose
 * activity type and ENTER or EXIT code both equal the event's.
 */
package com.raltabex.enums

import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.DetectedActivity

/**
 * The six transitions MotionManager registers, ENTER and EXIT for IN_VEHICLE, WALKING and STILL.
 */
enum class DSMotionEvents(val activityType: Int, val transitionType: Int) {
    DS_VEHICLE_ENTER(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
    DS_VEHICLE_EXIT(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT),
    DS_WALKING_ENTER(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
    DS_WALKING_EXIT(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_EXIT),
    DS_STILL_ENTER(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
    DS_STILL_EXIT(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_EXIT);

    companion object {
        /**
         * For example IN_VEHICLE with EXIT gives DS_VEHICLE_EXIT; unlike
         * DSInternalMotionActivities.from there is no fallback, so any other pair makes first
         * throw NoSuchElementException.
         */
        fun from(event: ActivityTransitionEvent) =
            values().first { it.activityType == event.activityType && it.transitionType == event.transitionType }
    }
}
