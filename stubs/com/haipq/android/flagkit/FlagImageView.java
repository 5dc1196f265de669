/*
 * Stand-in for the flag library's FlagImageView, which no package registry serves here. It draws
 * no flag: setCountryCode shows a plain solid placeholder whose colour differs from country to
 * country, and keeps the code as the content description.
 */
package com.haipq.android.flagkit;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FlagImageView extends ImageView {

    public FlagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountryCode(String countryCode) {
        setContentDescription(countryCode);
        // Spreads the code's hash so that close codes get far apart colours.
        setImageDrawable(new ColorDrawable(0xFF000000 | ((countryCode.hashCode() * 0x9E3779B1) >>> 8)));
    }
}
