/*
 * Pure conversions with no state: access rows and UserResponse map both ways by id and token, a
 * UserModel is built from a response, a request and a third-party token, and profiles map both
 * ways field for field.
 */
package com.telravio.dscore.utils.wrappers.user

import com.example.dsroom.entity.AccessModel
import com.example.dsroom.entity.ProfileModel
import com.example.dsroom.entity.UserModel
import com.telravio.dscore.data.user.DSUserSession
import com.telravio.dscore.data.user.requests.DSUserRequest
import com.telravio.dsnetworking.responses.account.UserResponse
import com.telravio.dsnetworking.responses.config.UserProfileResponse

/**
 * Maps between the backend's user types and the rows stored in Room.
 */
object UserWrapper {
    fun map(access: AccessModel) = UserResponse(access.id, access.token)

    fun mapInvert(user: UserResponse) = AccessModel(user.id, user.token)

    /**
     * The key comes from the request, not the response; the response's numeric id is dropped.
     */
    fun mapToUserModel(user: UserResponse, request: DSUserRequest, tokenThirdParty: String) =
        UserModel(request.userId, user.token, tokenThirdParty)

    fun mapToDsUserSession(userModel: UserModel) =
        DSUserSession(userModel.userId, userModel.token, userModel.tokenThirdParty)

    object userProfile {
        fun map(profile: ProfileModel) = UserProfileResponse(profile.userId, profile.name, profile.email)

        fun mapInvert(profile: UserProfileResponse) = ProfileModel(profile.userId, profile.name, profile.email)
    }
}
