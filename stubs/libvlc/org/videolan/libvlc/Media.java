package org.videolan.libvlc;

import android.net.Uri;

/**
 * Stand-in for LibVLC's Media: the location of what a MediaPlayer plays.
 */
public class Media {
    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /**
     * Frees nothing, unlike LibVLC, where release drops the native media.
     */
    public void release() {
    }
}
