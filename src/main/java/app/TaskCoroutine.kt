/*
 * Runs one of several unrelated suspend jobs, chosen by the stage number given at construction, on
 * five loosely typed slots that invoke casts to the types that stage expects. Each stage reads
 * only its own slots and the input passed to invoke, so a caller must fill the slots to match the
 * stage or a cast fails at run time. The slots are public vars and can change between calls. The
 * default branch builds press and tap handlers, then creates and invokes a stage 9 instance
 * through the four-argument constructor, so those two stages work as a pair.
 */
package app

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.torbevio.cbplayer.core.cache.PlayerSettingsState
import com.torbevio.cbplayer.feature.dashboard.DashboardViewModel
import com.torbevio.cbplayer.feature.postloginloading.PostLoginLoadingViewModel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService

/**
 * The stage is fixed per instance, while the five slots hold whatever objects that stage casts
 * them to.
 */
class TaskCoroutine(
    private val stage: Int,
    var receiver: Any?,
    var firstArg: Any?,
    var secondArg: Any?,
    var thirdArg: Any?,
    var fourthArg: Any?,
) {
    /**
     * Leaves receiver null, so it fits only stages that never read receiver.
     */
    constructor(stage: Int, firstArg: Any?, secondArg: Any?, thirdArg: Any?, fourthArg: Any?) :
        this(stage, null, firstArg, secondArg, thirdArg, fourthArg)

    /**
     * Sets only fourthArg, as stage 3 and stage 7 need, where it holds the view model.
     */
    constructor(stage: Int, fourthArg: Any?) : this(stage, null, null, null, null, fourthArg)

    /**
     * Fixes the stage at 4, with the items in thirdArg, which stage 4 walks, and the results in
     * fourthArg.
     */
    constructor(items: List<*>, results: ArrayList<*>) : this(4, null, null, null, items, results)

    /**
     * Builds the stage 9 form that the default branch creates, with the pointer scope in firstArg
     * and the handlers in the later slots.
     */
    constructor(
        pointerScope: PointerInputScope,
        onPress: Function3<*, *, *, *>,
        onTap: Function1<*, *>,
        pressScope: PressScope,
    ) : this(9, null, pointerScope, onPress, onTap, pressScope)

    /**
     * The meaning of input depends on the stage: a coroutine scope for 0 and 9, a produce-state
     * scope for 6, a pointer scope for the default branch, and the pass-through value for 4. Stage
     * 0 returns the cached or loaded value, stage 8 returns the render result, and every other
     * stage returns Unit.
     */
    suspend fun invoke(input: Any?): Any? {
        when (stage) {
            0 -> {
                val loader = fourthArg as CachedLoader
                val scope = input as CoroutineScope
                // The freshness check and the choice of pending load happen under one lock, so
                // concurrent callers join a single load and never start a second one.
                val pending = loader.mutex.withLock {
                    val cached = loader.readIfFresh(System.currentTimeMillis())
                    if (cached != null) {
                        return cached
                    }
                    // Reuse a load that is already running, else start one.
                    loader.pendingLoad ?: scope.async(block = LoadTask(loader, null, 1)).also { loader.pendingLoad = it }
                }
                // The await happens outside the lock, so other callers can take the lock and join
                // this same deferred while it runs.
                try {
                    return pending.await()
                } finally {
                    loader.mutex.withLock {
                        if (loader.pendingLoad === pending) {
                            loader.pendingLoad = null
                        }
                    }
                }
            }
            1 -> {
                val fieldState = receiver as TextFieldStateHolder
                // The flow re-emits whenever the read state changes, and each value goes to the
                // session collector.
                try {
                    snapshotFlow(StateReader(firstArg as State<*>, 0)).collect(
                        InputSessionCollector(
                            fieldState,
                            secondArg as TextInputService,
                            thirdArg as ImeOptions,
                            fourthArg as InputFieldManager,
                            1,
                        ),
                    )
                } finally {
                    // The session closes even when collection is cancelled.
                    InputSessions.close(fieldState)
                }
                return Unit
            }
            2 -> {
                val requester = receiver as IntoViewRequester
                val value = firstArg as TextFieldValue
                val delegate = (secondArg as TextFieldStateHolder).delegate
                val layout = (thirdArg as LayoutResultHolder).layout
                val mapping = fourthArg as OffsetMapping
                // The offset is taken from the selection and mapped into the transformed text,
                // because the layout measures transformed text.
                val offset = mapping.originalToTransformed(SelectionRange.max(value.selection))
                // With text "abc", offset 3 is past the end and uses the rect of offset 2, the
                // last character. Offset 0 on empty text falls back to a rect one unit wide and
                // one default line tall.
                val rect = if (offset < layout.input.text.text.length) {
                    layout.cursorRect(offset)
                } else if (offset != 0) {
                    layout.cursorRect(offset - 1)
                } else {
                    val size = TextMeasure.defaultSize(delegate.style, delegate.density, delegate.fontResolver)
                    // The low 32 bits of the packed size hold the height.
                    Rect(0f, 0f, 1f, (size and 0xffffffffL).toInt().toFloat())
                }
                requester.bringIntoView(rect)
                return Unit
            }
            3 -> {
                val model = fourthArg as DashboardViewModel
                try {
                    // The three lists load one after another on the IO dispatcher.
                    val liveCategories: List<CategoryItem> = withContext(Dispatchers.IO, LiveCategoriesTask(model, null))
                    val vodCategories: List<CategoryItem> = withContext(Dispatchers.IO, VodCategoriesTask(model, null))
                    val seriesCategories: List<CategoryItem> = withContext(Dispatchers.IO, SeriesCategoriesTask(model, null))
                    // The settings are read once before any save, so each emptiness check below
                    // sees the values from before this run.
                    val settings: PlayerSettingsState = model.playerSettingsStore.read()
                    // A kind is seeded only when its stored list is empty, so choices already
                    // saved are never overwritten. Nothing is saved when no category name matches.
                    if (settings.allowedKidsLiveCategoryIdsList.isEmpty()) {
                        val liveIds = liveCategories
                            .filter { model.matchesKidsKeyword(it.categoryName()) }
                            .map { it.categoryId() }
                            .toSet()
                        if (liveIds.isNotEmpty()) {
                            model.playerSettingsStore.saveAllowedKidsLiveCategoryIds(liveIds)
                        }
                    }
                    if (settings.allowedKidsVodCategoryIdsList.isEmpty()) {
                        val vodIds = vodCategories
                            .filter { model.matchesKidsKeyword(it.categoryName()) }
                            .map { it.categoryId() }
                            .toSet()
                        if (vodIds.isNotEmpty()) {
                            model.playerSettingsStore.saveAllowedKidsVodCategoryIds(vodIds)
                        }
                    }
                    if (settings.allowedKidsSeriesCategoryIdsList.isEmpty()) {
                        val seriesIds = seriesCategories
                            .filter { model.matchesKidsKeyword(it.categoryName()) }
                            .map { it.categoryId() }
                            .toSet()
                        if (seriesIds.isNotEmpty()) {
                            model.playerSettingsStore.saveAllowedKidsSeriesCategoryIds(seriesIds)
                        }
                    }
                    // The flag is set even when nothing matched. An exception before this line
                    // skips it.
                    model.playerSettingsStore.saveKidsCategoriesSeeded(true)
                } catch (e: Exception) {
                    // Errors are ignored.
                }
                return Unit
            }
            4 -> {
                val steps = thirdArg as List<*>
                // Any element fails: non-null ones cannot be cast, null ones cannot be called.
                for (step in steps) {
                    if (step != null) {
                        throw ClassCastException()
                    }
                    throw NullPointerException()
                }
                // Reached only when the list is empty, and the input comes back unchanged.
                return input
            }
            5 -> {
                val selected = firstArg as Int?
                val index = if (selected != null) (thirdArg as List<*>).indexOf(selected) else -1
                // Returns without scrolling when nothing is selected or the selected value is not
                // in the list.
                if (index < 0) {
                    return Unit
                }
                (secondArg as LazyListState).scrollToItem(index)
                // Waits 60 ms between the scroll and the focus request. A failed focus request is
                // swallowed and does not fail the job.
                delay(60L)
                try {
                    (fourthArg as FocusRequester).requestFocus()
                } catch (e: Throwable) {
                    // Errors are ignored.
                }
                return Unit
            }
            6 -> {
                @Suppress("UNCHECKED_CAST")
                val producer = input as ProduceStateScope<Any?>
                val lifecycle = firstArg as Lifecycle
                val minActiveState = secondArg as Lifecycle.State
                // Starts the collect task each time the lifecycle reaches minActiveState and
                // cancels it when the lifecycle drops below. The call returns only when the
                // lifecycle is destroyed.
                lifecycle.repeatOnLifecycle(
                    minActiveState,
                    StateCollectTask(thirdArg as CoroutineContext, fourthArg as Flow<*>, producer, null, 15),
                )
                return Unit
            }
            7 -> {
                val model = fourthArg as PostLoginLoadingViewModel
                try {
                    val repository = model.contentRepository
                    // Takes the first element of the first list that has one, and prepares the
                    // repository only when such an element exists.
                    val firstItem = repository.preferredItems()?.firstOrNull()
                        ?: repository.alternateItems()?.firstOrNull()
                        ?: repository.lastResortItems()?.firstOrNull()
                    if (firstItem != null) {
                        repository.prepare()
                    }
                    // The list that gave the first item: a null or empty list falls through.
                    val items = repository.preferredItems()?.takeIf { it.isNotEmpty() }
                        ?: repository.alternateItems()?.takeIf { it.isNotEmpty() }
                        ?: repository.lastResortItems()
                        ?: emptyList()
                    // Preload up to eight items after the first one.
                    for (item in items.drop(1).take(8)) {
                        try {
                            // Only items without details are preloaded.
                            if (item.details() == null) {
                                repository.preload(item)
                            }
                        } catch (e: Exception) {
                            // A failed preload marks that one item and moves on to the next.
                            item.markFailed()
                        }
                    }
                } catch (e: Exception) {
                    // Errors are ignored.
                }
                return Unit
            }
            8 -> {
                val source = receiver as ImageSource
                // The source is passed twice, and the last argument is true only when a bitmap is
                // present in fourthArg.
                val task = ImageRenderTask(
                    source,
                    (firstArg as ImageOptions).config,
                    0,
                    source,
                    secondArg as ImageTarget,
                    thirdArg as ImageListener,
                    (fourthArg as Bitmap?) != null,
                )
                return task.render(source)
            }
            9 -> {
                val scope = input as CoroutineScope
                val pointerScope = firstArg as PointerInputScope
                // The gesture loop gets the outer scope so its handlers can launch coroutines from
                // it.
                Gestures.awaitEachGesture(
                    pointerScope,
                    TapPressGesture(
                        scope,
                        secondArg as Function3<*, *, *, *>,
                        thirdArg as Function1<*, *>,
                        fourthArg as PressScope,
                        null,
                    ),
                )
                return Unit
            }
            else -> {
                val pointerScope = input as PointerInputScope
                // The press handler keeps the shared press state and the interaction source, and
                // the tap handler reads the state held in fourthArg.
                val onPress = PressHandler(firstArg as CoroutineScope, secondArg as MutableState<*>, thirdArg as MutableInteractionSource, null)
                val onTap = TapHandler(fourthArg as State<*>, 6)
                val pressScope = PressScope(pointerScope)
                // Running inside coroutineScope means the call waits for, and cancels together
                // with, any children the gesture loop starts.
                coroutineScope {
                    TaskCoroutine(pointerScope, onPress, onTap, pressScope).invoke(this)
                }
                return Unit
            }
        }
    }
}
