/*
 * Mutable holder that pairs a name and a label with an integer count; nothing is validated, so
 * unset strings stay null and count starts at 0.
 */
package com.calletor.tmgr.timerecordmgr;

public class NamedItem {
    String name;
    String label;
    int count;

    public void setName(String name){
        this.name = name;
    }

    public void setLabel(String label){
        this.label = label;
    }

    public String getLabel(){
        return label;
    }

    public String getName(){
        return this.name;
    }

    public int getCount(){
        return this.count;
    }

    public void setCount(int count){
        this.count = count;
    }
}
