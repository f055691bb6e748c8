/*
 * Settings record defaulting to an empty allowed-MIME list, with maintenance mode and guest mode
 * both off.
 */
package com.welvaza.ai.domain.model

data class SecurityConfig(
    val allowedMimeTypes: List<String> = emptyList(),
    val maintenanceMode: Boolean = false,
    val guestModeEnabled: Boolean = false,
)
