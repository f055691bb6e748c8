/*
 * Holds an auth response: access and refresh tokens, token type and user.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

/**
 * No property has a default, so a missing key fails parsing.
 */
@JsonClass(generateAdapter = true)
data class AuthResponseDto(
    val access_token: String,
    val refresh_token: String,
    val token_type: String,
    val user: UserDto
)
