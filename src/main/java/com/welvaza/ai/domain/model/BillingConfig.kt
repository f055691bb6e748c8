package com.welvaza.ai.domain.model

/**
 * Billing and checkout settings.
 */
data class BillingConfig(
    val monthlyPriceDisplay: String = "",
    val yearlyPriceDisplay: String = "",
    val monthlyCheckoutUrl: String = "",
    val yearlyCheckoutUrl: String = "",
    val lemonStoreId: String = "",
    val lemonProductId: String = "",
    val lemonVariantMonthlyId: String = "",
    val lemonVariantYearlyId: String = "",
    val lemonSigningSecret: String = "",
    val enableCheckoutIframeOverlay: Boolean = false,
    val enableExternalCheckoutForAndroid: Boolean = false,
    val googlePlayBillingEnabled: Boolean = false
)
