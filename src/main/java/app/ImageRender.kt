package app

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Encoded image bytes to decode. */
class ImageSource(val bytes: ByteArray)

/** How a decoded image is stored. */
class ImageOptions(val config: Bitmap.Config)

/** Where a decoded bitmap goes. */
fun interface ImageTarget {
    fun onBitmap(bitmap: Bitmap)
}

/** Told whether a decode worked. */
interface ImageListener {
    fun onSuccess(bitmap: Bitmap)

    fun onError(error: Throwable)
}

/** Decodes a source with the given config; mutable asks for a bitmap that can be drawn on. */
class ImageRenderTask(
    private val source: ImageSource,
    private val config: Bitmap.Config,
    private val sampleSize: Int,
    @Suppress("UNUSED_PARAMETER") origin: ImageSource,
    private val target: ImageTarget,
    private val listener: ImageListener,
    private val mutable: Boolean,
) {
    fun render(input: ImageSource): Bitmap? {
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = config
            inMutable = mutable
            if (sampleSize > 0) inSampleSize = sampleSize
        }
        val bitmap = BitmapFactory.decodeByteArray(input.bytes, 0, input.bytes.size, options)
        if (bitmap == null) {
            listener.onError(IllegalArgumentException("Imagem inválida"))
            return null
        }
        target.onBitmap(bitmap)
        listener.onSuccess(bitmap)
        return bitmap
    }
}
