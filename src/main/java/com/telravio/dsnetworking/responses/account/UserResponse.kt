/*
 * Backend account reply; UserWrapper stores it as an AccessModel row by id.
 */
package com.telravio.dsnetworking.responses.account

data class UserResponse(val id: Int, val token: String)
