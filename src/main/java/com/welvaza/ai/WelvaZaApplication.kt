package com.welvaza.ai

import android.app.Application
import com.welvaza.ai.core.AppContainer

class WelvaZaApplication : Application() {
    /** Built on first use, so the API setting is read when the first screen needs it. */
    val container: AppContainer by lazy { AppContainer(this) }
}
