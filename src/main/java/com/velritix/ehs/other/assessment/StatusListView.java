/*
 * A ListView that always measures its full content height, so all rows show at once instead of
 * scrolling inside it.
 */
package com.velritix.ehs.other.assessment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class StatusListView extends ListView {
    public StatusListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusListView(Context context) {
        super(context);
    }

    public StatusListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the largest possible height so all rows are laid out
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);
        // The size is shifted right by two because a MeasureSpec keeps its mode in the top two
        // bits, which leaves 30 bits for the size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
