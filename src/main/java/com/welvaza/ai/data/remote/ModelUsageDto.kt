/*
 * Pairs a string model id with a count of files.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ModelUsageDto(
    val model_id: String,
    val files: Int,
)
