/*
 * Callback for short and long clicks on an item, given its view and position.
 */
package chpt.ru.franchise.utility;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View v, int position);
    void onLongItemClick(View v, int position);
}
