package com.welvaza.ai.domain.billing

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens the checkout URL in a Custom Tab.
 */
class ExternalBillingGateway : BillingGateway {
    override fun launchCheckout(context: Context, url: String) {
        val tabsIntent = CustomTabsIntent.Builder().build()
        // Uri.parse does not validate its input, so a malformed url reaches the Custom Tab
        // unchanged.
        tabsIntent.launchUrl(context, Uri.parse(url))
    }
}
