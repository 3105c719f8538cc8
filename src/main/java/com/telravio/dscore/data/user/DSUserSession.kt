/*
 * Session view of a UserModel row, built by UserWrapper.mapToDsUserSession.
 */
package com.telravio.dscore.data.user

data class DSUserSession(val userId: String, val token: String, val tokenThirdParty: String)
