/*
 * Suspending contract for locally stored user data: the access record, a session built from it
 * plus a request and a third-party token, and the profile; reads are nullable, and add is
 * overloaded by argument type.
 */
package com.telravio.dscore.interfaces.user

import com.telravio.dscore.data.user.DSUserSession
import com.telravio.dscore.data.user.requests.DSUserRequest
import com.telravio.dsnetworking.responses.account.UserResponse
import com.telravio.dsnetworking.responses.config.UserProfileResponse

interface UserDataSourceDbI {
    suspend fun read(): UserResponse?
    suspend fun add(user: UserResponse)
    suspend fun readUser(): DSUserSession?
    suspend fun addUser(user: UserResponse, request: DSUserRequest, tokenThirdParty: String): DSUserSession?
    suspend fun add(userProfile: UserProfileResponse)
    suspend fun readProfile(): UserProfileResponse?
    suspend fun clearSession()
}
