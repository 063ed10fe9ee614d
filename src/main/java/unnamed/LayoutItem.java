package unnamed;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * One built element of a JSON layout: its view and the layout parameters it is added with.
 */
public final class LayoutItem {
    public final View view;
    public final RelativeLayout.LayoutParams params;

    public LayoutItem(View view, RelativeLayout.LayoutParams params) {
        this.view = view;
        this.params = params;
    }
}
