package com.torbevio.cbplayer.feature.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ViewModelSuspendLambda
import app.runLambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The VOD / series player. Before playing it probes the stream and logs what the server answers. */
class PlayerViewModel : ViewModel() {
    /** Runs the probe (ViewModelSuspendLambda stage 17) on the io dispatcher. */
    fun probeStream(url: String) {
        viewModelScope.launch(Dispatchers.IO) { runLambda(ViewModelSuspendLambda(url, this@PlayerViewModel, null, 17)) }
    }

    /** The first bytes as space-separated hex pairs, at most max of them. */
    fun bytesToHex(bytes: ByteArray, max: Int): String =
        bytes.take(max).joinToString(" ") { String.format("%02x", it.toInt() and 0xff) }

    /** The first bytes as text, with anything not printable ASCII shown as a dot. */
    fun bytesToText(bytes: ByteArray, max: Int): String =
        bytes.take(max).map { val c = it.toInt() and 0xff; if (c in 32..126) c.toChar() else '.' }.joinToString("")

    companion object {
        @JvmStatic
        fun bytesToHex(viewModel: PlayerViewModel, bytes: ByteArray, max: Int): String = viewModel.bytesToHex(bytes, max)

        @JvmStatic
        fun bytesToText(viewModel: PlayerViewModel, bytes: ByteArray, max: Int): String = viewModel.bytesToText(bytes, max)
    }
}
