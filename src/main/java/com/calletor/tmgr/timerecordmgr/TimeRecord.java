/*
 * Plain data object for one timed session: id, start, duration and a derived end time, plus note,
 * colour, a pending flag and a separate in-range duration.
 */
package com.calletor.tmgr.timerecordmgr;

public class TimeRecord {
    long id;

    long durationInRange = 0;
    public void setDurationInRange(long val){
        durationInRange = val;
    }
    public long getDurationInRange(){
        return durationInRange;
    }

    long startTime;
    long duration;
    /**
     * endTime has no setter; only setDuration computes it.
     */
    long endTime;

    boolean pending = false;
    public boolean isPending(){
        return pending;
    }
    public void setPending(boolean pending){
        this.pending = pending;
    }


    String note;

    int color;

    public void setId(long id){
        this.id = id;
    }
    public long getId(){
        return id;
    }

    public void setNote(String note){
        this.note = note;
    }
    public String getNote(){
        return this.note;
    }

    public void setStartTime(long t){
        this.startTime = t;
    }
    public long getStartTime(){
        return this.startTime;
    }

    public long getEndTime(){
        return this.endTime;
    }

    public void setDuration(long t){
        this.duration = t;
        // Uses the start time already set, so setStartTime must come first. For example, start
        // 1000 and duration 500 give end 1500, while a later setStartTime leaves the end
        // unchanged.
        this.endTime = this.startTime + this.duration;
    }
    public long getDuration(){
        return this.duration;
    }

    public void setColor(int color) {
        this.color = color;
    }
    public int getColor() {
        return color;
    }

}
