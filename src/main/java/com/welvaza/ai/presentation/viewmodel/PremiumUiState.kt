/*
 * Premium screen state: loading flag, available billing plans, usage limits and an optional error
 * message.
 */
package com.welvaza.ai.presentation.viewmodel

import com.welvaza.ai.domain.model.BillingPlan
import com.welvaza.ai.domain.model.UsageLimits

data class PremiumUiState(
    val loading: Boolean = false,
    val plans: List<BillingPlan> = emptyList(),
    val limits: UsageLimits? = null,
    val error: String? = null,
)
