/*
 * A ListView that always measures at the full height of its rows, so it can sit inside a scrolling
 * parent without scrolling on its own.
 */
package com.velritix.ehs.other.instruction;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class InstructionItemListView extends ListView {
    public InstructionItemListView(Context context, AttributeSet attributeSet){
        super(context,attributeSet);
    }

    public InstructionItemListView(Context context){
        super(context);
    }
    public InstructionItemListView(Context context,AttributeSet attributeSet, int defStyle){
        super(context,attributeSet,defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits, so the largest size that fits is
        // Integer.MAX_VALUE >> 2; AT_MOST with that bound lets the list measure every row.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
