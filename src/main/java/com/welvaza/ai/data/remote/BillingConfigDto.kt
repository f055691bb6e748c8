/*
 * Holds billing settings for display and checkout: price labels, checkout URLs, Lemon Squeezy
 * identifiers, and flags choosing between iframe overlay, external checkout and Google Play
 * billing.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

/**
 * Every property has a default, so keys absent from the JSON read as an empty string or false
 * instead of failing the parse.
 */
@JsonClass(generateAdapter = true)
data class BillingConfigDto(
    val monthly_price_display: String = "",
    val yearly_price_display: String = "",
    val monthly_checkout_url: String = "",
    val yearly_checkout_url: String = "",
    val lemon_squeezy_store_id: String = "",
    val lemon_squeezy_product_id: String = "",
    val lemon_squeezy_variant_monthly_id: String = "",
    val lemon_squeezy_variant_yearly_id: String = "",
    val lemon_squeezy_signing_secret: String = "",
    val enable_checkout_iframe_overlay: Boolean = false,
    val enable_external_checkout_for_android: Boolean = false,
    val google_play_billing_enabled: Boolean = false
)
