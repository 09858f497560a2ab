/*
 * Callback interface that receives a Typeface once it has been loaded.
 */
package app.vpn.channel;

import android.graphics.Typeface;

/** Получатель загруженного Typeface. */
public interface TypefaceCallback {
    void onTypefaceLoaded(Typeface typeface);
}
