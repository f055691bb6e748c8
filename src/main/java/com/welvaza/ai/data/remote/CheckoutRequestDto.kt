/*
 * JSON body sent when asking the server to create a checkout for a billing interval.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CheckoutRequestDto(val interval: String)
