/*
 * Daily file and token limits with today's usage for each, plus result TTL and size cap.
 */
package com.welvaza.ai.domain.model

data class UsageLimits(
    val dailyFileLimit: Int,
    val filesUsedToday: Int,
    val dailyTokenLimit: Int,
    val tokensUsedToday: Int,
    val resultTtlHours: Int,
    val maxFileSizeMb: Int
)
