/*
 * Wraps the admin endpoints of WelvaZaApi: reads convert network DTOs into domain models, and
 * writes turn domain models back into request DTOs. Each read fetches a list or single object and
 * maps it through a conversion extension. Each save builds its request DTO field by field, sends
 * it, and returns the server's response converted back to the domain type. Provider and model
 * saves pick create or update from the object's id. The repository keeps no state beyond the api
 * reference, so its methods can be called in any order.
 */
package com.welvaza.ai.data.repository

import com.welvaza.ai.data.remote.AdminModelUpsertDto
import com.welvaza.ai.data.remote.AdminPlanUpdateDto
import com.welvaza.ai.data.remote.AdminProviderUpdateDto
import com.welvaza.ai.data.remote.AdminSettingsDto
import com.welvaza.ai.data.remote.AdminSettingsUpdateDto
import com.welvaza.ai.data.remote.AdminUserUpdateDto
import com.welvaza.ai.data.remote.BillingConfigDto
import com.welvaza.ai.data.remote.WelvaZaApi
import com.welvaza.ai.data.remote.SecurityConfigDto
import com.welvaza.ai.data.remote.StorageConfigDto
import com.welvaza.ai.data.remote.UiConfigDto
import com.welvaza.ai.domain.model.AdminDashboard
import com.welvaza.ai.domain.model.AdminModel
import com.welvaza.ai.domain.model.AdminPlanSettings
import com.welvaza.ai.domain.model.AdminProvider
import com.welvaza.ai.domain.model.AdminSettingsBundle
import com.welvaza.ai.domain.model.SessionUser

/**
 * Every method suspends, and none catches or retries, so any exception thrown by an api call
 * reaches the caller unchanged.
 */
class AdminRepository(private val api: WelvaZaApi) {
    /**
     * The dashboard is built from six response fields by position, so their order must match the
     * AdminDashboard constructor's parameters exactly.
     */
    suspend fun dashboard() = api.adminDashboard().let { AdminDashboard(it.total_users, it.active_premium_users, it.jobs_today, it.failed_jobs, it.tokens_today, it.storage_used_bytes) }
    suspend fun users() = api.adminUsers().map { it.toDomain() }
    suspend fun jobs() = api.adminJobs().map { it.toDomain() }
    suspend fun providers() = api.adminProviders().map { it.toAdminProvider() }
    suspend fun models() = api.adminModels().map { it.toAdminModel() }
    suspend fun planSettings() = api.adminPlanSettings().map { it.toAdminPlanSettings() }
    /**
     * The response wraps the settings in a settings field, and only that inner object is converted
     * to the domain bundle.
     */
    suspend fun settings() = api.adminSettings().settings.toDomain()

    /**
     * Only is_blocked is given, so every other field of the update DTO keeps its declared default.
     */
    suspend fun setUserBlocked(userId: String, blocked: Boolean) =
        api.updateAdminUser(userId, AdminUserUpdateDto(is_blocked = blocked)).toDomain()

    /**
     * The subscription fields follow the plan string with an exact, case-sensitive match. For
     * "premium" the status is "active", the provider is "manual" and the id is the fixed literal
     * shown. For any other value, even "Premium", the status is "none" and the provider and id are
     * null.
     */
    suspend fun setUserPlan(userId: String, plan: String) =
        api.updateAdminUser(
            userId,
            AdminUserUpdateDto(
                plan = plan,
                subscription_status = if (plan == "premium") "active" else "none",
                subscription_provider = if (plan == "premium") "manual" else null,
                subscription_id = if (plan == "premium") "android-admin-manual" else null,
            ),
        ).toDomain()

    /**
     * This delegates to saveProvider without an apiKey, so the request goes out with api_key null.
     * The id on the copied provider still decides create or update.
     */
    suspend fun setProviderEnabled(provider: AdminProvider, enabled: Boolean) =
        saveProvider(provider.copy(isEnabled = enabled))

    /**
     * Every editable SessionUser field is copied into the request. Null overrides or subscription
     * fields are therefore sent as null rather than left out.
     */
    suspend fun saveUser(user: SessionUser) =
        api.updateAdminUser(
            user.id,
            AdminUserUpdateDto(
                role = user.role,
                plan = user.plan,
                is_blocked = user.isBlocked,
                daily_file_limit_override = user.dailyFileLimitOverride,
                daily_token_limit_override = user.dailyTokenLimitOverride,
                max_file_size_override = user.maxFileSizeOverride,
                subscription_status = user.subscriptionStatus,
                subscription_provider = user.subscriptionProvider,
                subscription_id = user.subscriptionId,
            ),
        ).toDomain()

    /**
     * apiKey defaults to null. Blank input is also turned into null, so passing "   " sends
     * api_key null, the same as passing nothing.
     */
    suspend fun saveProvider(provider: AdminProvider, apiKey: String? = null): AdminProvider {
        val request = AdminProviderUpdateDto(
            name = provider.name,
            display_name = provider.displayName,
            base_url = provider.baseUrl,
            api_key = apiKey?.takeIf { it.isNotBlank() },
            is_enabled = provider.isEnabled,
        )
        // An id above zero updates that provider. An id of zero or less creates one, so a new
        // provider needs an id of 0 or lower.
        return if (provider.id > 0) {
            api.updateAdminProvider(provider.id, request).toAdminProvider()
        } else {
            api.createAdminProvider(request).toAdminProvider()
        }
    }

    suspend fun saveModel(model: AdminModel): AdminModel {
        val request = AdminModelUpsertDto(
            provider_id = model.providerId,
            model_name = model.modelName,
            display_name = model.displayName,
            is_enabled = model.isEnabled,
            capabilities = model.capabilities.toCapabilitiesDto(),
            allowed_plans = model.allowedPlans,
            cost_multiplier = model.costMultiplier,
            priority = model.priority,
        )
        // model.id can be null. A null, zero or negative id creates a new model, while an id of 7,
        // say, updates model 7.
        return if (model.id != null && model.id > 0) {
            api.updateAdminModel(model.id, request).toAdminModel()
        } else {
            api.createAdminModel(request).toAdminModel()
        }
    }

    /**
     * The plan is addressed by planName rather than a numeric id. Every limit, flag and enabled
     * model id in the object goes into the request, and the response is converted back to
     * AdminPlanSettings.
     */
    suspend fun savePlan(plan: AdminPlanSettings) =
        api.updateAdminPlan(
            plan = plan.planName,
            request =
                AdminPlanUpdateDto(
                    daily_file_limit = plan.dailyFileLimit,
                    daily_token_limit = plan.dailyTokenLimit,
                    monthly_file_limit = plan.monthlyFileLimit,
                    max_file_size_mb = plan.maxFileSizeMb,
                    max_pages_pdf = plan.maxPagesPdf,
                    allow_docx = plan.allowDocx,
                    allow_xlsx = plan.allowXlsx,
                    allow_pdf = plan.allowPdf,
                    allow_images = plan.allowImages,
                    allow_batch = plan.allowBatch,
                    allow_history = plan.allowHistory,
                    result_ttl_hours = plan.resultTtlHours,
                    enabled_model_ids = plan.enabledModelIds,
                    history_limit = plan.historyLimit,
                ),
        ).toAdminPlanSettings()

    /**
     * Four request sections are rebuilt from the bundle: billing, storage, security and ui.
     * Several billing properties map to DTO fields with different names. The settings field of the
     * response is then converted back to a domain bundle.
     */
    suspend fun saveSettings(settings: AdminSettingsBundle) =
        api.updateAdminSettings(
            AdminSettingsUpdateDto(
                settings =
                    AdminSettingsDto(
                        billing_config =
                            BillingConfigDto(
                                monthly_price_display = settings.billing.monthlyPriceDisplay,
                                yearly_price_display = settings.billing.yearlyPriceDisplay,
                                monthly_checkout_url = settings.billing.monthlyCheckoutUrl,
                                yearly_checkout_url = settings.billing.yearlyCheckoutUrl,
                                lemon_squeezy_store_id = settings.billing.lemonStoreId,
                                lemon_squeezy_product_id = settings.billing.lemonProductId,
                                lemon_squeezy_variant_monthly_id = settings.billing.lemonVariantMonthlyId,
                                lemon_squeezy_variant_yearly_id = settings.billing.lemonVariantYearlyId,
                                lemon_squeezy_signing_secret = settings.billing.lemonSigningSecret,
                                enable_checkout_iframe_overlay = settings.billing.enableCheckoutIframeOverlay,
                                enable_external_checkout_for_android = settings.billing.enableExternalCheckoutForAndroid,
                                google_play_billing_enabled = settings.billing.googlePlayBillingEnabled,
                            ),
                        storage_config =
                            StorageConfigDto(
                                result_ttl_hours_default = settings.storage.resultTtlHoursDefault,
                                public_download_links_enabled = settings.storage.publicDownloadLinksEnabled,
                                max_upload_size_mb_global = settings.storage.maxUploadSizeMbGlobal,
                            ),
                        security_config =
                            SecurityConfigDto(
                                allowed_mime_types = settings.security.allowedMimeTypes,
                                maintenance_mode = settings.security.maintenanceMode,
                                guest_mode_enabled = settings.security.guestModeEnabled,
                            ),
                        ui_config = UiConfigDto(
                            terms_url = settings.ui.termsUrl,
                            privacy_url = settings.ui.privacyUrl,
                        ),
                    ),
            ),
        ).settings.toDomain()

    /**
     * This returns Unit, so whatever retryAdminJob yields is discarded. Callers must call jobs()
     * again to see the job's new state.
     */
    suspend fun retryJob(jobId: String) {
        api.retryAdminJob(jobId)
    }

    /**
     * This also returns Unit and discards the response, so the job list stays stale until jobs()
     * is called again.
     */
    suspend fun deleteJob(jobId: String) {
        api.deleteAdminJob(jobId)
    }
}
