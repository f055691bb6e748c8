/*
 * Declares one Retrofit POST to auth/refresh; the returned Call runs only when the caller executes
 * or enqueues it.
 */
package com.welvaza.ai.data.remote

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {
    @POST("auth/refresh")
    fun refreshSync(@Body request: RefreshRequestDto): Call<AuthResponseDto>
}
