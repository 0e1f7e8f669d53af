/*
 * Holds the live player's screen state as an immutable data class, plus a small session tracker.
 * copyWith forwards every field and a mask to StateCopy.copy, which returns the new state.
 * LiveSessionController records the wall-clock start of a session and whether it is running, and
 * its fields are volatile so other threads see the latest values.
 */
package app

/** The live player's state; fields in the order copyWith takes them. */
data class LivePlayerState(
    val streamUrl: String? = null,
    val channelName: String? = null,
    val channelLogo: String? = null,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val isLoading: Boolean = false,
    val isReconnecting: Boolean = false,
    val showControls: Boolean = false,
    val errorMessage: String? = null,
    val isFavorite: Boolean = false,
    val failure: String? = null,
    val showChannelList: Boolean = false,
    val sessionStart: Long? = null,
    val retriesLeft: Int = LivePlayerState.MAX_RETRIES,
    val showInfo: Boolean = false,
    val currentProgram: String? = null,
    val nextProgram: String? = null,
    val categoryId: String? = null,
    val isMuted: Boolean = false,
    val sessionElapsedMs: Long? = null,
    val showRetry: Boolean = false,
    val streamId: Int? = null,
    val showExitDialog: Boolean = false,
) {
    companion object {
        /**
         * Default for retriesLeft, so a fresh state starts with 3 retries left.
         */
        const val MAX_RETRIES = 3

        /** copy$default: bit i of mask set keeps field i. */
        @JvmStatic
        fun copyWith(
            state: LivePlayerState, streamUrl: String?, channelName: String?, channelLogo: String?,
            isPlaying: Boolean, isBuffering: Boolean, isLoading: Boolean, isReconnecting: Boolean,
            showControls: Boolean, errorMessage: String?, isFavorite: Boolean, failure: String?,
            showChannelList: Boolean, sessionStart: Long?, retriesLeft: Int, showInfo: Boolean,
            currentProgram: String?, nextProgram: String?, categoryId: String?, isMuted: Boolean,
            sessionElapsedMs: Long?, showRetry: Boolean, streamId: Int?, showExitDialog: Boolean, mask: Int,
        ): LivePlayerState = StateCopy.copy(
            state, intArrayOf(mask), streamUrl, channelName, channelLogo, isPlaying, isBuffering, isLoading,
            isReconnecting, showControls, errorMessage, isFavorite, failure, showChannelList, sessionStart,
            retriesLeft, showInfo, currentProgram, nextProgram, categoryId, isMuted, sessionElapsedMs, showRetry,
            streamId, showExitDialog,
        )
    }
}

/** Tracks the live playback session: when it started and whether it runs. */
class LiveSessionController {
    /**
     * Only start and stop write these fields; any thread may read them.
     */
    @Volatile
    var active = false
        private set

    @Volatile
    var startedAt: Long? = null
        private set

    fun start() {
        active = true
        // Each start overwrites the previous start time.
        startedAt = System.currentTimeMillis()
    }

    fun stop() {
        // startedAt is kept after stop, so the last session's start stays readable.
        active = false
    }
}
