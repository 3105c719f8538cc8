/*
 * Callbacks for tracker events: start, stop and upload outcomes come from Tracker, while
 * transition events and the most probable activity with its confidence come from MotionReceiver.
 */
package com.raltabex.interfaces

import com.raltabex.enums.DSInternalMotionActivities
import com.raltabex.enums.DSMotionEvents
import com.raltabex.enums.Outcome

/**
 * Tracker listener; every callback arrives on the main looper.
 */
interface ManagerInterface {
    fun startService(dsResult: Outcome)
    fun stopService(dsResult: Outcome)
    fun statusEventService(outcome: Outcome)
    fun motionStatus(dsMotionEvents: DSMotionEvents)
    fun motionDetectedActivity(dsInternalMotionActivities: DSInternalMotionActivities, confidence: Int)
}
