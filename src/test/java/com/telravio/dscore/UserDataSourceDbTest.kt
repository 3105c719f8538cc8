/*
 * Checks, with the Robolectric test application as context, that UserDataSourceDb keeps an account
 * response, a user session and a profile, and that one clearSession drops all three.
 */
package com.telravio.dscore

import com.telravio.dscore.data.user.DSUserSession
import com.telravio.dscore.data.user.UserDataSourceDb
import com.telravio.dscore.data.user.requests.DSUserRequest
import com.telravio.dsnetworking.responses.account.UserResponse
import com.telravio.dsnetworking.responses.config.UserProfileResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserDataSourceDbTest {
    @Test
    fun keepsAccountSessionAndProfileUntilTheSessionIsCleared() {
        // Runs the body on an IO-dispatcher thread and blocks the test until it ends, so every
        // database call is made off the test's own thread.
        runBlocking(Dispatchers.IO) {
            val db = UserDataSourceDb(RuntimeEnvironment.getApplication())
            assertNull(db.read())
            db.add(UserResponse(1, "t1"))
            // The second add does not replace the first: read still gives the response with 1 and
            // "t1".
            db.add(UserResponse(2, "t2"))
            assertEquals(UserResponse(1, "t1"), db.read())

            // The session is built from the request's "u1", the response's "t1" and the third
            // argument, in that order, as the next assertion expects.
            val session = db.addUser(UserResponse(1, "t1"), DSUserRequest("u1"), "third")
            assertEquals(DSUserSession("u1", "t1", "third"), session)
            assertEquals(session, db.readUser())

            db.add(UserProfileResponse("u1", "Ana", "ana@example.com"))
            assertEquals(UserProfileResponse("u1", "Ana", "ana@example.com"), db.readProfile())

            db.clearSession()
            assertNull(db.read())
            assertNull(db.readUser())
            assertNull(db.readProfile())
        }
    }
}
