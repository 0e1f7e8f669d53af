package app

import com.torbevio.cbplayer.core.cache.XtreamCatalogChannel
import com.torbevio.cbplayer.feature.player.osd.OsdViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/** The channel the on-screen display is opened for. */
data class OsdChannel(val streamId: Int, val name: String, val categoryId: String, val logo: String?)

/** An action of the on-screen display. */
sealed class OsdEvent {
    data class OpenPanel(val channel: OsdChannel) : OsdEvent()

    data object ClosePanel : OsdEvent()
}

/** Three loaded values of the on-screen display. */
data class ValueTriple(val items: Any?, val groups: Any?, val range: Any?)

/** The on-screen display's state; fields in the order copyWith takes them. */
data class OsdState(
    val panelOpen: Boolean = false,
    val selectedIndex: Int = 0,
    val items: List<*>? = null,
    val groups: Map<*, *>? = null,
    val channel: OsdChannel? = null,
    val channelId: String? = null,
    val rangeStart: Int = 0,
    val rangeEnd: Int = 0,
    val currentProgram: String? = null,
    val nextProgram: String? = null,
    val showGroups: Boolean = false,
    val isMuted: Boolean = false,
    val showInfo: Boolean = false,
    val isFavorite: Boolean = false,
    val isPlaying: Boolean = false,
    val showAudioTracks: Boolean = false,
    val audioTracks: List<Any?>? = null,
    val subtitleTracks: List<Any?>? = null,
    val showSubtitles: Boolean = false,
    val selectedGroup: String? = null,
    val message: String? = null,
) {
    companion object {
        /** copy$default: bit i of mask set keeps field i. */
        @JvmStatic
        fun copyWith(
            state: OsdState, panelOpen: Boolean, selectedIndex: Int, items: List<*>?, groups: Map<*, *>?,
            channel: OsdChannel?, channelId: String?, rangeStart: Int, rangeEnd: Int, currentProgram: String?,
            nextProgram: String?, showGroups: Boolean, isMuted: Boolean, showInfo: Boolean, isFavorite: Boolean,
            isPlaying: Boolean, showAudioTracks: Boolean, audioTracks: List<Any?>?, subtitleTracks: List<Any?>?,
            showSubtitles: Boolean, selectedGroup: String?, message: String?, mask: Int,
        ): OsdState = StateCopy.copy(
            state, intArrayOf(mask), panelOpen, selectedIndex, items, groups, channel, channelId, rangeStart,
            rangeEnd, currentProgram, nextProgram, showGroups, isMuted, showInfo, isFavorite, isPlaying,
            showAudioTracks, audioTracks, subtitleTracks, showSubtitles, selectedGroup, message,
        )
    }
}

/**
 * Loads the display's lists: the channels of the open channel's category, all channels grouped by
 * category, and the window of up to eleven rows around the open channel.
 */
class OsdLoadBlock(
    private val model: OsdViewModel,
    private val channelId: String,
    private val channel: OsdChannel,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> ValueTriple {
    override suspend fun invoke(scope: CoroutineScope): ValueTriple {
        val channels: List<XtreamCatalogChannel> = model.liveStore.dataStore.data.first().channelsList
        val groups = channels.groupBy { it.categoryId }
        val items = groups[channel.categoryId] ?: channels
        val index = items.indexOfFirst { it.streamId.toString() == channelId }
        val start = maxOf(0, index - 5)
        val end = minOf(items.size, maxOf(index, 0) + 6)
        return ValueTriple(items, groups, ValuePair(start.toLong(), end.toLong()))
    }
}
