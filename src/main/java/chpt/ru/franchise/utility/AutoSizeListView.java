/*
 * A ListView that measures itself tall enough to show every row. onMeasure throws away the height
 * spec the parent passes in, so a parent that would limit the height no longer caps the list.
 */
package chpt.ru.franchise.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AutoSizeListView extends ListView {

    public AutoSizeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSizeListView(Context context) {
        super(context);
    }

    public AutoSizeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the list take as much height as it needs to show all rows
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The shifted MAX_VALUE above fits in the 30 bits MeasureSpec keeps for the size, because
        // its top two bits carry the mode.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
