/*
 * Holds the admin model editor's input as raw strings and flags. It converts everything into an
 * AdminModel in one step, replacing unparseable numbers with fixed fallbacks instead of failing.
 */
package com.welvaza.ai.presentation

import com.welvaza.ai.domain.model.AdminModel

data class AdminModelForm(
    val providerId: String,
    val modelName: String,
    val displayName: String,
    val enabled: Boolean,
    val allowedPlans: String,
    val costMultiplier: String,
    val priority: String,
    val text: Boolean,
    val vision: Boolean,
    val docxEdit: Boolean,
    val xlsxEdit: Boolean,
    val pdfRead: Boolean,
    val pdfEdit: String,
    val imageEdit: Boolean,
    val maxInputTokens: String,
    val maxOutputTokens: String,
) {
    /**
     * A bad provider id or token limit becomes 0, the multiplier 1.0 and the priority 100. The id
     * passes through unchanged, so it may be null. For example, allowedPlans " free, ,pro" yields
     * [free, pro], because entries that are blank after trimming are dropped.
     */
    fun toDomain(id: Int?) = AdminModel(
        id = id,
        providerId = providerId.toIntOrNull() ?: 0,
        modelName = modelName,
        displayName = displayName,
        isEnabled = enabled,
        capabilities = mapOf(
            "text" to text,
            "vision" to vision,
            "docx_edit" to docxEdit,
            "xlsx_edit" to xlsxEdit,
            "pdf_read" to pdfRead,
            "pdf_edit" to pdfEdit,
            "image_edit" to imageEdit,
            "max_input_tokens" to (maxInputTokens.toIntOrNull() ?: 0),
            "max_output_tokens" to (maxOutputTokens.toIntOrNull() ?: 0),
        ),
        allowedPlans = allowedPlans.split(",").map { it.trim() }.filter { it.isNotBlank() },
        costMultiplier = costMultiplier.toDoubleOrNull() ?: 1.0,
        priority = priority.toIntOrNull() ?: 100,
    )
}
