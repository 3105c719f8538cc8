/*
 * Profile reply, mapped field for field to and from a ProfileModel row.
 */
package com.telravio.dsnetworking.responses.config

data class UserProfileResponse(val userId: String, val name: String, val email: String)
