/*
 * Static wrappers with no state, each acting only on its arguments. Most forward to a single
 * platform or AndroidX call with fixed values: surface visibility and layer changes in a
 * SurfaceControl transaction, image readers for GPU use, bottom insets, popup window flags, a VPN
 * builder flag and saving styleable attributes.
 */
package app.vpn.channel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.net.VpnService;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowInsets;
import android.widget.PopupWindow;

import androidx.appcompat.widget.ButtonBarLayout;

/** Статические обёртки над вызовами платформенных API. */
public abstract class SurfaceApiHelper {
    /**
     * Like the other transaction helpers, this only records the change; it takes effect when the
     * transaction is applied.
     */
    public static void showSurface(SurfaceControl.Transaction transaction, SurfaceControl control) {
        transaction.setVisibility(control, true);
    }

    /**
     * Only the bottom edge is nonzero; left, top and right are all zero.
     */
    public static Insets bottomInsets(int bottom) {
        return Insets.of(0, 0, 0, bottom);
    }

    /**
     * RGBA_8888 buffers that the GPU can both sample and render into; the two usage flags are
     * combined with a bitwise OR.
     */
    public static ImageReader createImageReader(int width, int height) {
        // Up to 3 images.
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static Surface createSurface(SurfaceControl control) {
        return new Surface(control);
    }

    public static SurfaceControl.Builder newSurfaceControlBuilder() {
        return new SurfaceControl.Builder();
    }

    public static SurfaceControl.Transaction newSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static WindowInsets.Builder newWindowInsetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void doNothing() {
    }

    /**
     * Marks the network built by this VPN builder as not metered.
     */
    public static void setNotMetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void hideSurface(SurfaceControl.Transaction transaction, SurfaceControl control) {
        transaction.setVisibility(control, false);
    }

    public static void disableTouchModal(PopupWindow window) {
        window.setTouchModal(false);
    }

    /**
     * The two trailing zeros pass no default style attribute and no default style resource, so
     * only data from attributeSet and typedArray is recorded.
     */
    public static void saveStyleableAttributes(ButtonBarLayout layout, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray) {
        layout.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, 0, 0);
    }

    public static void setClippedToScreen(PopupWindow window) {
        window.setIsClippedToScreen(true);
    }

    /**
     * Opaque PRIVATE-format buffers with only the GPU sampling usage flag; unlike
     * createImageReader, no color output flag is set.
     */
    public static ImageReader createPrivateImageReader(int width, int height) {
        // Up to 7 images.
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 7,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    /**
     * Layer 1000 orders this surface above siblings in the same parent that have lower layer
     * values.
     */
    public static void setSurfaceLayer(SurfaceControl.Transaction transaction, SurfaceControl control) {
        transaction.setLayer(control, 1000);
    }
}
