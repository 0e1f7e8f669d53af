package app

/**
 * The settings screen's state; Java reads the fields. closeRequested closes the screen,
 * actionRequested starts the chosen option's action unless one is in progress, localeChanged
 * restarts the app in the new language.
 */
data class SettingsUiState(
    @JvmField val selectedOption: SettingsOptions? = null,
    @JvmField val closeRequested: Boolean = false,
    @JvmField val actionRequested: Boolean = false,
    @JvmField val actionInProgress: Boolean = false,
    @JvmField val localeChanged: Boolean = false,
)

/** This device as the panel's provisioning knows it: its MAC. */
data class DeviceInfo(val deviceId: String)
