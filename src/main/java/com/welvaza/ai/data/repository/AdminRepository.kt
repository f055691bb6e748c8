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

class AdminRepository(private val api: WelvaZaApi) {
    /**
     * The arguments are positional and must stay in the order the AdminDashboard constructor
     * declares.
     */
    suspend fun dashboard() = api.adminDashboard().let { AdminDashboard(it.total_users, it.active_premium_users, it.jobs_today, it.failed_jobs, it.tokens_today, it.storage_used_bytes) }
    suspend fun users() = api.adminUsers().map { it.toDomain() }
    suspend fun jobs() = api.adminJobs().map { it.toDomain() }
    suspend fun providers() = api.adminProviders().map { it.toAdminProvider() }
    suspend fun models() = api.adminModels().map { it.toAdminModel() }
    suspend fun planSettings() = api.adminPlanSettings().map { it.toAdminPlanSettings() }
    /**
     * The response wraps the bundle in a settings field, which is unwrapped here.
     */
    suspend fun settings() = api.adminSettings().settings.toDomain()

    suspend fun setUserBlocked(userId: String, blocked: Boolean) =
        api.updateAdminUser(userId, AdminUserUpdateDto(isBlocked = blocked)).toDomain()

    /**
     * Only the exact string "premium" counts as paid. It sets status "active", provider "manual"
     * and a fixed subscription id. Any other plan, including a different case of "premium", sends
     * status "none" with a null provider and id.
     */
    suspend fun setUserPlan(userId: String, plan: String) =
        api.updateAdminUser(
            userId,
            AdminUserUpdateDto(
                plan = plan,
                subscriptionStatus = if (plan == "premium") "active" else "none",
                subscriptionProvider = if (plan == "premium") "manual" else null,
                subscriptionId = if (plan == "premium") "android-admin-manual" else null,
            ),
        ).toDomain()

    /**
     * No key is passed here, so apiKey goes out as null. A provider whose id is zero or below
     * would be created rather than toggled.
     */
    suspend fun setProviderEnabled(provider: AdminProvider, enabled: Boolean) =
        saveProvider(provider.copy(isEnabled = enabled))

    /**
     * Every listed field is copied from the user, so the whole editable state is sent, not just
     * changed fields. The user is addressed by user.id.
     */
    suspend fun saveUser(user: SessionUser) =
        api.updateAdminUser(
            user.id,
            AdminUserUpdateDto(
                role = user.role,
                plan = user.plan,
                isBlocked = user.isBlocked,
                dailyFileLimitOverride = user.dailyFileLimitOverride,
                dailyTokenLimitOverride = user.dailyTokenLimitOverride,
                maxFileSizeOverride = user.maxFileSizeOverride,
                subscriptionStatus = user.subscriptionStatus,
                subscriptionProvider = user.subscriptionProvider,
                subscriptionId = user.subscriptionId,
            ),
        ).toDomain()

    /**
     * A null or blank apiKey is sent as null, so saving with an empty key field never transmits an
     * empty string.
     */
    suspend fun saveProvider(provider: AdminProvider, apiKey: String? = null): AdminProvider {
        val request = AdminProviderUpdateDto(
            name = provider.name,
            displayName = provider.displayName,
            baseUrl = provider.baseUrl,
            apiKey = apiKey?.takeIf { it.isNotBlank() },
            isEnabled = provider.isEnabled,
        )
        // An id of zero or below means the provider is not stored yet, so it is created. The
        // result is mapped from the server response, so callers should use the returned id from
        // then on.
        return if (provider.id > 0) {
            api.updateAdminProvider(provider.id, request).toAdminProvider()
        } else {
            api.createAdminProvider(request).toAdminProvider()
        }
    }

    suspend fun saveModel(model: AdminModel): AdminModel {
        val request = AdminModelUpsertDto(
            providerId = model.providerId,
            modelName = model.modelName,
            displayName = model.displayName,
            isEnabled = model.isEnabled,
            capabilities = model.capabilities.toCapabilitiesDto(),
            allowedPlans = model.allowedPlans,
            costMultiplier = model.costMultiplier,
            priority = model.priority,
        )
        // A null, zero or negative id creates a new model. Only a positive id updates an existing
        // one.
        return if (model.id != null && model.id > 0) {
            api.updateAdminModel(model.id, request).toAdminModel()
        } else {
            api.createAdminModel(request).toAdminModel()
        }
    }

    /**
     * The plan is addressed by planName, and the server's copy is returned.
     */
    suspend fun savePlan(plan: AdminPlanSettings) =
        api.updateAdminPlan(
            planName = plan.planName,
            request =
                AdminPlanUpdateDto(
                    dailyFileLimit = plan.dailyFileLimit,
                    dailyTokenLimit = plan.dailyTokenLimit,
                    monthlyFileLimit = plan.monthlyFileLimit,
                    maxFileSizeMb = plan.maxFileSizeMb,
                    maxPagesPdf = plan.maxPagesPdf,
                    allowDocx = plan.allowDocx,
                    allowXlsx = plan.allowXlsx,
                    allowPdf = plan.allowPdf,
                    allowImages = plan.allowImages,
                    allowBatch = plan.allowBatch,
                    allowHistory = plan.allowHistory,
                    resultTtlHours = plan.resultTtlHours,
                    enabledModelIds = plan.enabledModelIds,
                    historyLimit = plan.historyLimit,
                ),
        ).toAdminPlanSettings()

    /**
     * The whole settings bundle is rebuilt in one request across billing, storage, security and
     * ui. The return value is the server's copy of the settings, not the argument.
     */
    suspend fun saveSettings(settings: AdminSettingsBundle) =
        api.updateAdminSettings(
            AdminSettingsUpdateDto(
                settings =
                    AdminSettingsDto(
                        billing =
                            BillingConfigDto(
                                monthlyPriceDisplay = settings.billing.monthlyPriceDisplay,
                                yearlyPriceDisplay = settings.billing.yearlyPriceDisplay,
                                monthlyCheckoutUrl = settings.billing.monthlyCheckoutUrl,
                                yearlyCheckoutUrl = settings.billing.yearlyCheckoutUrl,
                                lemonStoreId = settings.billing.lemonStoreId,
                                lemonProductId = settings.billing.lemonProductId,
                                lemonVariantMonthlyId = settings.billing.lemonVariantMonthlyId,
                                lemonVariantYearlyId = settings.billing.lemonVariantYearlyId,
                                lemonSigningSecret = settings.billing.lemonSigningSecret,
                                enableCheckoutIframeOverlay = settings.billing.enableCheckoutIframeOverlay,
                                enableExternalCheckoutForAndroid = settings.billing.enableExternalCheckoutForAndroid,
                                googlePlayBillingEnabled = settings.billing.googlePlayBillingEnabled,
                            ),
                        storage =
                            StorageConfigDto(
                                resultTtlHoursDefault = settings.storage.resultTtlHoursDefault,
                                publicDownloadLinksEnabled = settings.storage.publicDownloadLinksEnabled,
                                maxUploadSizeMbGlobal = settings.storage.maxUploadSizeMbGlobal,
                            ),
                        security =
                            SecurityConfigDto(
                                allowedMimeTypes = settings.security.allowedMimeTypes,
                                maintenanceMode = settings.security.maintenanceMode,
                                guestModeEnabled = settings.security.guestModeEnabled,
                            ),
                        ui = UiConfigDto(
                            termsUrl = settings.ui.termsUrl,
                            privacyUrl = settings.ui.privacyUrl,
                        ),
                    ),
            ),
        ).settings.toDomain()

    /**
     * Any response body is discarded, and callers get only completion or an exception.
     */
    suspend fun retryJob(jobId: String) {
        api.retryAdminJob(jobId)
    }

    suspend fun deleteJob(jobId: String) {
        api.deleteAdminJob(jobId)
    }
}
