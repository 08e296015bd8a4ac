/*
 * Stand-in for the MarqueeView ticker library, which no registry here serves: a small working
 * ticker written for this project. It shows the given lines one after another, each coming in
 * and going out with the given animations.
 */
package com.sunfusheng.marqueeview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

public class MarqueeView extends ViewFlipper {
    private static final int LINE_MILLIS = 3000;

    /**
     * Only ViewFlipper's own attributes take effect, whereas the library reads its interval, text
     * size and colour from the layout.
     */
    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startWithList(List<String> lines, int inAnimResId, int outAnimResId) {
        stopFlipping();
        removeAllViews();
        for (String line : lines) {
            TextView text = new TextView(getContext());
            text.setText(line);
            text.setTextColor(Color.WHITE);
            text.setTextSize(24);
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            addView(text);
        }
        setInAnimation(getContext(), inAnimResId);
        setOutAnimation(getContext(), outAnimResId);
        setFlipInterval(LINE_MILLIS);
        if (lines.size() > 1) {
            startFlipping();
        }
    }
}
