/*
 * Request body carrying the stored refresh token that RefreshTokenAuthenticator sends to
 * refreshSync.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RefreshRequestDto(val refresh_token: String)
