/*
 * Represents one saved tag group: its database row ID, favorite index, alias name and tag IDs. The
 * tag IDs are kept in two forms, a comma-separated string for storage and a list of TagItem
 * objects for editing. setTagsFromString turns the string into the list, and refreshTagIds turns
 * an edited list back into the string. Neither runs on its own when the other form changes.
 */
package com.calletor.tmgr.timerecordmgr;

import java.util.ArrayList;
import java.util.Iterator;

public class TagGroup {
    long rowId;
    int favIndex;
    String aliasName;
    String tagIds;

    ArrayList<TagItem> tags = new ArrayList<TagItem>();

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setTagIds(String tagIds) {
        this.tagIds = tagIds;
    }

    public String getTagIds() {
        return tagIds;
    }

    public long getRowId() {
        return rowId;
    }

    public int getFavIndex() {
        return favIndex;
    }

    public void setFavIndex(int favIndex) {
        this.favIndex = favIndex;
    }

    /**
     * A null string returns before the clear, so the current list stays as it is. Empty pieces are
     * skipped, so "a,,b" yields two items, a and b, both marked selected.
     */
    public void setTagsFromString(String tagstr) {

        if (tagstr == null) {
            return;
        }

        String[] tagidAry = tagstr.split(",");
        tags.clear();
        for(int i = 0; i<tagidAry.length; i++){
            if (tagidAry[i] == null ||
                    tagidAry[i].compareTo("") == 0){
                continue;
            }
            TagItem ti = new TagItem();
            ti.tagId = tagidAry[i];
            ti.selected = true;
            tags.add(ti);
        }
    }

    public String getAliasName() {
        return aliasName;
    }

    /**
     * Removes unselected items from the list that is passed in, then joins the rest with commas.
     * For example, selected items a and c give "a,c", and an empty or all-unselected list gives an
     * empty string. The tags field is left unchanged.
     */
    public void refreshTagIds(ArrayList<TagItem> tagItems){

        // drop unselected items; the iterator allows removal while iterating
        Iterator<TagItem> it = tagItems.iterator();
        while (it.hasNext()) {
            if (!it.next().selected) {
                it.remove();
            }
        }

        tagIds = "";

        for(int i = 0; i < tagItems.size(); i++) {
            tagIds += tagItems.get(i).tagId;
            if(i == tagItems.size() - 1){
                break;
            }
            tagIds += ",";
        }
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public ArrayList<TagItem> getTags() {
        return tags;
    }

    /**
     * Stores the given list reference itself, so later changes the caller makes to that list show
     * up here.
     */
    public void setTags(ArrayList<TagItem> tags) {
        this.tags = tags;
    }

    /**
     * Removes unselected items in place and returns the same list object, not a copy.
     */
    public static ArrayList<TagItem> filterSelectedTags(ArrayList<TagItem> tags){
        Iterator<TagItem> it = tags.iterator();
        while (it.hasNext()) {
            if (!it.next().selected) {
                it.remove();
            }
        }

        return tags;
    }
}
