package com.welvaza.ai.core

import android.content.Context
import androidx.room.Room
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.welvaza.ai.BuildConfig
import com.welvaza.ai.data.local.SessionStore
import com.welvaza.ai.data.local.WelvaZaDatabase
import com.welvaza.ai.data.remote.AuthApi
import com.welvaza.ai.data.remote.RefreshTokenAuthenticator
import com.welvaza.ai.data.remote.WelvaZaApi
import com.welvaza.ai.data.repository.AdminRepository
import com.welvaza.ai.data.repository.AuthRepository
import com.welvaza.ai.data.repository.BillingRepository
import com.welvaza.ai.data.repository.JobsRepository
import com.welvaza.ai.data.repository.ProfileRepository
import com.welvaza.ai.domain.billing.BillingGateway
import com.welvaza.ai.domain.billing.ExternalBillingGateway
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/** Java system property that points the app at another API, e.g. the stand-in on this machine. */
const val API_BASE_URL_PROPERTY = "welvaza.apiBaseUrl"

/** The API base URL, ending in '/': the system property when set, else the build's. */
fun apiBaseUrl(): String = System.getProperty(API_BASE_URL_PROPERTY) ?: BuildConfig.API_BASE_URL

/** Builds the app's single network stack, session store, database and repositories. */
class AppContainer(context: Context) {
    private val sessionStore = SessionStore(context)
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    // The refresh call goes through a client without the authenticator, so a rejected refresh
    // cannot trigger another refresh.
    private val authApi: AuthApi = retrofit(OkHttpClient()).create(AuthApi::class.java)

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = sessionStore.accessTokenSnapshot()
            val request = chain.request()
            chain.proceed(if (token.isNullOrBlank()) request else request.newBuilder().header("Authorization", "Bearer $token").build())
        }
        .authenticator(RefreshTokenAuthenticator(sessionStore, authApi))
        .build()

    private val api: WelvaZaApi = retrofit(client).create(WelvaZaApi::class.java)
    private val database = Room.databaseBuilder(context, WelvaZaDatabase::class.java, "welvaza.db").build()

    val authRepository = AuthRepository(api, authApi, sessionStore)
    val jobsRepository = JobsRepository(context, api, database.jobHistoryDao(), sessionStore)
    val profileRepository = ProfileRepository(api)
    val billingRepository = BillingRepository(api)
    val adminRepository = AdminRepository(api)

    // BuildConfig.BILLING_MODE is "external": checkout opens the site's page in a Custom Tab.
    val billingGateway: BillingGateway = ExternalBillingGateway()

    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(apiBaseUrl())
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
}
