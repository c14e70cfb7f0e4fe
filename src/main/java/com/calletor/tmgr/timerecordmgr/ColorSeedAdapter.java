/*
 * Supplies a fixed list of 16 color swatch rows, one for each color index from 0 to 15. Each row
 * paints a root layout and a title strip with the matching pair of color resources. Rows are
 * recycled in the usual convertView way: a new row is inflated and its two layouts are cached in a
 * ViewHolder tag, and a reused row reads that tag back. The item and the item ID both equal the
 * position, so an index a caller picks is the color index.
 */
package com.calletor.tmgr.timerecordmgr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

class ColorSeedAdapter extends BaseAdapter {

    /**
     * Used both to reach the inflater service and to look up color resources on every getView
     * call.
     */
    private Context context;

    public ColorSeedAdapter(Context c) {
        context = c;
    }

    /**
     * Caches the two layouts of a freshly inflated row, so recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        LinearLayout rootLayout;
        LinearLayout titleLayout;
    }

    @Override
    public int getCount() {
        // Fixed at 16 to match switch cases 0 through 15. If this is raised without adding cases,
        // the new rows fall into the default branch and repeat the index 0 colors.
        return 16;
    }

    @Override
    public Object getItem(int position) {
        // The position itself is the item, so an Integer from 0 to 15 is returned rather than a
        // color value.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is built and tagged.
        // Otherwise the tag set earlier is cast back, which assumes every convertView passed in
        // was made by this adapter.
        if (v == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with a null parent, so no parent layout parameters are applied to the
            // inflated root view.
            v = inflater.inflate(R.layout.color_item_seed, null);

            holder = new ViewHolder();
            holder.rootLayout = (LinearLayout) v.findViewById(R.id.seed_root);
            holder.titleLayout = (LinearLayout) v.findViewById(R.id.seed_title);
            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Both colors are set on every call, so a recycled row never keeps the colors of its
        // previous position. For example, position 3 reads list_row_bg_3_default_bg for the row
        // and list_row_title_bg_3_default for the title.
        switch(position) {
            case 0:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_0_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_0_default));
                break;
            case 1:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_1_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_1_default));
                break;
            case 2:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_2_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_2_default));
                break;
            case 3:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_3_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_3_default));
                break;
            case 4:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_4_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_4_default));
                break;
            case 5:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_5_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_5_default));
                break;
            case 6:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_6_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_6_default));
                break;
            case 7:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_7_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_7_default));
                break;
            case 8:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_8_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_8_default));
                break;
            case 9:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_9_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_9_default));
                break;
            case 10:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_10_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_10_default));
                break;
            case 11:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_11_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_11_default));
                break;
            case 12:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_12_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_12_default));
                break;
            case 13:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_13_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_13_default));
                break;
            case 14:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_14_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_14_default));
                break;
            case 15:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_15_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_15_default));
                break;
            // Reached only for a position outside 0 to 15, for example if getCount is raised past
            // 16. Such rows fall back to the index 0 pair.
            default:
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_bg_0_default_bg));
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.list_row_title_bg_0_default));
                break;
        }

        return v;
    }
}
