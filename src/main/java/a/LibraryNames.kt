// Library code names used by CBPlayerApplication: thin classes and typealiases under short names
// that hand on to AndroidX lifecycle, kotlinx.coroutines, OkHttp and Coil, with only the members
// the app calls.
package a

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.BitmapFactoryDecoder
import coil.decode.Decoder
import coil.disk.DiskCache
import coil.fetch.Fetcher
import coil.intercept.Interceptor
import coil.key.Keyer
import coil.map.Mapper
import coil.memory.MemoryCache
import coil.request.CachePolicy
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Call

/** androidx.lifecycle.DefaultLifecycleObserver. */
typealias s60 = androidx.lifecycle.DefaultLifecycleObserver

/** androidx.lifecycle.LifecycleOwner. */
typealias z61 = androidx.lifecycle.LifecycleOwner

/** kotlinx.coroutines.Job. */
typealias wy0 = Job

/** okhttp3.OkHttpClient. */
typealias tq1 = okhttp3.OkHttpClient

/** coil.ImageLoader. */
typealias uu0 = ImageLoader

/** j = CoroutineScope(context); ı = an immutable copy of a list. */
object tg {
    fun j(context: CoroutineContext): CoroutineScope = CoroutineScope(context)

    fun ı(list: List<Any?>): List<Any?> = list.toList()
}

/** D = context plus context; z = launch. */
object r01 {
    fun D(first: CoroutineContext, second: CoroutineContext): CoroutineContext = first + second

    /**
     * Launches [block] in [scope], on [context] when given. The mask of the default arguments is not
     * used: a null context is the default one, and the start is always the default.
     */
    fun z(
        scope: CoroutineScope,
        context: CoroutineContext?,
        block: suspend (CoroutineScope) -> Any?,
        @Suppress("UNUSED_PARAMETER") mask: Int,
    ): wy0 = scope.launch(context ?: EmptyCoroutineContext) { block(this) }
}

/** n = SupervisorJob(). */
object c11 {
    fun n(): CompletableJob = SupervisorJob()
}

/** o = Dispatchers.Main. */
object og1 {
    val o: CoroutineDispatcher get() = Dispatchers.Main
}

/** O = Dispatchers.IO. */
object m90 {
    val O: CoroutineDispatcher get() = Dispatchers.IO
}

/** ProcessLifecycleOwner: j is the process's owner, g its lifecycle. */
class r32 private constructor(val g: LifecycleHandle) {
    companion object {
        val j: r32 get() = r32(LifecycleHandle(ProcessLifecycleOwner.get().lifecycle))
    }
}

/** Lifecycle: o = addObserver. */
class LifecycleHandle(private val lifecycle: Lifecycle) {
    fun o(observer: LifecycleObserver) = lifecycle.addObserver(observer)
}

/**
 * ImageLoader.Builder: a_3 the call factory, b the components, l the memory cache, I the disk
 * cache, O the default request options; O(ms) sets the crossfade, o() builds the loader.
 */
class tu0(context: Context) {
    private val builder = ImageLoader.Builder(context)
    var a_3: hw0? = null
    var b: ys? = null
    var l: ht2? = null
    var I: ht2? = null
    var O: a70 = a70()

    fun O(durationMillis: Int) {
        builder.crossfade(durationMillis)
    }

    fun o(): uu0 {
        a_3?.let { factory -> builder.callFactory { factory.value } }
        b?.let { builder.components(it.registry) }
        l?.let { cache -> builder.memoryCache { cache.value as MemoryCache } }
        I?.let { cache -> builder.diskCache { cache.value as DiskCache } }
        return builder.diskCachePolicy(O.diskCachePolicy).build()
    }
}

/** The call factory, taken lazily from an OkHttpClient. */
class hw0(client: tq1) : Lazy<Call.Factory> by lazyOf(client)

/** A lazy value made by its initializer on first use (kotlin.Lazy). */
class ht2(initializer: () -> Any) : Lazy<Any> by lazy(initializer)

/** ComponentRegistry from its five lists: interceptors, mappers, keyers, fetcher and decoder factories. */
class ys(
    interceptors: List<Any?>,
    mappers: List<Any?>,
    keyers: List<Any?>,
    fetcherFactories: List<Any?>,
    decoderFactories: List<Any?>,
) {
    @Suppress("UNCHECKED_CAST")
    val registry: ComponentRegistry = ComponentRegistry.Builder().apply {
        interceptors.forEach { add(it as Interceptor) }
        mappers.forEach { val (mapper, type) = it as Pair<Mapper<Any, Any>, Class<Any>>; add(mapper, type) }
        keyers.forEach { val (keyer, type) = it as Pair<Keyer<Any>, Class<Any>>; add(keyer, type) }
        fetcherFactories.forEach { val (factory, type) = it as Pair<Fetcher.Factory<Any>, Class<Any>>; add(factory, type) }
        decoderFactories.forEach { add(it as Decoder.Factory) }
    }.build()
}

/** The BitmapFactory decoder factory (coil.decode.BitmapFactoryDecoder.Factory). */
typealias zs2 = BitmapFactoryDecoder.Factory

/** Default request options (coil.request.DefaultRequestOptions): the part the app sets, the disk cache policy. */
class a70(val diskCachePolicy: CachePolicy = CachePolicy.ENABLED) {
    companion object {
        /**
         * copy: only the disk cache policy is given (mask), as its ordinal + 1, 0 keeping the
         * current one.
         */
        fun o(
            options: a70,
            @Suppress("UNUSED_PARAMETER") unused: Any?,
            diskCachePolicy: Int,
            @Suppress("UNUSED_PARAMETER") mask: Int,
        ): a70 = if (diskCachePolicy == 0) options else a70(CachePolicy.values()[diskCachePolicy - 1])
    }
}
