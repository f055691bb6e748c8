/*
 * Reads today's usage limits from the API and copies each field one-to-one into UsageLimits, with
 * no unit conversion or defaults.
 */
package com.welvaza.ai.data.repository

import com.welvaza.ai.data.remote.WelvaZaApi
import com.welvaza.ai.domain.model.UsageLimits

class ProfileRepository(private val api: WelvaZaApi) {
    suspend fun limits(): UsageLimits = api.myLimits().let {
        UsageLimits(
            dailyFileLimit = it.daily_file_limit,
            filesUsedToday = it.files_used_today,
            dailyTokenLimit = it.daily_token_limit,
            tokensUsedToday = it.tokens_used_today,
            resultTtlHours = it.result_ttl_hours,
            maxFileSizeMb = it.max_file_size_mb,
        )
    }
}
