/*
 * Keeps the session's access and refresh tokens plus two interface flags in a Preferences
 * DataStore and publishes them as a Flow of SessionState. Callers either collect session or use
 * the blocking snapshot methods, which take its first value. Writers are suspend functions, each
 * running a single atomic edit.
 */
package com.welvaza.ai.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * Declared at top level so every SessionStore shares one DataStore instance for this file name.
 */
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "welvaza_session")

class SessionStore(private val context: Context) {

    val session: Flow<SessionState> = context.sessionDataStore.data
        .catch { exception ->
            // A read failure falls back to an empty store; anything else propagates.
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { it.toSessionState() }

    @Throws(InterruptedException::class)
    fun accessTokenSnapshot(): String? = runBlocking {
        session.first().accessToken
    }

    fun refreshTokenSnapshot(): String? = runBlocking {
        session.first().refreshToken
    }

    suspend fun saveTokens(
        accessToken: String,
        refreshToken: String,
    ) {
        // Both tokens are written in one edit, so collectors never see a new access token paired
        // with an old refresh token.
        context.sessionDataStore.edit { preferences ->
            preferences[Keys.accessToken] = accessToken
            preferences[Keys.refreshToken] = refreshToken
        }
    }

    suspend fun clearSession() {
        // Only the tokens are removed; the onboarding and dark mode flags survive.
        context.sessionDataStore.edit { preferences ->
            preferences.remove(Keys.accessToken)
            preferences.remove(Keys.refreshToken)
        }
    }

    suspend fun setOnboardingCompleted() {
        context.sessionDataStore.edit { preferences ->
            preferences[Keys.onboardingCompleted] = true
        }
    }

    suspend fun setDarkMode(enabled: Boolean) {
        context.sessionDataStore.edit { preferences ->
            preferences[Keys.darkMode] = enabled
        }
    }

    // Absent keys give defaults: no tokens, onboarding false, dark mode true.
    private fun Preferences.toSessionState(): SessionState =
        SessionState(
            accessToken = this[Keys.accessToken],
            refreshToken = this[Keys.refreshToken],
            onboardingCompleted = this[Keys.onboardingCompleted] ?: false,
            darkModeEnabled = this[Keys.darkMode] ?: true
        )

    // These strings are the stored key names; renaming one leaves earlier saved values unread.
    private object Keys {
        val accessToken = stringPreferencesKey("access_token")
        val refreshToken = stringPreferencesKey("refresh_token")
        val onboardingCompleted = booleanPreferencesKey("onboarding_completed")
        val darkMode = booleanPreferencesKey("dark_mode")
    }
}
