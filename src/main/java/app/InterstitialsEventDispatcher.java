/*
 * Supplies a static handler for each HlsInterstitialsAdsLoader.Listener callback, taking the
 * listener as the first parameter followed by that callback's arguments. Every method body is
 * empty, so calling any of them ignores the listener and all arguments and returns without effect.
 * The shared leading parameters identify the media item and the ads id, and most handlers also
 * receive the ad group and the ad index within it.
 */
package app;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.hls.HlsInterstitialsAdsLoader;

import java.io.IOException;

import org.json.JSONObject;

public abstract class InterstitialsEventDispatcher {
    public static void onAdCompleted(
            HlsInterstitialsAdsLoader.Listener listener,
            MediaItem mediaItem,
            Object adsId,
            int groupIndex,
            int adIndex) {
    }

    public static void onAdEnded(
            HlsInterstitialsAdsLoader.Listener listener,
            MediaItem mediaItem,
            Object adsId,
            int groupIndex,
            int adIndex) {
    }

    public static void onAdLoadFailed(
            HlsInterstitialsAdsLoader.Listener listener,
            MediaItem mediaItem,
            Object adsId,
            int groupIndex,
            int adIndex,
            IOException error) {
    }

    /**
     * Receives a whole AdPlaybackState instead of a group and ad index; it is not read.
     */
    public static void onAdPlaybackStateChanged(
            HlsInterstitialsAdsLoader.Listener listener,
            MediaItem mediaItem,
            Object adsId,
            AdPlaybackState adPlaybackState) {
    }

    public static void onAdSkipped(
            HlsInterstitialsAdsLoader.Listener listener,
            MediaItem mediaItem,
            Object adsId,
            int groupIndex,
            int adIndex) {
    }

    /**
     * Receives an AdViewProvider with no group or ad index; it is ignored.
     */
    public static void onAdViewProviderChanged(
            HlsInterstitialsAdsLoader.Listener listener,
            MediaItem mediaItem,
            Object adsId,
            AdViewProvider adViewProvider) {
    }

    /**
     * Gets the asset list both parsed and as its JSON object; neither is used.
     */
    public static void onAssetListResponse(
            HlsInterstitialsAdsLoader.Listener listener,
            MediaItem mediaItem,
            Object adsId,
            int groupIndex,
            int adIndex,
            HlsInterstitialsAdsLoader.AssetList assetList,
            JSONObject json) {
    }

    /**
     * Besides the error, gets whether the load was canceled; both are ignored.
     */
    public static void onLoadError(
            HlsInterstitialsAdsLoader.Listener listener,
            MediaItem mediaItem,
            Object adsId,
            int groupIndex,
            int adIndex,
            IOException error,
            boolean wasCanceled) {
    }

    /**
     * Receives the new Timeline and no group or ad index; nothing is done with it.
     */
    public static void onTimelineChanged(
            HlsInterstitialsAdsLoader.Listener listener,
            MediaItem mediaItem,
            Object adsId,
            Timeline timeline) {
    }

    public static void onMetadata(
            HlsInterstitialsAdsLoader.Listener listener,
            MediaItem mediaItem,
            Object adsId,
            int groupIndex,
            int adIndex,
            Metadata metadata) {
    }

    public static void onAdLoaded(
            HlsInterstitialsAdsLoader.Listener listener,
            MediaItem mediaItem,
            Object adsId,
            int groupIndex,
            int adIndex) {
    }

    public static void onAdStarted(
            HlsInterstitialsAdsLoader.Listener listener,
            MediaItem mediaItem,
            Object adsId,
            int groupIndex,
            int adIndex) {
    }
}
