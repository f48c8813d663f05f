/*
 * Stand-in for Google's flexbox layout, which no registry here serves: a ViewGroup that lays its
 * children out in a row.
 */
package com.google.android.flexbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FlexboxLayout extends LinearLayout {

    public FlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // flexWrap and other flexbox attributes are ignored here.
        setOrientation(HORIZONTAL);
    }
}
