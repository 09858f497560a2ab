package h;

import android.graphics.Typeface;

/** Получатель загруженного Typeface. */
public interface s_2 {
    void b(Typeface typeface);
}
