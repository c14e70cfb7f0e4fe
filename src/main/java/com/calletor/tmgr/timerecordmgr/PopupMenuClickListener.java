/*
 * Builds and shows the popup menu for one row's menu button, then passes item clicks to
 * MenuItemClickListener with this object's adapter, position and holder. Before the menu is shown,
 * it tries to turn icons on through reflection, hides "move to top" for the first row, and
 * recolours three item titles.
 */
package com.calletor.tmgr.timerecordmgr;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class PopupMenuClickListener implements View.OnClickListener {
    final int position;
    final RecordListAdapter.ViewHolder holder;
    final RecordListAdapter adapter;
    PopupMenuClickListener(RecordListAdapter adapter, int position, RecordListAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }
    @Override
    public void onClick(View v) {
        // Only the row's popup button is handled; any other view is ignored.
        if (v.getId() != R.id.row_popupMenu) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(adapter.context, v);
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.clv0_item_popup, menu);
        try {
            // Icons are turned on by finding PopupMenu's private mPopup helper and calling
            // setForceShowIcon(true) on it. If the field or method cannot be found or called, the
            // exception is printed and the menu is shown without forced icons.
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Row 0 is already at the top, so that item would have no effect there.
        if (position == 0) {
            menu.findItem(R.id.move_to_top).setVisible(false);
        }
        SpannableString addFavorite = new SpannableString(adapter.context.getString(R.string.popupmenu_add_to_favorite));
        // Each span covers the whole title and uses a fixed opaque ARGB colour.
        addFavorite.setSpan(new ForegroundColorSpan(0xFFFF99FF), 0, addFavorite.length(), 0);
        menu.findItem(R.id.add_to_favorite).setTitle(addFavorite);
        SpannableString editNote = new SpannableString(adapter.context.getString(R.string.popupmenu_edit_note));
        editNote.setSpan(new ForegroundColorSpan(0xFFFFFF99), 0, editNote.length(), 0);
        menu.findItem(R.id.edit_note).setTitle(editNote);
        SpannableString historyAnalysis = new SpannableString(adapter.context.getString(R.string.popupmenu_history_analysis));
        historyAnalysis.setSpan(new ForegroundColorSpan(0xFFB2FF66), 0, historyAnalysis.length(), 0);
        menu.findItem(R.id.history_analysis).setTitle(historyAnalysis);
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(this));
        popupMenu.show();
    }
}
