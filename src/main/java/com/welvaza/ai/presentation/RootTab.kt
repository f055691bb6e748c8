/*
 * Defines a closed set of four root navigation tabs. Each tab is a singleton that pairs a route
 * string with an outlined Material icon.
 */
package com.welvaza.ai.presentation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Diamond
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because RootTab is sealed, a when over it can be exhaustive without an else branch.
 */
sealed class RootTab(val route: String, val icon: ImageVector) {
    data object Home : RootTab("home", Icons.Outlined.Home)
    data object History : RootTab("history", Icons.Outlined.Schedule)
    data object Premium : RootTab("premium", Icons.Outlined.Diamond)
    data object Profile : RootTab("profile", Icons.Outlined.Person)
}
