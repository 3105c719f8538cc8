/*
 * Carries the user id that UserWrapper stores as the UserModel key.
 */
package com.telravio.dscore.data.user.requests

data class DSUserRequest(val userId: String)
