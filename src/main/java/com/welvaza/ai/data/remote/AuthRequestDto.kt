package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

/**
 * Body of auth/login and auth/register.
 */
@JsonClass(generateAdapter = true)
data class AuthRequestDto(
    val email: String,
    val password: String,
)
