/*
 * Converts server responses into the app's domain types: an extension that turns HTTP error bodies
 * into ApiUserException, one-way mappers from user, job, provider, model, plan and settings DTOs
 * to domain objects, and an inverse that rebuilds model capabilities from a string-keyed map. The
 * capability keys written by toAdminModel are the same keys read back by toCapabilitiesDto, so
 * renaming one side breaks the round trip. The mappers hold no state and need no call order.
 */
package com.welvaza.ai.data.repository

import com.welvaza.ai.data.remote.AdminPlanSettingsDto
import com.welvaza.ai.data.remote.AdminSettingsDto
import com.welvaza.ai.data.remote.JobDto
import com.welvaza.ai.data.remote.ModelCapabilitiesDto
import com.welvaza.ai.data.remote.ModelDto
import com.welvaza.ai.data.remote.ProviderDto
import com.welvaza.ai.data.remote.UserDto
import com.welvaza.ai.domain.model.AdminModel
import com.welvaza.ai.domain.model.AdminPlanSettings
import com.welvaza.ai.domain.model.AdminProvider
import com.welvaza.ai.domain.model.AdminSettingsBundle
import com.welvaza.ai.domain.model.BillingConfig
import com.welvaza.ai.domain.model.FileJob
import com.welvaza.ai.domain.model.SecurityConfig
import com.welvaza.ai.domain.model.SessionUser
import com.welvaza.ai.domain.model.StorageConfig
import com.welvaza.ai.domain.model.UiConfig

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Turns an HTTP error whose body carries a JSON "detail" (object or string) or "message"
 * into an [ApiUserException]; any other throwable, or an unparsable body, is returned unchanged.
 */
internal fun Throwable.toApiUserException(): Throwable {
    // Only Retrofit HTTP failures are inspected; network or parsing errors pass through untouched.
    val http = this as? HttpException ?: return this
    // A failure while reading the error body becomes an empty string rather than a new exception.
    val raw = runCatching { http.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
    // With no body there is nothing to parse, so the original HttpException is kept.
    if (raw.isBlank()) return this
    val fallbackMessage = http.message ?: "Request failed"
    // A body that is not a JSON object, such as an HTML error page, makes JSONObject throw, and
    // getOrElse then returns the original throwable.
    return runCatching {
        val root = JSONObject(raw)
        // opt gives null for a missing key, which falls to the else branch, as does an array or
        // number detail. Example: {"detail":{"code":"limit"}} yields code "limit" with the
        // fallback message, because optString returns "" for the missing message. {"detail":"Quota
        // exceeded"} yields just that message with no code.
        val detail = root.opt("detail")
        when (detail) {
            is JSONObject -> ApiUserException(
                code = detail.optString("code").ifBlank { null },
                message = detail.optString("message").ifBlank { fallbackMessage },
                premiumAvailable = detail.optBoolean("premium_available", false),
            )
            is String -> ApiUserException(message = detail)
            else -> ApiUserException(message = root.optString("message").ifBlank { fallbackMessage })
        }
    }.getOrElse { this }
}

internal fun UserDto.toDomain(): SessionUser = SessionUser(
    id = id,
    email = email,
    role = role,
    plan = plan,
    isBlocked = is_blocked,
    subscriptionStatus = subscription_status,
    subscriptionProvider = subscription_provider,
    subscriptionId = subscription_id,
    dailyFileLimitOverride = daily_file_limit_override,
    dailyTokenLimitOverride = daily_token_limit_override,
    maxFileSizeOverride = max_file_size_override,
)

/**
 * Null warning and action lists become empty lists, so callers never see null there.
 */
internal fun JobDto.toDomain(): FileJob = FileJob(
    id = id,
    fileName = original_filename,
    fileType = file_type,
    commandText = command_text,
    status = status,
    progress = progress,
    stage = stage,
    warnings = warnings_json ?: emptyList(),
    appliedActions = applied_actions_json ?: emptyList(),
    expiresAt = expires_at,
    createdAt = created_at,
    selectedModelId = selected_model_id,
)

/**
 * Arguments are positional, so their order must match the AdminProvider constructor.
 */
internal fun ProviderDto.toAdminProvider() = AdminProvider(id, name, display_name, base_url, is_enabled, has_api_key)

/**
 * Capabilities are flattened into a map keyed by the server field names; a null pdf_edit is stored
 * as false, while the other values are copied as they are.
 */
internal fun ModelDto.toAdminModel() = AdminModel(
    id = id,
    providerId = provider_id,
    providerName = provider_name,
    providerDisplayName = provider_display_name,
    modelName = model_name,
    displayName = display_name,
    isEnabled = is_enabled,
    capabilities = mapOf(
        "text" to capabilities.text,
        "vision" to capabilities.vision,
        "docx_edit" to capabilities.docx_edit,
        "xlsx_edit" to capabilities.xlsx_edit,
        "pdf_read" to capabilities.pdf_read,
        "pdf_edit" to (capabilities.pdf_edit ?: false),
        "image_edit" to capabilities.image_edit,
        "max_input_tokens" to capabilities.max_input_tokens,
        "max_output_tokens" to capabilities.max_output_tokens,
    ),
    allowedPlans = allowed_plans,
    costMultiplier = cost_multiplier,
    priority = priority,
)

internal fun AdminPlanSettingsDto.toAdminPlanSettings() = AdminPlanSettings(
    id = id,
    planName = plan_name,
    dailyFileLimit = daily_file_limit,
    dailyTokenLimit = daily_token_limit,
    monthlyFileLimit = monthly_file_limit,
    maxFileSizeMb = max_file_size_mb,
    maxPagesPdf = max_pages_pdf,
    allowDocx = allow_docx,
    allowXlsx = allow_xlsx,
    allowPdf = allow_pdf,
    allowImages = allow_images,
    allowBatch = allow_batch,
    allowHistory = allow_history,
    resultTtlHours = result_ttl_hours,
    enabledModelIds = enabled_model_ids,
    historyLimit = history_limit,
)

/**
 * Each nested DTO config group maps to its own domain object inside the bundle, field for field.
 */
internal fun AdminSettingsDto.toDomain(): AdminSettingsBundle = AdminSettingsBundle(
    billing = BillingConfig(
        monthlyPriceDisplay = billing_config.monthly_price_display,
        yearlyPriceDisplay = billing_config.yearly_price_display,
        monthlyCheckoutUrl = billing_config.monthly_checkout_url,
        yearlyCheckoutUrl = billing_config.yearly_checkout_url,
        lemonStoreId = billing_config.lemon_squeezy_store_id,
        lemonProductId = billing_config.lemon_squeezy_product_id,
        lemonVariantMonthlyId = billing_config.lemon_squeezy_variant_monthly_id,
        lemonVariantYearlyId = billing_config.lemon_squeezy_variant_yearly_id,
        lemonSigningSecret = billing_config.lemon_squeezy_signing_secret,
        enableCheckoutIframeOverlay = billing_config.enable_checkout_iframe_overlay,
        enableExternalCheckoutForAndroid = billing_config.enable_external_checkout_for_android,
        googlePlayBillingEnabled = billing_config.google_play_billing_enabled,
    ),
    storage = StorageConfig(
        resultTtlHoursDefault = storage_config.result_ttl_hours_default,
        publicDownloadLinksEnabled = storage_config.public_download_links_enabled,
        maxUploadSizeMbGlobal = storage_config.max_upload_size_mb_global,
    ),
    security = SecurityConfig(
        allowedMimeTypes = security_config.allowed_mime_types,
        maintenanceMode = security_config.maintenance_mode,
        guestModeEnabled = security_config.guest_mode_enabled,
    ),
    ui = UiConfig(
        termsUrl = ui_config.terms_url,
        privacyUrl = ui_config.privacy_url,
    ),
)

/**
 * Inverse of the toAdminModel capability map: a missing key or a non-Boolean value becomes false,
 * and a missing token count becomes 0. Any Number is accepted for token counts and truncated by
 * toInt, so 4096.0 becomes 4096. pdf_edit is passed through as stored, without a cast or default.
 */
internal fun Map<String, Any?>.toCapabilitiesDto() = ModelCapabilitiesDto(
    text = this["text"] as? Boolean ?: false,
    vision = this["vision"] as? Boolean ?: false,
    docx_edit = this["docx_edit"] as? Boolean ?: false,
    xlsx_edit = this["xlsx_edit"] as? Boolean ?: false,
    pdf_read = this["pdf_read"] as? Boolean ?: false,
    pdf_edit = this["pdf_edit"],
    image_edit = this["image_edit"] as? Boolean ?: false,
    max_input_tokens = (this["max_input_tokens"] as? Number)?.toInt() ?: 0,
    max_output_tokens = (this["max_output_tokens"] as? Number)?.toInt() ?: 0,
)
