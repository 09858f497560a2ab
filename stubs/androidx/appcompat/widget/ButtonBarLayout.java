// Stand-in for appcompat's ButtonBarLayout (appcompat is not served by any registry here).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A plain LinearLayout here; appcompat's ButtonBarLayout also stacks its buttons vertically when
 * they don't fit.
 */
public class ButtonBarLayout extends LinearLayout {
    public ButtonBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
