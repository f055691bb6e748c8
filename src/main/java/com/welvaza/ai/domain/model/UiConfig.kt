/*
 * Immutable pair of terms and privacy URL strings, both with defaults.
 */
package com.welvaza.ai.domain.model

data class UiConfig(
    val termsUrl: String = "",
    val privacyUrl: String = "",
)
