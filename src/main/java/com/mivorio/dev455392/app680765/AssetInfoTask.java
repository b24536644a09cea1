package com.mivorio.dev455392.app680765;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track, its artist, album and year, for a TrackInfoListener. */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    private final TrackInfoListener trackInfoListener;
    private TrackInfo trackInfo;

    public AssetInfoTask(TrackInfoListener listener) {
        super(null);
        trackInfoListener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            trackInfo = new TrackInfo();
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            // the listener gets null
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException | RuntimeException ignored) {
                // already released
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        trackInfoListener.onTrackInfoLoaded(trackInfo);
    }

    @Override
    protected void onCancelled() {
    }
}
