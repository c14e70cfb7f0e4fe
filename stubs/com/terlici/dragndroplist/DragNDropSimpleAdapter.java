// Stand-in for the DragNDropList library (not served here): only the members MainActivity calls.
// A SimpleAdapter whose rows carry a drag handle; a drop moves the row within its data.
package com.terlici.dragndroplist;

import android.content.Context;
import android.widget.SimpleAdapter;
import java.util.List;
import java.util.Map;

public class DragNDropSimpleAdapter extends SimpleAdapter {
    private final List<Map<String, Object>> data;
    private final int handler;

    @SuppressWarnings("unchecked")
    public DragNDropSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                                  String[] from, int[] to, int handler) {
        super(context, data, resource, from, to);
        this.data = (List<Map<String, Object>>) data;
        this.handler = handler;
    }

    /** The id of the view in each row that starts a drag. */
    public int getDragHandler() {
        return handler;
    }

    /** Moves the row at startPosition to endPosition. */
    public void onItemDrop(int startPosition, int endPosition) {
        data.add(endPosition, data.remove(startPosition));
        notifyDataSetChanged();
    }
}
