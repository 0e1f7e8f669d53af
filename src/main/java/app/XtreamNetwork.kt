/*
 * Fetches categories and streams from a panel's player_api.php and maps the parsed items to the
 * cached catalog protos. Each NetworkRepository getter returns a cold Flow built by load, which
 * emits Loading, picks the credentials (the given ones, or else the active account's from
 * AccountsStore), runs fetch on Dispatchers.IO and then emits one Success holding the list or one
 * Error. fetch raises FatalNetworkException for HTTP 401 or 403 and for a user_info object whose
 * auth is "0". Other failures come from the status check or from JSON parsing. The Gson classes
 * keep every field nullable, and the to…Catalog extensions require the id and write empty strings
 * for the other missing fields.
 */
package app

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.torbevio.cbplayer.core.cache.XtreamCatalogCategory
import com.torbevio.cbplayer.core.cache.XtreamCatalogChannel
import com.torbevio.cbplayer.core.cache.XtreamCatalogMovie
import com.torbevio.cbplayer.core.cache.XtreamCatalogSeries
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Result of a repository load: Loading first, then Success or Error. */
sealed class RepositoryResult<out T> {
    /**
     * Untyped, so callers can test for it without a type argument; value reads it typed. It is a
     * RepositoryResult<Any?>: after `is Success` on a RepositoryResult<T>, value then reads as T
     * (with <Nothing> it read as Nothing and threw KotlinNothingValueException).
     */
    data class Success(val data: Any?) : RepositoryResult<Any?>()

    /**
     * message is what callers show; load fills it with a fixed text when no account is active, and
     * otherwise with the exception's message, keeping the exception in throwable.
     */
    data class Error(val message: String, val throwable: Throwable? = null) : RepositoryResult<Nothing>()

    /**
     * Emitted first by every flow from load, before any credential lookup or request.
     */
    data object Loading : RepositoryResult<Nothing>()
}

/** The data of a Success, as the type of the result it was emitted as. */
@Suppress("UNCHECKED_CAST")
val <T> RepositoryResult<T>.value: T
    get() = (this as RepositoryResult.Success).data as T

/** The server refused the account's credentials: retrying will not help, so the user signs out. */
class FatalNetworkException(message: String) : AuthException(message)

/**
 * fetch trims serverUrl and username and drops trailing slashes from serverUrl, but it sends
 * password exactly as given.
 */
data class XtreamCredentials(val serverUrl: String, val username: String, val password: String)

/**
 * Gson leaves keys that are absent from the JSON as null, so every field here may be null.
 */
class XtreamCategory(
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("category_name") val categoryName: String? = null,
)

/** A live channel of get_live_streams. */
class LiveStream(
    @SerializedName("stream_id") val streamId: Int? = null,
    val name: String? = null,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("epg_channel_id") val epgChannelId: String? = null,
) {
    /**
     * Another name for stream_icon; both read the same value.
     */
    val logo: String? get() = streamIcon
}

/**
 * ChannelInfo and LiveStream are one type, so either name accepts the same JSON.
 */
typealias ChannelInfo = LiveStream

/** A movie of get_vod_streams. */
class VodStream(
    @SerializedName("stream_id") val streamId: Int? = null,
    val name: String? = null,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    val rating: String? = null,
)

/** A series of get_series. */
class SeriesInfo(
    @SerializedName("series_id") val seriesId: Int? = null,
    val name: String? = null,
    val cover: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    val rating: String? = null,
) {
    /**
     * Lets a series be read through the same property name as a movie or channel; the value is
     * series_id.
     */
    val streamId: Int? get() = seriesId
}

typealias SeriesStream = SeriesInfo

/**
 * Protobuf builders reject null strings, so each missing field is stored as an empty string.
 */
fun XtreamCategory.toCatalogCategory(): XtreamCatalogCategory = XtreamCatalogCategory.newBuilder()
    .setCategoryId(categoryId.orEmpty())
    .setCategoryName(categoryName.orEmpty())
    .build()

/**
 * checkNotNull throws IllegalStateException when stream_id was absent, so a channel without an id
 * fails conversion instead of being cached under a default id.
 */
fun LiveStream.toCatalogChannel(): XtreamCatalogChannel = XtreamCatalogChannel.newBuilder()
    .setStreamId(checkNotNull(streamId) { "stream_id ausente" })
    .setName(name.orEmpty())
    .setIcon(streamIcon.orEmpty())
    .setCategoryId(categoryId.orEmpty())
    .setEpgChannelId(epgChannelId.orEmpty())
    .build()

/**
 * Same rule as channels: stream_id is required, and a missing rating or container extension is
 * stored as empty.
 */
fun VodStream.toCatalogMovie(): XtreamCatalogMovie = XtreamCatalogMovie.newBuilder()
    .setStreamId(checkNotNull(streamId) { "stream_id ausente" })
    .setName(name.orEmpty())
    .setIcon(streamIcon.orEmpty())
    .setCategoryId(categoryId.orEmpty())
    .setContainerExtension(containerExtension.orEmpty())
    .setRating(rating.orEmpty())
    .build()

/**
 * series_id is required; the other fields become empty strings when missing.
 */
fun SeriesInfo.toCatalogSeries(): XtreamCatalogSeries = XtreamCatalogSeries.newBuilder()
    .setSeriesId(checkNotNull(seriesId) { "series_id ausente" })
    .setName(name.orEmpty())
    .setCover(cover.orEmpty())
    .setCategoryId(categoryId.orEmpty())
    .setRating(rating.orEmpty())
    .build()

/**
 * Xtream player_api.php over OkHttp. Null credentials mean the active account's.
 */
class NetworkRepository(
    private val accountsStore: AccountsStore,
    private val client: OkHttpClient = OkHttpClient(),
) {
    // Parses array bodies into the element type that each request's TypeToken carries.
    private val gson = Gson()

    // The anonymous TypeToken subclass keeps List<XtreamCategory> at runtime, which Gson needs to
    // build typed items rather than maps.
    fun getLiveCategories(credentials: XtreamCredentials?) =
        load(credentials, "get_live_categories", object : TypeToken<List<XtreamCategory>>() {})

    fun getVodCategories(credentials: XtreamCredentials?) =
        load(credentials, "get_vod_categories", object : TypeToken<List<XtreamCategory>>() {})

    fun getSeriesCategories(credentials: XtreamCredentials?) =
        load(credentials, "get_series_categories", object : TypeToken<List<XtreamCategory>>() {})

    fun getLiveStreams(credentials: XtreamCredentials?) =
        load(credentials, "get_live_streams", object : TypeToken<List<LiveStream>>() {})

    fun getVodStreams(credentials: XtreamCredentials?) =
        load(credentials, "get_vod_streams", object : TypeToken<List<VodStream>>() {})

    fun getSeries(credentials: XtreamCredentials?) =
        load(credentials, "get_series", object : TypeToken<List<SeriesInfo>>() {})

    // Sends the same get_series request, because SeriesStream is SeriesInfo.
    fun getSeriesStreams(credentials: XtreamCredentials?) = getSeries(credentials)

    // Nothing runs until the flow is collected. Each collection sends a new request and emits
    // Loading and then one result.
    private fun <T> load(
        credentials: XtreamCredentials?,
        action: String,
        type: TypeToken<List<T>>,
    ): Flow<RepositoryResult<List<T>>> = flow {
        emit(RepositoryResult.Loading)
        val result: RepositoryResult<List<T>> = try {
            // Credentials passed in take precedence; otherwise the active account is read when the
            // flow is collected, not when it is built.
            val creds = credentials ?: activeCredentials()
            // Without usable credentials, the flow emits an Error and sends no request.
            if (creds == null) {
                RepositoryResult.Error("Nenhuma conta ativa")
            } else {
                // Success is a RepositoryResult<Any?>, so it is cast to the list result type, and
                // value reads data back as the list.
                @Suppress("UNCHECKED_CAST")
                (RepositoryResult.Success(withContext(Dispatchers.IO) { fetch(creds, action, type) }) as RepositoryResult<List<T>>)
            }
        } catch (e: CancellationException) {
            // Kotlin's CancellationException is an Exception, so without this rethrow the branch
            // below would turn a cancelled load into an Error emission.
            throw e
        } catch (e: Exception) {
            // Examples of what lands here are a malformed URL, HTTP and IO failures, and bad JSON;
            // the throwable is kept so callers can check its type.
            RepositoryResult.Error(e.message ?: "Falha ao carregar dados", e)
        }
        emit(result)
    }

    private suspend fun activeCredentials(): XtreamCredentials? {
        // The account is looked up on every load that has no credentials.
        val account = accountsStore.getActiveAccount() ?: return null
        // A blank server URL counts as having no account, so it gives the fixed Error instead of a
        // URL parse failure.
        if (account.serverUrl.isBlank()) return null
        return XtreamCredentials(account.serverUrl, account.username, account.password)
    }

    // Blocking call; load runs it on Dispatchers.IO.
    private fun <T> fetch(credentials: XtreamCredentials, action: String, type: TypeToken<List<T>>): List<T> {
        // toHttpUrl throws IllegalArgumentException for a server URL without an http or https
        // scheme.
        val url = credentials.serverUrl.trim().trimEnd('/').toHttpUrl().newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", credentials.username.trim())
            .addQueryParameter("password", credentials.password)
            .addQueryParameter("action", action)
            .build()
        // use closes the response on every return and throw.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.code == 401 || response.code == 403) {
                // 401 and 403 are checked before the generic status check, so refused credentials
                // are never reported as a plain IOException.
                throw FatalNetworkException("Credenciais recusadas pelo servidor (HTTP ${response.code})")
            }
            if (!response.isSuccessful) {
                // Any other status outside 2xx becomes an IOException naming the action.
                throw IOException("HTTP ${response.code} em $action")
            }
            // A missing or whitespace-only body counts as an empty list, not as an error.
            val body = response.body?.string()?.trim().orEmpty()
            if (body.isEmpty()) return emptyList()
            // Malformed text makes parseString throw a JsonSyntaxException.
            val json = JsonParser.parseString(body)
            if (json.isJsonArray) {
                return gson.fromJson(json, type.type) ?: emptyList()
            }
            // An object instead of a list: user_info with auth 0 means the account was refused.
            val auth = json.takeIf { it.isJsonObject }?.asJsonObject?.getAsJsonObject("user_info")?.get("auth")
            // asString reads both a number and a string, so auth 0 and auth "0" are both refused.
            if (auth != null && !auth.isJsonNull && auth.asString == "0") {
                throw FatalNetworkException("Conta recusada pelo servidor")
            }
            // Any other object, for example one with auth 1, yields an empty list.
            return emptyList()
        }
    }
}
