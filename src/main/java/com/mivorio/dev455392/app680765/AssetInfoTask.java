package com.mivorio.dev455392.app680765;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track: its title and bitrate, or for a TrackInfoListener its artist, album and year. */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    private final TrackInfoListener trackInfoListener;
    private TrackInfo trackInfo;

    public AssetInfoTask(MetadataTask.ResultListener listener) {
        super(listener);
        trackInfoListener = null;
    }

    public AssetInfoTask(TrackInfoListener listener) {
        super(null);
        trackInfoListener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            if (trackInfoListener != null) {
                trackInfo = new TrackInfo();
                trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return null;
            }
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (title == null && bitrate == null) {
                return ShoutcastInfo.empty();
            }
            ShoutcastInfo info = new ShoutcastInfo(title);
            info.streamStatus = 1;
            info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException | RuntimeException ignored) {
                // already released
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (trackInfoListener == null) {
            super.onPostExecute(info);
        } else {
            trackInfoListener.onTrackInfoLoaded(trackInfo);
        }
    }

    @Override
    protected void onCancelled() {
        if (trackInfoListener == null) {
            super.onCancelled();
        }
    }
}
