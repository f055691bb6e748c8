package com.welvaza.ai.domain.model

/**
 * Admin settings grouped into billing, storage, security and UI sections.
 */
data class AdminSettingsBundle(
    val billing: BillingConfig = BillingConfig(),
    val storage: StorageConfig = StorageConfig(),
    val security: SecurityConfig = SecurityConfig(),
    val ui: UiConfig = UiConfig()
)
