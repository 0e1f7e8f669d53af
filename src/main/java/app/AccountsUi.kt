package app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.annotations.SerializedName
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.cache.AccountsState

/** Background of the account dialogs. */
val DialogSurfaceColor = Color(0xFF1C1F26)

/** Highlight of focused and active items. */
val AccentColor = Color(0xFF2E8BFF)

/**
 * One saved account (an Account) in the switch dialog: selecting the row switches to it, the
 * trash button removes it. The account of currentUser is marked in the accent colour.
 */
@Composable
fun SavedAccountItemTV(
    savedAccount: Any,
    currentUser: String,
    onSwitch: (Any) -> Unit,
    onRemove: (Any) -> Unit,
) {
    val account = savedAccount as Account
    val isCurrent = account.username == currentUser
    val rowFocused = remember { mutableStateOf(false) }
    val removeFocused = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (rowFocused.value) AccentColor.copy(alpha = 0.35f) else Color(0xFF2A2E37), RoundedCornerShape(10.dp))
            .border(2.dp, if (isCurrent) AccentColor else Color.Transparent, RoundedCornerShape(10.dp))
            .onFocusChanged { rowFocused.value = it.isFocused }
            .clickable { onSwitch(savedAccount) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = account.username, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(text = account.serverName.ifBlank { account.serverUrl }, color = Color.Gray, fontSize = 13.sp)
        }
        IconButton(
            onClick = { onRemove(savedAccount) },
            modifier = Modifier
                .onFocusChanged { removeFocused.value = it.isFocused }
                .background(if (removeFocused.value) Color(0xFFD32F2F) else Color.Transparent, RoundedCornerShape(50)),
        ) {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null,
                tint = if (removeFocused.value) Color.White else Color.Gray,
            )
        }
    }
}

/** The saved account to switch to (ViewModelSuspendLambda stage 10); Java reads the fields. */
class AccountCredentials(
    @JvmField val serverUrl: String,
    @JvmField val username: String,
    @JvmField val password: String,
    @JvmField val accountName: String?,
)

/** Edit of the accounts store; kind 0 (the one used) removes the account accountId and its active mark. */
class AccountUpdateBlock(
    private val kind: Int,
    private val accountId: String,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (AccountsState) -> AccountsState {
    override suspend fun invoke(state: AccountsState): AccountsState {
        val index = state.accountsList.indexOfFirst { it.id == accountId }
        if (index < 0) return state
        val builder = state.toBuilder().removeAccounts(index)
        if (state.activeAccountId == accountId) builder.clearActiveAccountId()
        return builder.build()
    }
}

/** Body of the device registration with the panel (SuspendTask kind 23). */
data class ProvisionRequest(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("server_url") val serverUrl: String,
    @SerializedName("server_name") val serverName: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("device_model") val deviceModel: String,
)

/** Body of a provisioning delete: this device's record of one account (stage 25). */
data class ProvisionDeleteRequest(
    @SerializedName("device_id") val deviceId: String,
    val username: String,
    @SerializedName("server_url") val serverUrl: String,
)

data class ProvisionDeleteResponse(
    val success: Boolean = false,
    val error: String? = null,
)
