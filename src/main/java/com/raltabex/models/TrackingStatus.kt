package com.raltabex.models

data class TrackingStatus(val isServiceCreated: Boolean, val tripID: Int, val tripStatus: DSTripStatus) {
    enum class DSTripStatus {
        NoneTrip,
        Running,
        // Stopped, its data not yet accepted by the backend.
        Pending
    }
}
