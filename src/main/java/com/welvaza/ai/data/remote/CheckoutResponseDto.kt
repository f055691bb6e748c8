/*
 * Server reply to a checkout request, giving the URL to open and its provider.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CheckoutResponseDto(
    val checkout_url: String,
    val provider: String
)
