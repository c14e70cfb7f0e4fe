// Stand-in for the DragNDropList library (not served here): only the members MainActivity calls.
// A ListView whose rows are dragged by their handle: a press on a row's handle starts the drag, and
// the release moves the row to the position under it and tells the listener both positions.
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {
    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private DragNDropSimpleAdapter adapter;
    private OnItemDragNDropListener listener;
    private int dragPosition = INVALID_POSITION;
    private View dragView;

    public DragNDropListView(Context context) {
        super(context);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragNDropAdapter(DragNDropSimpleAdapter adapter) {
        this.adapter = adapter;
        setAdapter(adapter);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                int position = pointToPosition(x, y);
                View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                View handle = row == null || adapter == null ? null : row.findViewById(adapter.getDragHandler());
                if (handle != null) {
                    Rect hit = new Rect();
                    handle.getHitRect(hit);
                    hit.offset(row.getLeft(), row.getTop());
                    if (hit.contains(x, y)) {
                        dragPosition = position;
                        dragView = row;
                        if (listener != null) {
                            listener.onItemDrag(this, row, position, getItemIdAtPosition(position));
                        }
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragPosition != INVALID_POSITION) {
                    int start = dragPosition;
                    int end = pointToPosition(x, y);
                    if (end == INVALID_POSITION) {
                        end = y < 0 ? 0 : getCount() - 1;
                    }
                    dragPosition = INVALID_POSITION;
                    if (event.getAction() == MotionEvent.ACTION_UP && end != start) {
                        long id = getItemIdAtPosition(start);
                        adapter.onItemDrop(start, end);
                        if (listener != null) {
                            listener.onItemDrop(this, dragView, start, end, id);
                        }
                    }
                    dragView = null;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
