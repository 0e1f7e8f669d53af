/*
 * Robolectric tests for screen-level work. They cover branding and the kids logo on the live TV
 * and movies models, live channels following the selected category and store updates, the initial
 * sync's preloading, Coil loading into an ImagePainter, a text field's input session following
 * focus, and press and tap detection. View models come from the graph's factory, and awaitTrue
 * idles the main looper while polling. Two tests use the compose rule, which the outer rule
 * prepares.
 */
package app

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.LocalTextInputService
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import coil.Coil
import coil.size.Size
import coil.size.SizeResolver
import com.torbevio.cbplayer.core.cache.PanelSnapshot
import com.torbevio.cbplayer.core.cache.XtreamCatalogCategory
import com.torbevio.cbplayer.core.cache.XtreamCatalogChannel
import com.torbevio.cbplayer.core.cache.XtreamCatalogMovie
import com.torbevio.cbplayer.feature.livetv.LiveTVViewModel
import com.torbevio.cbplayer.feature.movies.MoviesViewModel
import com.torbevio.cbplayer.feature.postloginloading.PostLoginLoadingViewModel
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    private val compose = createComposeRule()

    // The compose rule needs a ComponentActivity, which the manifest does not declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                // Registers ComponentActivity with the shadow package manager before the compose
                // rule starts, so the rule can launch it.
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    private val graph get() = AppGraph.current

    /**
     * The same factory the app uses, so models get their real graph dependencies.
     */
    private fun <T : ViewModel> create(type: Class<T>): T = graph.viewModelFactory.create(type)

    /**
     * Polls for up to 10 s, idling the main looper each pass so main-thread work can advance.
     */
    private fun awaitTrue(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun channel(id: Int, category: String) =
        XtreamCatalogChannel.newBuilder().setStreamId(id).setName("C$id").setCategoryId(category).build()

    @Test
    fun liveTvAndMoviesShowTheBrandingWithTheKidsLogo() {
        // The licence stays blocked, so the branding comes from the stored panel copy.
        val json = """{"name":"Mania","logo":"l.png","kidsLogo":"k.png"}"""
        runBlocking {
            // Stores the branding as the panel copy, which the blocked licence makes the source.
            graph.panelRepository.dataStore.updateData { PanelSnapshot.newBuilder().setBrandingJson(json).build() }
            // Turns kids mode on, then reads the settings back before the models are created.
            graph.playerSettingsStore.setKidsModeEnabled(true)
            graph.playerSettingsStore.read()
        }
        val live = create(LiveTVViewModel::class.java)
        val movies = create(MoviesViewModel::class.java)
        awaitTrue { live.uiState.value.panelName != null && movies.uiState.value.panelName != null }
        // With kids mode on, the logo shown is the kids logo.
        assertEquals("Mania" to "k.png", live.uiState.value.run { panelName to logoUrl })
        assertEquals("Mania" to "k.png", movies.uiState.value.run { panelName to logoUrl })
    }

    @Test
    fun liveTvCollectsTheSelectedCategorysChannels() {
        val categories = listOf("1", "2").map { XtreamCatalogCategory.newBuilder().setCategoryId(it).setCategoryName("N$it").build() }
        fun store(vararg channels: XtreamCatalogChannel) = runBlocking {
            // Categories are replaced on each call but channels are appended, so the second call
            // adds C2 next to C0 and C1.
            graph.liveStore.dataStore.updateData { it.toBuilder().clearCategories().addAllCategories(categories).addAllChannels(channels.toList()).build() }
        }
        store(channel(0, "1"), channel(1, "2"))
        val model = create(LiveTVViewModel::class.java)
        fun names() = model.uiState.value.channels?.map { it.name }
        // Category "1" is shown first, giving only C0.
        awaitTrue { names() == listOf("C0") }
        model.selectCategory("2")
        awaitTrue { names() == listOf("C1") && !model.uiState.value.isLoadingChannels }
        store(channel(2, "2"))
        // A channel stored later appears without reselecting, so the model keeps collecting the
        // store.
        awaitTrue { names() == listOf("C1", "C2") }
    }

    @Test
    fun initialSyncPreloadsTheFirstNineItems() {
        val movies = (0 until 11).map { XtreamCatalogMovie.newBuilder().setStreamId(it).setName("M$it").build() }
        runBlocking { graph.vodStore.dataStore.updateData { it.toBuilder().addAllMovies(movies).build() } }
        val model = create(PostLoginLoadingViewModel::class.java)
        // Runs the initial sync over the eleven stored movies.
        runBlocking { model.runInitialSync(true) }
        val loaded = model.contentRepository.preferredItems()!!.map { (it.details() as MovieDetails?)?.title }
        // Only the first nine items have details loaded; the last two stay null.
        assertEquals(movies.take(9).map { it.name } + listOf(null, null), loaded)
    }

    @Test
    fun imageLoadsIntoThePainterOrGivesAnError() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "i.png")
        // A 4 × 3 PNG in the cache dir to load.
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file)
        val painter = ImagePainter(ImageLoaderImpl(Coil.imageLoader(app)), ContentScale.Fit)
        // Size.ORIGINAL keeps the decoded size, so the painter reports 4 × 3.
        val original = DefinedOptions(sizeResolver = SizeResolver(Size.ORIGINAL))
        // Coil answers on the main thread, so the load runs there.
        fun load(data: String): PainterState {
            // MainScope runs on the main dispatcher, so the job progresses as awaitTrue idles the
            // looper.
            val job = MainScope().launch { painter.load(this, ImageLoadRequest(app, data, original)) }
            awaitTrue { job.isCompleted }
            return painter.state
        }
        val success = load("file://${file.path}") as SuccessState
        assertEquals(4f to 3f, success.painter.intrinsicSize.run { width to height })
        assertEquals(2, success.result.request.scale) // fit content asks Coil to fit
        // A missing file gives ErrorState with no painter.
        assertNull((load("file:///missing.png") as ErrorState).painter)
    }

    @Test
    fun textFieldOpensAndClosesTheInputSessionWithFocus() {
        val focused = mutableStateOf(false)
        var holder: TextFieldStateHolder? = null
        compose.setContent {
            val service = LocalTextInputService.current!!
            val state = TextFieldStateHolder(TextFieldDelegate(TextStyle.Default, LocalDensity.current, LocalFontFamilyResolver.current))
            LaunchedEffect(Unit) {
                holder = state
                // watchInput follows the focused state: the session opens when it turns true and
                // closes when it turns false.
                state.watchInput(focused, service, ImeOptions.Default, InputFieldManager({ TextFieldValue("a") }, {}, {}))
            }
        }
        compose.waitForIdle()
        // Still unfocused, so no session yet.
        assertNull(holder!!.inputSession)
        focused.value = true
        compose.waitForIdle()
        assertNotNull(holder!!.inputSession)
        focused.value = false
        compose.waitForIdle()
        assertNull(holder!!.inputSession)
    }

    @Test
    fun clickShowsThePressAndCallsTheAction() {
        var taps = 0
        val seen = mutableListOf<Interaction>()
        val interactions = MutableInteractionSource()
        compose.setContent {
            // rememberUpdatedState lets the pointer block call the latest lambda without
            // restarting.
            val onClick = rememberUpdatedState<() -> Unit> { taps++ }
            val pressed = remember { mutableStateOf<PressInteraction.Press?>(null) }
            LaunchedEffect(Unit) { interactions.interactions.collect { seen += it } }
            Box(Modifier.size(40.dp).testTag("b").pointerInput(Unit) {
                // detectPressAndTap emits Press and then Release into interactions, and calls the
                // action.
                coroutineScope { detectPressAndTap(this, pressed, interactions, onClick) }
            })
        }
        compose.onNodeWithTag("b").performClick()
        compose.waitForIdle()
        assertEquals(1, taps)
        // One tap gives exactly one Press and one Release, by class name.
        assertEquals(listOf("Press", "Release"), seen.map { it.javaClass.simpleName })
    }
}
