/*
 * Robolectric tests. The first checks that the SurfaceApiHelper wrappers leave the expected state
 * on real platform objects. The second checks that running a VpnBackgroundTask hands its Typeface
 * to the callback.
 */
package app.vpn.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.media.ImageReader;
import android.net.VpnService;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Test
    public void wrappersMakeThePlatformCalls() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(Insets.of(0, 0, 0, 24), SurfaceApiHelper.bottomInsets(24));
        PopupWindow window = new PopupWindow(context);
        SurfaceApiHelper.disableTouchModal(window);
        SurfaceApiHelper.setClippedToScreen(window);
        assertFalse(window.isTouchModal());
        assertTrue(window.isClippedToScreen());
        ImageReader reader = SurfaceApiHelper.createImageReader(640, 480);
        assertEquals(480, reader.getHeight());
        // A new reader is expected to allow three images at once; only the height is compared, not
        // the width.
        assertEquals(3, reader.getMaxImages());
        VpnService.Builder builder = new VpnService().new Builder();
        SurfaceApiHelper.setNotMetered(builder);
        // VpnService.Builder has no getter for metering, so the test reads the hidden
        // mConfig.isMetered field by reflection.
        assertEquals(false, ReflectionHelpers.getField(ReflectionHelpers.getField(builder, "mConfig"), "isMetered"));
    }

    @Test
    public void typefaceGoesToTheCallback() {
        List<Typeface> received = new ArrayList<>();
        // The cast gives the method reference its target type. run() is called directly on the
        // test thread, so the list is filled before the assertion.
        new VpnBackgroundTask(1, (TypefaceCallback) received::add, Typeface.MONOSPACE).run();
        assertEquals(List.of(Typeface.MONOSPACE), received);
    }
}
