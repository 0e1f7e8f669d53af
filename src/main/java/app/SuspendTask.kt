/*
 * Packs many small coroutine bodies into one callable object, and the integer kind picks which
 * body runs when it is invoked. The two captured values, first and second, are cast to whatever
 * that body needs, and the invoke argument is cast to its scope, collector or request. Some bodies
 * hand work on to block objects or helper calls. Others update view-model state: they read the
 * current state, build a copy with copyWith and write it back to the same flow. Each kind expects
 * its own pairing of captured values and receiver, and a mismatch shows up as a ClassCastException
 * at the first cast.
 */
package app

import android.graphics.drawable.Drawable
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.media3.common.Player
import com.cbplayer.mania.R
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.cache.PlayerSettingsState
import com.torbevio.cbplayer.core.favorites.FavoriteType
import com.torbevio.cbplayer.core.favorites.FavoritesHelper
import com.torbevio.cbplayer.core.favorites.FavoritesRepository
import com.torbevio.cbplayer.core.favorites.OldAccountInfo
import com.torbevio.cbplayer.feature.dashboard.DashboardViewModel
import com.torbevio.cbplayer.feature.details.ContentDetailsViewModel
import com.torbevio.cbplayer.feature.kids.KidsDashboardViewModel
import com.torbevio.cbplayer.feature.livetv.LiveTVViewModel
import com.torbevio.cbplayer.feature.login.LoginViewModel
import com.torbevio.cbplayer.feature.movies.MoviesViewModel
import com.torbevio.cbplayer.feature.player.live.LivePlayerViewModel
import com.torbevio.cbplayer.feature.player.osd.OsdViewModel
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import androidx.compose.foundation.MutatePriority
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// One coroutine body per kind; first and second hold the values the body captured.
open class SuspendTask(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val kind: Int
) : suspend (Any?) -> Any? {

    /**
     * Secondary form for bodies that capture one value: it goes into second and first stays null.
     */
    constructor(value: Any?, kind: Int) : this(null, value, kind)

    /**
     * Most kinds return Unit, but kind 4 returns a painter state, 5 returns a config or fallback,
     * 14 returns what loadDetails gives and 25 returns its IO result. Any kind not listed,
     * including 29 and above or a negative value, falls into the else branch and loads OSD data.
     */
    override suspend fun invoke(receiver: Any?): Any? {
        when (kind) {
            0 -> {
                val producer = receiver as ProducerScope<Any?>
                val source = second as ProducerSource
                // The captured source writes its values straight into the caller's producer scope.
                source.produceInto(producer)
                return Unit
            }
            1 -> {
                val producer = receiver as ProducerScope<Any?>
                val source = second as ToggledSource
                // When the source is disabled, the body returns at once without starting any work.
                if (source.enabled) {
                    val block = ScopeBlock(producer, source, null, 0)
                    // coroutineScope only returns once every child the block launches has
                    // finished, so the producer stays busy until then.
                    coroutineScope(block)
                }
                return Unit
            }
            2 -> {
                val producer = receiver as ProducerScope<Any?>
                val block = ListenerBlock(second as ChangeSource, null, 0)
                // The listener block is tied to the change source and registered through
                // ProducerSupport against this producer.
                ProducerSupport.produceFrom(producer, block)
                return Unit
            }
            3 -> {
                val scope = receiver as CoroutineScope
                // Runs once per animation frame until the surrounding scope is cancelled.
                while (scope.isActive) {
                    // Used only to pace the loop to frames; the no-op callback does no work of its
                    // own.
                    withInfiniteAnimationFrameNanos(FrameCallbacks.NO_OP)
                    val tracker = second as PositionTracker
                    // The location array is reused: the old x and y are read before
                    // getLocationOnScreen overwrites it in place. For example, a saved (100, 200)
                    // against a new (100, 210) differs in y, so the tracker repositions.
                    val location = tracker.location
                    val x = location[0]
                    val y = location[1]
                    tracker.anchorView.getLocationOnScreen(location)
                    // Only reposition when the anchor actually moved on screen
                    if (x != location[0] || y != location[1]) {
                        tracker.reposition()
                    }
                }
                return Unit
            }
            4 -> {
                val painter = second as ImagePainter
                val request = receiver as ImageLoadRequest
                val loader = painter.loaderState.value as ImageLoaderApi
                // Copies the incoming request and points its target at this painter, clearing the
                // target key, tag and flags.
                val builder = ImageLoadRequest.newBuilder(request)
                builder.target = PainterTarget(painter)
                builder.targetKey = null
                builder.targetTag = null
                builder.targetFlags = 0
                val defined = request.defined
                // A size resolver is only supplied when the request did not define one, so a
                // caller's own resolver is kept.
                if (defined.sizeResolver == null) {
                    builder.sizeResolver = PainterTarget(painter)
                    builder.targetKey = null
                    builder.targetTag = null
                    builder.targetFlags = 0
                }
                // With a defined scale of 0, FIT or INSIDE content scale maps to 2 and every other
                // content scale maps to 1.
                if (defined.scale == 0) {
                    val contentScale = painter.contentScale
                    builder.scale = if (if (contentScale == ScaleModes.FIT) true else contentScale == ScaleModes.INSIDE) 2 else 1
                }
                // Any defined precision other than 1 is replaced by 2 on the built request.
                if (defined.precision != 1) {
                    builder.precision = 2
                }
                val built = builder.build()
                // The load runs in a child scope through the loader, and this body waits for its
                // result.
                val result = coroutineScope(ScopeBlock(built, loader as ImageLoaderImpl, null, 24)) as ImageLoadResult
                // A success wraps its drawable as a painter. An error may carry no drawable, and
                // then the error state holds a null painter.
                return when (result) {
                    is ImageLoadSuccess -> SuccessState(painter.toPainter(result.drawable), result)
                    is ImageLoadError -> {
                        val drawable: Drawable? = result.drawable
                        ErrorState(if (drawable != null) painter.toPainter(drawable) else null, result)
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            5 -> return loadBranding()
            6 -> {
                val node: TaskNode = first as BoundTask
                // A runner found in the node's context wins, and the node's own default runner is
                // used only when none is found.
                var runner = ContextLookup.find(node, TaskRunnerKey.INSTANCE) as TaskRunner?
                if (runner == null) {
                    runner = node.defaultRunner
                }
                val handle = node.handle
                var readyHandle: TaskHandle? = null
                // The action runs only when a handle exists and reports ready; otherwise the body
                // does nothing and returns Unit.
                if (handle != null && handle.isReady()) {
                    readyHandle = handle
                }
                if (readyHandle != null) {
                    runner.run(readyHandle, second as TaskAction)
                }
                return Unit
            }
            7 -> {
                val scope = receiver as CoroutineScope
                (second as ChangeObserver).observe(scope)
                return Unit
            }
            8 -> {
                val collector = receiver as FlowCollector<Any?>
                (second as FlowObserver).observe(collector)
                return Unit
            }
            9 -> {
                (first as Flow<Any?>).collect(second as FlowCollector<Any?>)
                return Unit
            }
            10 -> return loadFavoriteState()
            11 -> {
                val animator = second as ScrollAnimator
                val completion = animator.completion
                // The caller's Job is passed to the block so the animation can be bound to it.
                val job = (receiver as CoroutineScope).coroutineContext[Job]
                var cause: CancellationException? = null
                try {
                    // isRunning is set before mutating and is reset in finally, so it is true only
                    // while the mutex block runs.
                    animator.isRunning = true
                    val mutex = animator.mutex
                    val block = ScopeBlock(animator, job, null, 7)
                    // mutate at Default priority may cancel a lower-or-equal-priority mutation
                    // already holding the mutex.
                    mutex.mutate(MutatePriority.Default, block)
                    completion.complete()
                } catch (e: CancellationException) {
                    // The cancellation cause is recorded so finish can report it, then rethrown.
                    // Any other exception leaves cause null and still propagates.
                    cause = e
                    throw e
                } finally {
                    animator.isRunning = false
                    completion.finish(cause)
                    animator.pending = false
                }
                return Unit
            }
            12 -> {
                // Unlike kinds 0 to 2, the producer here comes from first, not from the receiver.
                val producer = first as ProducerScope<Any?>
                val block = QueueBlock(second as QueueSource, 1)
                ProducerJoin.collectInto(producer, block)
                return Unit
            }
            13 -> return refuseMigration()
            14 -> {
                val repository = (first as DashboardViewModel).tmdbRepository
                return repository.loadDetails(second as ContentItem)
            }
            15 -> {
                val emitter = receiver as FlowCollector<Any?>
                // Emits every element of the captured list, in list order, into the receiving
                // collector.
                EmitSupport.emitAll(second as List<*>, emitter)
                return Unit
            }
            16 -> {
                // Each value of the flow is handed to a collector wrapping the produce-state
                // scope.
                val collector = ProduceCollector(second as ProduceStateScope<*>, 1)
                (first as Flow<Any?>).collect(collector)
                return Unit
            }
            17 -> {
                (first as Flow<Any?>).collect(second as FlowCollector<Any?>)
                return Unit
            }
            18 -> return checkKidsPin()
            19 -> return refreshLiveSession()
            20 -> return retryCountdown(receiver)
            21 -> return loadLiveTvBranding()
            22 -> return collectChannels()
            23 -> return registerDevice()
            24 -> return removeAccount()
            25 -> {
                val block = LookupBlock(first as String, second as String, null, 11)
                // The lookup block runs on the IO dispatcher, and its result is returned to the
                // caller of invoke.
                return withContext(Dispatchers.IO) { runLambda(block) }
            }
            26 -> return awaitProducerClose(receiver)
            27 -> return loadMoviesBranding()
            28 -> return runMoviesQuery(receiver)
            else -> return loadOsdData()
        }
    }

    /**
     * Fetches the branding config through the native bridge and returns it once it parses and
     * passes both checks; every other path returns the repository's fallback. Error state is set
     * only for a security violation, for a block, or for certain thrown failures, and in the last
     * two cases only when no stored copy fresh within 7 days exists.
     */
    private suspend fun loadBranding(): Any? {
        val repository = second as BrandingRepository
        val cache = repository.blockStore
        val errorState = repository.errorState
        var text = ""
        try {
            val response = NativeBridge.performBrandingRequest("")
            StringSupport.take(1000, response)
            if (StringSupport.contains(response, "tmdbApiKey", false)) {
                val start = StringSupport.indexOf(response, "\"tmdbApiKey\"", 0, false, 6)
                response.substring(start, Math.min(start + 80, response.length))
            }
            // Any response with an error field ends in the fallback; only security_violation or
            // blocked also touch the error state.
            if (StringSupport.contains(response, "\"error\"", false)) {
                if (StringSupport.contains(response, "security_violation", false)) {
                    errorState.value = BrandingError(repository.errorMessage())
                } else if (StringSupport.contains(response, "blocked", false)) {
                    // 604800000 ms = 7 days
                    if (!BrandingCache.hasFreshCopy(cache, 604800000L)) {
                        errorState.value = BrandingError(repository.errorMessage())
                    }
                }
                return repository.fallback()
            }
            val config: BrandingConfig?
            try {
                // A malformed body ends in the fallback instead of throwing out of this method.
                config = Gson().fromJson(response, BrandingConfig::class.java)
            } catch (e: JsonSyntaxException) {
                e.message
                return repository.fallback()
            }
            if (config == null) {
                return repository.fallback()
            }
            val key = config.apiKey()
            if (key != null && key.length != 0) {
                if (key.length > 8) {
                    StringSupport.take(8, key).plus("...")
                }
            } else {
                StringSupport.take(500, response)
            }
            // The config is normalized before both checks, and either check can set the error
            // state. A non-null error state after either check ends with the fallback.
            BrandingRepository.normalize(config)
            repository.checkIntegrity(config)
            if (errorState.value != null) {
                return repository.fallback()
            }
            repository.checkLicense(config)
            if (errorState.value != null) {
                return repository.fallback()
            }
            errorState.value = null
            val preview = config.apiKey()
            if (preview != null && !StringSupport.isBlank(preview) && preview.length > 8) {
                StringSupport.take(8, preview).plus("...")
            }
            val savedAt = System.currentTimeMillis()
            // The config is persisted with the time it was saved before it becomes the in-memory
            // copy.
            cache.dataStore.edit(SaveBrandingBlock(config, savedAt, null))
            val currentTimeMillis = System.currentTimeMillis()
            repository.cached = config
            // Cached config stays valid for 5 minutes
            repository.cacheExpiry = currentTimeMillis + 300000L
            return config
        } catch (e: Exception) {
            val message = e.message
            // The message is lowercased with Locale.ROOT so phrase matching does not depend on the
            // device locale. A null message leaves text empty, no phrase matches, and the error
            // state is left as it was.
            val lower: String? = if (message != null) message.lowercase(Locale.ROOT) else null
            if (lower != null) {
                text = lower
            }
            // The test comes down to whether the message contains any of the first four phrases,
            // since the last clause also needs invalid-decryption-error. On a match, a fresh
            // stored copy clears the error and its absence sets it.
            if (!(!StringSupport.contains(text, "panel signature", false)
                        && !StringSupport.contains(text, "signature headers", false)
                        && !StringSupport.contains(text, "panel timestamp", false)
                        && !StringSupport.contains(text, "invalid-decryption-error", false)
                        && (!StringSupport.contains(text, "failed to connect", false)
                        || !StringSupport.contains(text, "invalid-decryption-error", false)))
            ) {
                if (!BrandingCache.hasFreshCopy(cache, 604800000L)) {
                    errorState.value = BrandingError(repository.errorMessage())
                } else {
                    errorState.value = null
                }
            }
            e.message
            return repository.fallback()
        }
    }

    /**
     * Looks up whether the content on the details screen is a favorite for the current user and
     * kids mode, then writes the result into the details state. Any exception is swallowed, and
     * the state is left unchanged.
     */
    private suspend fun loadFavoriteState(): Any? {
        val model = second as ContentDetailsViewModel
        try {
            val account = ContentDetailsViewModel.accountsStore(model).activeAccount() as Account?
            var userKey: String?
            if (account != null) {
                // An active account without a key and no account at all both fall back to the
                // temporary user key.
                userKey = AccountKeys.userKeyFor(account)
                if (userKey == null) {
                    userKey = FavoritesHelper.getTemporaryUserKey()
                }
            } else {
                userKey = FavoritesHelper.getTemporaryUserKey()
            }
            val settings = ContentDetailsViewModel.settingsStore(model).current() as PlayerSettingsState
            val kidsModeEnabled = settings.kidsModeEnabled
            val uiState = ContentDetailsViewModel.uiState(model)
            // Without content in the state there is nothing to check, so the method returns
            // without writing.
            val content = (uiState.value as DetailsState).content ?: return Unit
            // The id comes from the first source present: movie info, then series info, then movie
            // details, then series details, then the content id.
            val id = if ((uiState.value as DetailsState).movieInfo != null)
                (uiState.value as DetailsState).movieInfo!!.id()
            else if ((uiState.value as DetailsState).seriesInfo != null)
                (uiState.value as DetailsState).seriesInfo!!.id()
            else if (content.details() is MovieDetails) (content.details() as MovieDetails).id()
            else if (content.details() is SeriesDetails) (content.details() as SeriesDetails).id()
            else content.contentId()
            val repository: FavoritesRepository = ContentDetailsViewModel.favoritesRepository(model)
            // Only a type exactly equal to "movie" counts as a movie; every other value, including
            // different casing, is treated as a series.
            val type = if (content.type() == "movie") FavoriteType.MOVIE else FavoriteType.SERIES
            val isFavorite = repository.isFavorite(id, type, userKey, kidsModeEnabled) as Boolean
            val flow = ContentDetailsViewModel.uiState(model)
            val next = DetailsState.copyWith(
                ContentDetailsViewModel.uiState(model).value as DetailsState, false, null,
                null, null, false, null, null, false, false, false, false, null, null,
                isFavorite, null, null, null, false, null, 2064383
            )
            flow.value = next
            return Unit
        } catch (e: Exception) {
        }
        return Unit
    }

    /**
     * Saves the refusal only when the state carries old account info and an account is active. The
     * state copy is written in every case, so the prompt's state is updated even when nothing was
     * saved.
     */
    private suspend fun refuseMigration(): Any? {
        val model = second as DashboardViewModel
        val oldAccount: OldAccountInfo? = (model._uiState.value as DashboardState).oldAccount
        if (oldAccount != null) {
            val account = model.accountsStore.activeAccount() as Account?
            if (account != null) {
                // The refusal links the current account's generated key to the old account's user
                // key.
                val key = FavoritesHelper.generateUserKey(account)
                val repository: FavoritesRepository = model.favoritesRepository
                val userKey = oldAccount.userKey
                repository.saveMigrationRefusal(key, userKey)
            }
        }
        val flow = model._uiState
        val next = DashboardState.copyWith(
            model._uiState.value as DashboardState, null, null, null, null, false, false,
            false, null, null, null, null, null, null, null, null, null, null, false, null, null,
            null, null, 0, null, null, null, null, null, 0, null, null, null, false, null, false,
            false, false, null, -1, 487
        )
        flow.value = next
        return Unit
    }

    /**
     * Compares the entered PIN, held in second, with the configured one. A blank configured PIN
     * counts as unset, so a stored "  " makes the expected value "1111".
     */
    private suspend fun checkKidsPin(): Any? {
        val viewModel = first as KidsDashboardViewModel
        val settings = KidsDashboardViewModel.settingsStore(viewModel).current() as PlayerSettingsState
        val kidsPin = settings.kidsPin.takeIf { !it.isBlank() }
        // Falls back to the default PIN when none is configured
        val expected = kidsPin ?: "1111"
        // A mismatch only raises the error flag; kids mode and the dialog stay as they were.
        if ((second as String) != expected) {
            val pinError = KidsDashboardViewModel.pinErrorState(viewModel)
            pinError.value = true
            return Unit
        }
        // On a match, kids mode is turned off first, then the dialog is closed, the error cleared
        // and the unlock flag raised.
        KidsDashboardViewModel.settingsStore(viewModel).setKidsModeEnabled(false)
        val pinDialog = KidsDashboardViewModel.pinDialogState(viewModel)
        pinDialog.value = false
        val pinError = KidsDashboardViewModel.pinErrorState(viewModel)
        pinError.value = false
        val unlock = KidsDashboardViewModel.unlockState(viewModel)
        unlock.value = true
        return Unit
    }

    private suspend fun refreshLiveSession(): Any? {
        val viewModel = second as LivePlayerViewModel
        // The controller is stopped first. When a failure is recorded, the method returns here and
        // leaves the controller stopped.
        LivePlayerViewModel.sessionController(viewModel).stop()
        if ((LivePlayerViewModel.uiState(viewModel).value as LivePlayerState).failure != null) {
            return Unit
        }
        val sessionStart: Number? = (LivePlayerViewModel.uiState(viewModel).value as LivePlayerState).sessionStart
        // Elapsed time is in milliseconds since the session start; a session that began 1000 ms
        // ago gives 1000, and no start time gives null.
        val elapsed: Long? = if (sessionStart != null) {
            System.currentTimeMillis() - sessionStart.toLong()
        } else {
            null
        }
        LivePlayerViewModel.sessionController(viewModel).start()
        val flow = LivePlayerViewModel.uiState(viewModel)
        val next = LivePlayerState.copyWith(
            LivePlayerViewModel.uiState(viewModel).value as LivePlayerState, null, null, null,
            false, false, false, false, false, null, false, null, false, null, 0, false, null, null, null, false,
            elapsed, false, null, false, 33029887
        )
        flow.value = next
        return Unit
    }

    /**
     * Every 30 seconds it may spend one retry. The loop ends when retries reach zero or the scope
     * is cancelled.
     */
    private suspend fun retryCountdown(receiver: Any?): Any? {
        val viewModel = second as LivePlayerViewModel
        val scope = receiver as CoroutineScope
        try {
            while (scope.isActive) {
                delay(30000L)
                val retriesLeft = (LivePlayerViewModel.uiState(viewModel).value as LivePlayerState).retriesLeft
                if (retriesLeft <= 0) {
                    break
                }
                val lastRetryAt: Number? = LivePlayerViewModel.lastRetryAt(viewModel)
                // A missing last-retry time becomes Long.MAX_VALUE, which always fails the
                // 60-second check below.
                val sinceLastRetry: Long = if (lastRetryAt != null) {
                    System.currentTimeMillis() - lastRetryAt.toLong()
                } else {
                    Long.MAX_VALUE
                }
                // A retry is spent only if the last one was within 60 seconds, no reconnect job is
                // active, and the player is absent or set to play when ready; for example, 3
                // retries left become 2.
                if (sinceLastRetry <= 60000L) {
                    val job = LivePlayerViewModel.reconnectJob(viewModel)
                    if (job == null || !job.isActive) {
                        val player: Player? = LivePlayerViewModel.player(viewModel)
                        if (player == null || player.playWhenReady) {
                            val remaining = retriesLeft - 1
                            val flow = LivePlayerViewModel.uiState(viewModel)
                            val next = LivePlayerState.copyWith(
                                LivePlayerViewModel.uiState(viewModel).value as LivePlayerState,
                                null, null, null, false, false, false, false, false, null, false, null, false, null,
                                remaining, false, null, null, null, false, null, false, null, false, 33546239
                            )
                            flow.value = next
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
        }
        return Unit
    }

    private suspend fun loadLiveTvBranding(): Any? {
        val viewModel = second as LiveTVViewModel
        try {
            val config = LiveTVViewModel.brandingRepository(viewModel).load() as BrandingConfig
            val settings = LiveTVViewModel.settingsStore(viewModel).current() as PlayerSettingsState
            var logo: String?
            if (settings.kidsModeEnabled) {
                logo = config.kidsLogo()
                if (logo == null) {
                    logo = config.logo()
                }
            } else {
                logo = config.logo()
            }
            val flow = LiveTVViewModel.uiState(viewModel)
            // Writes the branding name and chosen logo into the live TV state; any failure leaves
            // the state as it was.
            val next = LiveTvState.copyWith(
                LiveTVViewModel.uiState(viewModel).value as LiveTvState, config.name(), logo,
                null, null, null, null, null, null, false, false, false, null, null, null, false, false, null, null,
                false, false, false, false, null, null, false, null, null, false, null, 536870908
            )
            flow.value = next
        } catch (e: Exception) {
        }
        return Unit
    }

    private suspend fun collectChannels(): Any? {
        val viewModel = second as LiveTVViewModel
        try {
            val channels = LiveTVViewModel.channelRepository(viewModel).channelsFor(first as String)
            val collector = ChannelCollector(viewModel)
            // Collection lasts until the channel flow completes, and the collector applies each
            // emission to the view model.
            channels.collect(collector)
        } catch (e: Exception) {
            // When loading or collecting fails, the state is written with an empty item list.
            val flow = LiveTVViewModel.uiState(viewModel)
            val next = LiveTvState.copyWith(
                LiveTVViewModel.uiState(viewModel).value as LiveTvState, null, null, null, null,
                null, null, null, null, false, false, false, null, null, null, false, false, null,
                EmptyItems.INSTANCE, false, false, false, false, null, null, false, null, null, false, null,
                536477695
            )
            flow.value = next
        }
        return Unit
    }

    private suspend fun registerDevice(): Any? {
        val registration = first as DeviceRegistration
        try {
            // Waits half a second before reading the active account; with no active account,
            // nothing is sent.
            delay(500L)
            val accountsStore = LoginViewModel.accountsStore(second as LoginViewModel)
            val account = accountsStore.activeAccount() as Account? ?: return Unit
            val serverUrl = account.serverUrl
            val serverName = account.serverName
            val request = ProvisionRequest(
                registration.deviceId, serverUrl, serverName, registration.deviceName, registration.deviceModel
            )
            // The request is serialized to JSON with Gson and sent through the native bridge.
            val body = Gson().toJson(request)
            val response = NativeBridge.performDeviceProvisionRegister(body)
            // A response containing an error field is not parsed. A parse failure gives null, and
            // the branches below then do nothing.
            if (!response.contains("\"error\"")) {
                val parsed: ProvisionResponse? = try {
                    Gson().fromJson(response, ProvisionResponse::class.java)
                } catch (e: Exception) {
                    null
                }
                if (parsed != null && parsed.isSuccess()) {
                    parsed.message()
                } else if (parsed != null) {
                    parsed.error()
                }
            }
        } catch (e: Exception) {
        }
        return Unit
    }

    private suspend fun removeAccount(): Any? {
        val viewModel = first as LoginViewModel
        try {
            val store = LoginViewModel.accountsStore(viewModel)
            val key = second as String
            // The store edit runs with the captured key. Success returns here, so the error state
            // below is written only after an exception.
            store.dataStore.edit(AccountUpdateBlock(0, key, null))
            return Unit
        } catch (e: Exception) {
        }
        val flow = LoginViewModel.uiState(viewModel)
        val next = LoginState.copyWith(
            LoginViewModel.uiState(viewModel).value as LoginState, null, null, false, null, null,
            null, LoginViewModel.context(viewModel).getString(R.string.error_removing_account), null, null, null,
            false, false, null, null, false, false, 262015
        )
        flow.value = next
        return Unit
    }

    private suspend fun awaitProducerClose(receiver: Any?): Any? {
        val producer = receiver as ProducerScope<Any?>
        val block = ListenerBlock(second as UpdateSource, null, 1)
        // Suspends until the producer channel is closed or cancelled, then the listener block
        // runs, bound to the update source.
        producer.awaitClose(block)
        return Unit
    }

    private suspend fun loadMoviesBranding(): Any? {
        val viewModel = second as MoviesViewModel
        try {
            val config = MoviesViewModel.brandingRepository(viewModel).load() as BrandingConfig
            val settings = MoviesViewModel.settingsStore(viewModel).current() as PlayerSettingsState
            var logo: String?
            if (settings.kidsModeEnabled) {
                logo = config.kidsLogo()
                if (logo == null) {
                    logo = config.logo()
                }
            } else {
                logo = config.logo()
            }
            val flow = MoviesViewModel.uiState(viewModel)
            // Applies name and logo to the movies state; any exception leaves the state unchanged.
            val next = MoviesState.copyWith(
                MoviesViewModel.uiState(viewModel).value as MoviesState, config.name(), logo,
                false, null, null, null, null, false, false, 0, 0, null, null, false, false, false, null, null,
                false, null, null, false, null, null, false, null, null, null, false, false, null, 2147483644
            )
            flow.value = next
        } catch (e: Exception) {
        }
        return Unit
    }

    private suspend fun runMoviesQuery(receiver: Any?): Any? {
        // The receiver pairs the query text with a flag, and both are passed with the view model
        // into the query block.
        val pair = receiver as ValuePair
        val query = pair.first as String
        val flag = pair.second as Boolean
        val block = MoviesQueryBlock(second as MoviesViewModel, query, flag, null, 0)
        // Returns only after every child the query block launches has finished.
        coroutineScope(block)
        return Unit
    }

    private suspend fun loadOsdData(): Any? {
        val model = second as OsdViewModel
        val state = OsdViewModel.uiState(model).value as OsdState
        // Loading happens only while the panel is open and a channel and a non-blank channel id
        // are both present.
        if (!state.panelOpen) {
            return Unit
        }
        val channel: OsdChannel? = state.channel
        val channelId: String? = state.channelId
        if (channel == null || channelId == null || channelId.isBlank()) {
            return Unit
        }
        val block = OsdLoadBlock(model, channelId, channel, null, 7)
        // The load runs on the Default dispatcher, and the results are applied back in the
        // caller's context.
        val loaded = withContext(Dispatchers.Default, block)
        val items = loaded.items as List<*>
        val groups = loaded.groups as Map<*, *>
        val range = loaded.range as ValuePair
        // Both range ends arrive as Numbers and are narrowed to Int.
        val start = (range.first as Number).toInt()
        val end = (range.second as Number).toInt()
        val flow = OsdViewModel.uiState(model)
        // The copy starts from a fresh read, so changes made while loading stay.
        val next = OsdState.copyWith(
            flow.value as OsdState, false, 0, items, groups, null, null, start, end, null, null, false, false,
            false, false, false, false, null, null, false, null, null, 8388403
        )
        flow.value = next
        return Unit
    }
}
