package com.welvaza.ai.data.local

/**
 * What SessionStore holds; the defaults are what an empty store reads as.
 */
data class SessionState(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val onboardingCompleted: Boolean = false,
    val darkModeEnabled: Boolean = true,
)
