/*
 * Reply to job creation, carrying only the new job's id and its initial status.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class JobCreateResponseDto(
    val job_id: String,
    val status: String
)
