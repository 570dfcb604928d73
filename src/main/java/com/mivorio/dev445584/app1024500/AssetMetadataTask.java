package com.mivorio.dev445584.app1024500;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a bundled track from the AssetFileDescriptor that getAssets().openFd gives,
 * closes it and hands the tags (or null) to its listener on the main thread.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // The stream closes the descriptor with it.
        try (InputStream in = files[0].createInputStream()) {
            return readTags(in, files[0].getLength());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
