/*
 * Restores a user's favorites from a backup, but only when the user has none yet, and reports
 * whether a non-empty backup was applied. The user's own backup is tried first, then the one under
 * the alternate key. The VOD, series and live catalogs are each loaded once and used to look up
 * the stream for each saved favorite. Live favorites go to a separate repository, while all other
 * types go to the main favorites repository.
 */
package app

import com.torbevio.cbplayer.core.favorites.FavoriteItem
import com.torbevio.cbplayer.core.favorites.FavoriteType
import com.torbevio.cbplayer.core.favorites.FavoritesBackupService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

internal class FavoritesRestoreCoroutine(
    private val service: FavoritesBackupService,
    private val userId: String,
    private val backupKey: String?,
) {
    suspend fun restore(): Boolean {
        return try {
            val existing = service.favoritesRepository.getAllFavorites(userId)
            // Any existing favorite stops the restore, so a backup is never merged into a list the
            // user already has.
            if (existing.isNotEmpty()) {
                return false
            }

            var backup = service.restoreBackup(userId)
            // Fall back to the backup stored under the other key when the user's own backup has nothing
            if (!(backup is BackupSuccess && backup.favorites.isNotEmpty())
                && backupKey != null
                && !backupKey.isBlank()
                && backupKey != userId
            ) {
                backup = service.restoreBackup(backupKey)
            }

            // After a fallback, this checks the alternate backup's result, not the user's own.
            when (backup) {
                is BackupSuccess -> {
                    val favorites = backup.favorites
                    if (favorites.isEmpty()) return false

                    // Live favorites are split off because they are stored as entries in their own
                    // repository, not as favorite items.
                    val nonLive = favorites.filter { it.type != FavoriteType.LIVE }
                    val live = favorites.filter { it.type == FavoriteType.LIVE }

                    // The first emission that is not Loading is used. If it is not a Success, the
                    // catalog becomes an empty list, and every VOD favorite is then skipped.
                    val vod = (service.xtreamRepository.getVodStreams(null).first { it !is RepositoryResult.Loading }
                        as? RepositoryResult.Success)?.data
                        as? List<VodStream> ?: emptyList()

                    val series = (service.xtreamRepository.getSeriesStreams(null).first { it !is RepositoryResult.Loading }
                        as? RepositoryResult.Success)?.data
                        as? List<SeriesStream> ?: emptyList()

                    val channels = (service.xtreamRepository.getLiveStreams(null).first { it !is RepositoryResult.Loading }
                        as? RepositoryResult.Success)?.data
                        as? List<ChannelInfo> ?: emptyList()


                    val favRepo = service.favoritesRepository
                    var restored = 0
                    var skipped = 0

                    for (fav in nonLive) {
                        try {
                            // addedAt is the restore time, not the original save time, so restored
                            // items all carry about the same timestamp.
                            val item = FavoriteItem(
                                streamId = fav.streamId,
                                type = fav.type,
                                title = fav.title,
                                posterUrl = fav.posterUrl,
                                logoUrl = null,
                                addedAt = System.currentTimeMillis(),
                                userId = userId,
                                isKids = fav.isKids,
                            )
                            when (fav.type) {
                                FavoriteType.VOD -> {
                                    // An empty catalog gives a null stream, so the favorite is
                                    // counted as skipped rather than added without its stream.
                                    val stream = vod.takeIf { it.isNotEmpty() }?.filterIsInstance<VodStream>()
                                        ?.find { it.streamId == fav.streamId }
                                    if (stream != null) {
                                        favRepo.addFavorite(item, stream)
                                        restored++
                                    } else {
                                        skipped++
                                    }
                                }
                                FavoriteType.SERIES -> {
                                    val stream = series.takeIf { it.isNotEmpty() }?.filterIsInstance<SeriesStream>()
                                        ?.find { it.streamId == fav.streamId }
                                    if (stream != null) {
                                        favRepo.addFavorite(item, series = stream)
                                        restored++
                                    } else {
                                        skipped++
                                    }
                                }
                                else -> {
                                    // Types other than VOD, SERIES and LIVE need no catalog match
                                    // and are added without a stream.
                                    favRepo.addFavorite(item, null, null)
                                    restored++
                                }
                            }
                        } catch (e: Exception) {
                            // A failure on one favorite only skips that item, and the loop goes on
                            // with the rest.
                            skipped++
                        }
                    }

                    val liveRepo = service.liveFavoritesRepository
                    for (fav in live) {
                        try {
                            // A missing channel still adds the entry, using the name and logo
                            // saved in the backup.
                            val channel = channels.takeIf { it.isNotEmpty() }?.filterIsInstance<ChannelInfo>()
                                ?.find { it.streamId == fav.streamId }
                            liveRepo.add(
                                LiveFavoriteEntry(
                                    streamId = fav.streamId,
                                    name = channel?.name ?: fav.title,
                                    logoUrl = channel?.logo?.takeIf { !it.isBlank() } ?: fav.logoUrl,
                                    addedAt = System.currentTimeMillis(),
                                    userId = userId,
                                    isKids = fav.isKids,
                                )
                            )
                            restored++
                        } catch (e: Exception) {
                            skipped++
                        }
                    }
                    // Returns true whenever the backup held favorites, even if every item was
                    // skipped.
                    true
                }
                is BackupFailure, is BackupEmpty -> false
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels, instead of being turned
            // into false by the general catch below.
            throw e
        } catch (e: Exception) {
            false
        }
    }
}
