package com.torbevio.cbplayer.feature.splash

/** What the splash screen shows, or where it goes next. */
sealed class SplashUiState {
    data object Loading : SplashUiState()
    data object NavigateToLogin : SplashUiState()
    data object NavigateToDashboard : SplashUiState()
    data object NavigateToPostLoginLoading : SplashUiState()
    data object NavigateToUpdate : SplashUiState()

    /** The licence check blocked the app (SecurityBlockedCollector); reason is shown to the user. */
    data class PanelSecurityBlocked(val reason: String) : SplashUiState()
}
