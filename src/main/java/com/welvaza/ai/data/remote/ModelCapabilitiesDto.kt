/*
 * Holds a model's capability flags and token limits, parsed from JSON.
 */
package com.welvaza.ai.data.remote

import com.squareup.moshi.JsonClass

/**
 * Every property has a default, so missing keys become false, 0 or null; pdf_edit accepts any JSON
 * type.
 */
@JsonClass(generateAdapter = true)
data class ModelCapabilitiesDto(
    val text: Boolean = false,
    val vision: Boolean = false,
    val docx_edit: Boolean = false,
    val xlsx_edit: Boolean = false,
    val pdf_read: Boolean = false,
    val pdf_edit: Any? = null,
    val image_edit: Boolean = false,
    val max_input_tokens: Int = 0,
    val max_output_tokens: Int = 0
)
