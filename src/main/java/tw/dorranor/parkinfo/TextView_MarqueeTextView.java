/*
 * A TextView set to a single line with marquee ellipsizing and a repeat count of -1 (repeat
 * forever). It is marked selected and always reports itself focused, so the text keeps moving.
 */
package tw.dorranor.parkinfo;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView that keeps scrolling its text, focused or not.
 */
public class TextView_MarqueeTextView extends TextView {

    public TextView_MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        setSelected(true);
    }

    @Override
    public boolean isFocused() {
        // Always reports focus, so the marquee does not stop when another view takes focus.
        return true;
    }
}
