/*
 * Stores and reads the signed-in user's access record, user session and profile through Room DAOs
 * taken from the shared DSManagerDb database. UserWrapper converts between the network responses
 * and the stored models. Each DAO is nullable, so when the Room database is absent the reads
 * return null and the writes do nothing.
 */
package com.telravio.dscore.data.user

import android.content.Context

import com.telravio.dscore.data.user.requests.DSUserRequest
import com.telravio.dscore.interfaces.user.UserDataSourceDbI
import com.telravio.dscore.utils.wrappers.user.UserWrapper
import com.telravio.dsnetworking.responses.account.UserResponse
import com.telravio.dsnetworking.responses.config.UserProfileResponse
import com.example.dsroom.manager.DSManagerDb

class UserDataSourceDb(context: Context) : UserDataSourceDbI {
    private val db = DSManagerDb.getInstance(context).roomDb
    private val accessDaoDB = DSManagerDb.getInstance(context).roomDb?.accessDao()
    private val userDaoDB = DSManagerDb.getInstance(context).roomDb?.userDao()
    private val userProfileDaoDB = DSManagerDb.getInstance(context).roomDb?.userProfileDao()

    override suspend fun read(): UserResponse? {
        // Only the first stored access row is returned, and an empty table yields null.
        return accessDaoDB?.allAccess?.map { UserWrapper.map(it) }?.firstOrNull()
    }

    override suspend fun add(user: UserResponse) {
        accessDaoDB?.insert(UserWrapper.mapInvert(user))
    }

    override suspend fun readUser(): DSUserSession? {
        return userDaoDB?.user?.let { UserWrapper.mapToDsUserSession(it) }
    }

    override suspend fun addUser(
        user: UserResponse,
        request: DSUserRequest,
        tokenThirdParty: String
    ): DSUserSession? {
        return userDaoDB?.let {
            val userModel = UserWrapper.mapToUserModel(user, request, tokenThirdParty)
            it.insert(userModel)
            // This return leaves the function from inside let, so the session is built from the
            // model just inserted rather than read back; a missing userDao makes the function
            // return null.
            return UserWrapper.mapToDsUserSession(userModel)
        }
    }

    override suspend fun add(userProfile: UserProfileResponse) {
        userProfileDaoDB?.let {
            it.insert(UserWrapper.userProfile.mapInvert(userProfile))
        }
    }

    override suspend fun readProfile(): UserProfileResponse? {
        return userProfileDaoDB?.userProfile?.let {
            UserWrapper.userProfile.map(it)
        }
    }

    override suspend fun clearSession() {
        // clearAllTables empties every table in the database, not only the three DAOs' tables used
        // here.
        db?.clearAllTables()
    }
}
