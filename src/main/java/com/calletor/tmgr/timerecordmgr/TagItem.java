/*
 * A tag ID paired with a flag marking whether it is selected.
 */
package com.calletor.tmgr.timerecordmgr;

public class TagItem {
    String tagId;
    boolean selected;
}
