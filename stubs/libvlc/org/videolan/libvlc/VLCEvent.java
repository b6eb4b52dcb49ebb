package org.videolan.libvlc;

/**
 * Stand-in for LibVLC's event: its type and one argument.
 */
public class VLCEvent {
    public final int type;
    public final long arg1;

    protected VLCEvent(int type, long arg1) {
        this.type = type;
        this.arg1 = arg1;
    }
}
