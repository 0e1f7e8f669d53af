package app

import com.torbevio.cbplayer.core.cache.Account

/** The login screen's state. */
data class LoginUiState(
    val serverUrl: String? = null,
    val username: String? = null,
    val password: String? = null,
    val accountName: String? = null,
    val isLoading: Boolean = false,
    val isConnecting: Boolean = false,
    val showAccountSwitcher: Boolean = false,
    val loginSuccess: Boolean = false,
    val errorMessage: String? = null,
    val savedAccounts: List<Account> = emptyList(),
) {
    companion object {
        /**
         * copy$default of the callers: a clear bit of mask takes the value given for that field.
         * The masks number the fields as the full login state did, 18 of them with two the callers
         * never pass, so value 6 is bit 7 and values 10 to 13 are bits 12 to 15. The positions no
         * caller clears (unusedN) have no field here.
         */
        @JvmStatic
        @JvmName("copy\$default")
        fun copyWith(
            state: LoginUiState, serverUrl: String?, username: String?, unused2: Boolean, unused3: Any?,
            unused4: Any?, unused5: Any?, errorMessage: String?, unused7: Any?, unused8: Any?, unused9: Any?,
            showAccountSwitcher: Boolean, isConnecting: Boolean, password: String?, accountName: String?,
            unused14: Boolean, unused15: Boolean, mask: Int,
        ): LoginUiState {
            fun keep(bit: Int) = (mask ushr bit) and 1 != 0
            return state.copy(
                serverUrl = if (keep(0)) state.serverUrl else serverUrl,
                username = if (keep(1)) state.username else username,
                errorMessage = if (keep(7)) state.errorMessage else errorMessage,
                showAccountSwitcher = if (keep(12)) state.showAccountSwitcher else showAccountSwitcher,
                isConnecting = if (keep(13)) state.isConnecting else isConnecting,
                password = if (keep(14)) state.password else password,
                accountName = if (keep(15)) state.accountName else accountName,
            )
        }
    }
}

typealias LoginState = LoginUiState
