/*
 * Immutable plan record holding an identifier, preformatted price text, a description and the
 * listed features.
 */
package com.welvaza.ai.domain.model

data class BillingPlan(
    val id: String,
    val priceDisplay: String,
    val description: String,
    val features: List<String>,
)
