package screencapture;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the phone's screen capture (MediaProjection), a Robolectric shadow applied wherever
 * the app runs under Robolectric (start and tests, through robolectric.properties). A projection
 * made from the consent's token gives virtual displays of the asked size from Robolectric's
 * DisplayManager and shows each on the surface it was given, so an encoder's input surface gets
 * the screen's frames (see ShadowScreenEncoder); stop ends the displays, then the projection.
 */
@Implements(MediaProjection.class)
public class ShadowScreenProjection {
    @RealObject
    private MediaProjection projection;
    private final List<VirtualDisplay> displays = new ArrayList<>();

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        DisplayManager manager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        VirtualDisplay display = manager.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
        synchronized (displays) {
            displays.add(display);
        }
        ShadowScreenEncoder.show(surface);
        return display;
    }

    @Implementation
    protected void stop() {
        // Unlike Android, where stopping a projection leaves each virtual display for the app to
        // release, this stop releases every display it made before the real stop runs.
        synchronized (displays) {
            for (VirtualDisplay display : displays) {
                ShadowScreenEncoder.hide(display.getSurface());
                display.release();
            }
            displays.clear();
        }
        reflector(ProjectionReflector.class, projection).stop();
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        void stop();
    }
}
