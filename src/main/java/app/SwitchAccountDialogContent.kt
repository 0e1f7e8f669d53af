/*
 * Renders the saved-accounts dialog body: a header with a title and, unless a connection is in
 * progress, a close button, then one of three bodies (a spinner with connecting text, an
 * empty-state message, or a scrolling list of accounts). The caller owns all state: isConnecting
 * picks the branch, and onDismiss, onSwitch and onRemove are forwarded without wrapping. Accounts
 * are typed Any and handed to SavedAccountItemTV as they are, so this function never inspects
 * them. Focus on the close button is the only state kept here.
 */
package app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cbplayer.mania.R

/**
 * Apart from the close-button focus flag, the output depends only on the arguments, so a new
 * isConnecting or accounts value simply swaps the branch on the next recomposition.
 */
@Composable
fun SwitchAccountDialogContent(
    isConnecting: Boolean,
    accounts: List<Any>,
    onDismiss: () -> Unit,
    currentUser: String,
    onSwitch: (Any) -> Unit,
    onRemove: (Any) -> Unit
) {
    // Takes 95% of the offered width and 80% of the offered height; for example, a 1000dp-wide
    // window yields a 950dp-wide dialog.
    Surface(
        modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.8f),
        shape = RoundedCornerShape(16.dp),
        color = DialogSurfaceColor
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp)
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.login_my_accounts),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )

                // Botão fechar
                if (!isConnecting) {
                    // remember keeps the flag across recompositions, but because it sits inside
                    // the if, it is dropped while isConnecting is true and starts again as false
                    // when the button reappears.
                    val isCloseFocused = remember { mutableStateOf(false) }
                    // Since the button is only composed when not connecting, onDismiss cannot be
                    // triggered from this header during a connection.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .onFocusChanged { isCloseFocused.value = it.isFocused }
                            .background(
                                color = if (isCloseFocused.value) {
                                    // Focus is shown by painting a half-transparent primary circle
                                    // behind the button, which is visible when navigating with a
                                    // remote or D-pad, while the icon tint switches from gray to
                                    // white at the same moment.
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
                                } else {
                                    Color.Transparent
                                },
                                shape = CircleShape
                            )
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = null,
                            tint = if (isCloseFocused.value) Color.White else Color.Gray
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // The connecting state takes priority: while it is true, the accounts list is not
            // shown even if it is non-empty.
            if (isConnecting) {
                // Connecting state
                Box(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(48.dp),
                            color = AccentColor
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = stringResource(R.string.login_connecting),
                            color = Color.Gray
                        )
                    }
                }
            } else {
                // Accounts list
                if (accounts.isEmpty()) {
                    // Empty state
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(R.string.login_no_saved_accounts),
                            color = Color.Gray
                        )
                    }
                } else {
                    // weight(1f) makes the list take the height left under the header and spacer
                    // inside the 80% surface, and scroll when the accounts overflow; this modifier
                    // comes from the enclosing Column's scope.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // No key is supplied, so rows are tracked by position; removing an account
                        // shifts every later row up by one index.
                        items(accounts) { account ->
                            SavedAccountItemTV(
                                savedAccount = account,
                                currentUser = currentUser,
                                onSwitch = onSwitch,
                                onRemove = onRemove
                            )
                        }
                    }
                }
            }
        }
    }
}
