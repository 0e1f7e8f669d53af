/*
 * Builds image loads as ImageLoadRequest values, runs them through Coil in ImageLoaderImpl, and
 * wraps Coil's outcome as ImageLoadSuccess or ImageLoadError. ImagePainter holds a PainterState
 * that onDraw paints, and it records each drawn size in drawSize. PainterTarget acts as a
 * request's target and size resolver: it sets the loading state when a load starts, and it holds
 * back Coil's size lookup until that drawn size is usable. Builder fills an unset scale or
 * precision from the request's DefinedOptions before the request runs.
 */
package app

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.core.graphics.drawable.toBitmap
import coil.ImageLoader
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Precision
import coil.size.Scale
import coil.size.SizeResolver
import coil.target.Target
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import coil.size.Size as CoilSize

/** The content scales that make an image fit inside its bounds. */
object ScaleModes {
    val FIT: ContentScale = ContentScale.Fit
    val INSIDE: ContentScale = ContentScale.Inside
}

/** What the request itself set: 0 means left undefined; scale 1 fill, 2 fit; precision 1 exact, 2 inexact, 3 automatic. */
class DefinedOptions(val sizeResolver: Any? = null, val scale: Int = 0, val precision: Int = 0)

/** An image to load; run by an ImageLoaderImpl through Coil. */
class ImageLoadRequest(
    val context: Context,
    val data: Any?,
    val defined: DefinedOptions = DefinedOptions(),
    val target: Any? = null,
    val sizeResolver: Any? = null,
    val scale: Int = 0,
    val precision: Int = 0,
) {
    class Builder(private val request: ImageLoadRequest) {
        var target: Any? = request.target
        var targetKey: Any? = null
        var targetTag: Any? = null
        var targetFlags: Int = 0
        var sizeResolver: Any? = request.sizeResolver ?: request.defined.sizeResolver
        /**
         * A nonzero request value wins, else the defined one is used; for example, scale 0 with a
         * defined scale of 2 gives 2, which execute maps to fit.
         */
        var scale: Int = request.scale.takeIf { it != 0 } ?: request.defined.scale
        var precision: Int = request.precision.takeIf { it != 0 } ?: request.defined.precision

        fun build(): ImageLoadRequest =
            ImageLoadRequest(request.context, request.data, request.defined, target, sizeResolver, scale, precision)
    }

    companion object {
        fun newBuilder(request: ImageLoadRequest): Builder = Builder(request)
    }
}

sealed class ImageLoadResult {
    abstract val request: ImageLoadRequest
}

class ImageLoadSuccess(val drawable: Drawable, override val request: ImageLoadRequest) : ImageLoadResult()

class ImageLoadError(val drawable: Drawable?, override val request: ImageLoadRequest, val throwable: Throwable) : ImageLoadResult()

/** Something that loads images. */
interface ImageLoaderApi {
    suspend fun execute(request: ImageLoadRequest): ImageLoadResult
}

/** Loads with Coil's ImageLoader. */
class ImageLoaderImpl(private val loader: ImageLoader) : ImageLoaderApi {
    override suspend fun execute(request: ImageLoadRequest): ImageLoadResult {
        // Scale 2 becomes FIT and any other value, 0 included, becomes FILL; a precision other
        // than 1 or 2 becomes AUTOMATIC.
        val builder = ImageRequest.Builder(request.context)
            .data(request.data)
            .scale(if (request.scale == 2) Scale.FIT else Scale.FILL)
            .precision(
                when (request.precision) {
                    1 -> Precision.EXACT
                    2 -> Precision.INEXACT
                    else -> Precision.AUTOMATIC
                },
            )
        (request.target as? Target)?.let { builder.target(it) }
        (request.sizeResolver as? SizeResolver)?.let { builder.size(it) }
        // Target and size are passed on only when the stored objects are Coil types, so other
        // values leave Coil's defaults in place. Coil's result is either a success or an error, so
        // the when needs no else, and an error keeps the error drawable even when it is null.
        return when (val result = loader.execute(builder.build())) {
            is SuccessResult -> ImageLoadSuccess(result.drawable, request)
            is ErrorResult -> ImageLoadError(result.drawable, request, result.throwable)
        }
    }
}

/** What an ImagePainter shows. */
sealed class PainterState {
    abstract val painter: Painter?
}

data object EmptyState : PainterState() {
    override val painter: Painter? get() = null
}

class LoadingState(override val painter: Painter?) : PainterState()

class SuccessState(override val painter: Painter, val result: ImageLoadSuccess) : PainterState()

class ErrorState(override val painter: Painter?, val result: ImageLoadError) : PainterState()

/** Shows the painter's loading state and sizes the request by the painter's drawn size. */
class PainterTarget(private val painter: ImagePainter) : Target, SizeResolver {
    override fun onStart(placeholder: Drawable?) {
        // A null placeholder gives a loading state with no painter, so nothing is drawn until a
        // later state arrives.
        painter.state = LoadingState(placeholder?.let { painter.toPainter(it) })
    }

    override suspend fun size(): CoilSize {
        // Suspends until onDraw has stored a real size, since each draw updates the flow. Sizes
        // under half a pixel are skipped; a 0.7 by 120.4 size passes and becomes 1 by 120 after
        // truncation and the floor of 1.
        val drawn = painter.drawSize.first { it.isSpecified() }
        return CoilSize(drawn.width.toInt().coerceAtLeast(1), drawn.height.toInt().coerceAtLeast(1))
    }

    private fun Size.isSpecified(): Boolean = this != Size.Unspecified && width >= 0.5f && height >= 0.5f
}

/** A painter that loads its image (SuspendTask kind 4) and draws whatever state it reached. */
class ImagePainter(loader: ImageLoaderApi, val contentScale: ContentScale) : Painter() {
    val loaderState = mutableStateOf(loader)
    var state: PainterState by mutableStateOf(EmptyState)
    internal val drawSize = MutableStateFlow(Size.Unspecified)

    /**
     * Follows the current state's painter, so it is Unspecified while the state is empty or has no
     * painter.
     */
    override val intrinsicSize: Size get() = state.painter?.intrinsicSize ?: Size.Unspecified

    override fun DrawScope.onDraw() {
        // Writing the size on every draw is what lets PainterTarget.size return, so a load waits
        // until the first draw has happened.
        drawSize.value = size
        state.painter?.let { with(it) { draw(size) } }
    }

    fun toPainter(drawable: Drawable): Painter =
        BitmapPainter((if (drawable is BitmapDrawable) drawable.bitmap else drawable.toBitmap()).asImageBitmap())

    suspend fun load(scope: CoroutineScope, request: ImageLoadRequest) {
        // The task's result must be a PainterState or the cast throws; storing it in the
        // Compose-backed state makes onDraw paint it.
        state = SuspendTask(this, 4).invoke(request) as PainterState
    }
}
