/*
 * Retrofit turns each suspend function here into an HTTP call, pairing one verb and relative path
 * with a DTO decoded from the JSON reply. The paths resolve against the base URL of whatever
 * Retrofit instance builds this interface. The calls cover sign-in and the current user, job
 * submission and tracking, admin management of users, jobs, models, providers and settings, and
 * billing. Some calls return a plain string map instead of a DTO.
 */
package com.welvaza.ai.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface WelvaZaApi : AuthApi {
    @POST("auth/register")
    suspend fun register(@Body request: AuthRequestDto): AuthResponseDto

    @POST("auth/login")
    suspend fun login(@Body request: AuthRequestDto): AuthResponseDto

    /**
     * Logout posts a RefreshRequestDto and reads the reply as a plain string map rather than a
     * DTO.
     */
    @POST("auth/logout")
    suspend fun logout(@Body request: RefreshRequestDto): Map<String, String>

    @GET("me")
    suspend fun me(): UserDto

    @GET("me/limits")
    suspend fun myLimits(): LimitsDto

    @GET("models")
    suspend fun models(): List<ModelDto>

    @Multipart
    @POST("jobs")
    suspend fun createJob(
        @Part file: MultipartBody.Part? = null,
        @Part("command_text") commandText: RequestBody,
        @Part("model_id") modelId: RequestBody,
        @Part("quick_action") quickAction: RequestBody? = null,
        @Part("create_mode") createMode: RequestBody? = null,
        @Part("target_file_type") targetFileType: RequestBody? = null,
        @Part("target_file_name") targetFileName: RequestBody? = null
    ): JobCreateResponseDto

    @GET("jobs/{id}")
    suspend fun job(@Path("id") id: String): JobDto

    @GET("jobs")
    suspend fun jobs(): List<JobDto>

    @POST("jobs/{id}/cancel")
    suspend fun cancelJob(@Path("id") id: String): JobDto

    @GET("jobs/{id}/download")
    suspend fun jobDownloadInfo(@Path("id") id: String): JobDownloadInfoDto

    @GET("admin/dashboard")
    suspend fun adminDashboard(): DashboardDto

    @GET("admin/users")
    suspend fun adminUsers(): List<UserDto>

    @PATCH("admin/users/{id}")
    suspend fun updateAdminUser(
        @Path("id") id: String,
        @Body request: AdminUserUpdateDto
    ): UserDto

    @GET("admin/jobs")
    suspend fun adminJobs(): List<JobDto>

    /**
     * Retry and delete return only a string map, so the updated job has to be fetched again
     * through adminJobs or job.
     */
    @POST("admin/jobs/{id}/retry")
    suspend fun retryAdminJob(@Path("id") id: String): Map<String, String>

    @DELETE("admin/jobs/{id}")
    suspend fun deleteAdminJob(@Path("id") id: String): Map<String, String>

    @GET("admin/models")
    suspend fun adminModels(): List<ModelDto>

    @POST("admin/models")
    suspend fun createAdminModel(@Body request: AdminModelUpsertDto): ModelDto

    /**
     * Models and providers are addressed by Int ids, while users and jobs use String ids.
     */
    @PATCH("admin/models/{id}")
    suspend fun updateAdminModel(
        @Path("id") id: Int,
        @Body request: AdminModelUpsertDto
    ): ModelDto

    @GET("admin/providers")
    suspend fun adminProviders(): List<ProviderDto>

    @POST("admin/providers")
    suspend fun createAdminProvider(@Body request: AdminProviderUpdateDto): ProviderDto

    @PATCH("admin/providers/{id}")
    suspend fun updateAdminProvider(
        @Path("id") id: Int,
        @Body request: AdminProviderUpdateDto
    ): ProviderDto

    @GET("admin/plan-settings")
    suspend fun adminPlanSettings(): List<AdminPlanSettingsDto>

    /**
     * Plan settings are keyed by the plan name in the path, not by a numeric id.
     */
    @PATCH("admin/plan-settings/{plan}")
    suspend fun updateAdminPlan(
        @Path("plan") plan: String,
        @Body request: AdminPlanUpdateDto
    ): AdminPlanSettingsDto

    @GET("admin/settings")
    suspend fun adminSettings(): AdminSettingsResponseDto

    @PATCH("admin/settings")
    suspend fun updateAdminSettings(@Body request: AdminSettingsUpdateDto): AdminSettingsResponseDto

    @GET("billing/plans")
    suspend fun billingPlans(): List<BillingPlanDto>

    /**
     * Checkout returns the URL to open, and the interval in the body selects the billing period.
     */
    @POST("billing/create-checkout")
    suspend fun createCheckout(@Body request: CheckoutRequestDto): CheckoutResponseDto
}
