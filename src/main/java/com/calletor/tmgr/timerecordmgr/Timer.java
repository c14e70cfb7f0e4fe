/*
 * Plain in-memory form of one timer row: each field mirrors a column of the same name, and id
 * carries the row's _id. The partial alarm settings are the only nested part. toJson wraps them in
 * an outer JSON object for storage, and loadPartialAlarm parses such a string back and attaches
 * fresh settings. TimeRecordDbHelper uses both, writing toJson into extra0s and calling
 * loadPartialAlarm when reading rows.
 */
package com.calletor.tmgr.timerecordmgr;

import org.json.JSONException;
import org.json.JSONObject;

public class Timer {
	long id;
	String name;
	int totCounts;
	long totTimes;
	long startTime;
	long beginTime;
	long endTime;
	int listPos; 
	boolean addLock;
	String noteInfo;
	
	boolean plusLock; 
	boolean autoStop; 
	long gapBefore;
	int gapDays;
	int gapHours;
	int gapMinutes;
	
	boolean alarmEnable;
	String songName;
	int soundStrength;
	
	boolean autoRestart;
	long createTime;
	long lastTime;
	int colorInfo;
	
	/**
	 * May be null on a freshly constructed Timer; timers read through TimeRecordDbHelper always
	 * have it set.
	 */
	PartialAlarmSettings partialAlarm;
	
	public void setName(String name) {
		this.name = name;
	}
	public boolean isAddLock() {
		return addLock;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public void setAutoStop(boolean autoStop) {
		this.autoStop = autoStop;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getBeginTime() {
		return beginTime;
	}
	public void setTotCounts(int totCounts) {
		this.totCounts = totCounts;
	}
	public void setTotTimes(long totTimes) {
		this.totTimes = totTimes;
	}
	public long getEndTime() {
		return endTime;
	}
	public long getGapBefore() {
		return gapBefore;
	}
	public int getGapDays() {
		return gapDays;
	}
	public int getGapHours() {
		return gapHours;
	}
	public int getGapMinutes() {
		return gapMinutes;
	}
	public PartialAlarmSettings getPartialAlarm() {
		return partialAlarm;
	}
	public long getId() {
		return id;
	}
	public long getLastTime() {
		return lastTime;
	}
	public int getListPos() {
		return listPos;
	}
	public String getName() {
		return name;
	}
	public String getNoteInfo() {
		return noteInfo;
	}
	public boolean isPlusLock() {
		return plusLock;
	}
	public String getSongName() {
		return songName;
	}
	public int getSoundStrength() {
		return soundStrength;
	}
	public long getStartTime() {
		return startTime;
	}
	public int getTotCounts() {
		return totCounts;
	}
	public long getTotTimes() {
		return totTimes;
	}
	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}
	public void setNoteInfo(String noteInfo) {
		this.noteInfo = noteInfo;
	}
	public void setGapHours(int gapHours) {
		this.gapHours = gapHours;
	}
	public void setGapBefore(long gapBefore) {
		this.gapBefore = gapBefore;
	}
	public void setListPos(int listPos) {
		this.listPos = listPos;
	}
	public void setSoundStrength(int soundStrength) {
		this.soundStrength = soundStrength;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setAddLock(boolean addLock) {
		this.addLock = addLock;
	}
	public void setGapDays(int gapDays) {
		this.gapDays = gapDays;
	}
	public boolean isAlarmEnable() {
		return alarmEnable;
	}
	public void setGapMinutes(int gapMinutes) {
		this.gapMinutes = gapMinutes;
	}
	public void setPlusLock(boolean plusLock) {
		this.plusLock = plusLock;
	}
	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}
	public int getColorInfo() {
		return colorInfo;
	}
	public void setColorInfo(int colorInfo) {
		this.colorInfo = colorInfo;
	}
	public void setAlarmEnable(boolean alarmEnable) {
		this.alarmEnable = alarmEnable;
	}
	public void setSongName(String songName) {
		this.songName = songName;
	}
	public boolean isAutoRestart() {
		return autoRestart;
	}
	public boolean isAutoStop() {
		return autoStop;
	}
	public void setPartialAlarm(PartialAlarmSettings partialAlarm) {
		this.partialAlarm = partialAlarm;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public void setAutoRestart(boolean autoRestart) {
		this.autoRestart = autoRestart;
	}
	
	/**
	 * Attaches the parsed settings to tr, the argument, rather than to this object. It returns
	 * false and leaves tr unchanged when the string is null, is not valid JSON, lacks an object
	 * under grpPartialAlarm, or is rejected by PartialAlarmSettings.loadFromJson.
	 */
	public boolean loadPartialAlarm( Timer tr, String jsStr ) {
		if( jsStr == null ) return false;
		JSONObject object = null;
		try {
			object = new JSONObject( jsStr );
		} catch( JSONException e ) {
			e.printStackTrace();
			return false;
		}
		try {
			// getJSONObject throws JSONException for a missing key, so a string without
			// grpPartialAlarm ends in the catch below rather than at the null check.
			JSONObject paOb = object.getJSONObject( "grpPartialAlarm" );
			if( paOb == null ) return false;
			PartialAlarmSettings grp = new PartialAlarmSettings();
			if( !grp.loadFromJson( paOb ) ) return false;
			tr.setPartialAlarm( grp );
		} catch( JSONException e ) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns an empty string when there are no settings. Otherwise it returns the settings' own
	 * JSON text between braces, and that text must supply the grpPartialAlarm member for
	 * loadPartialAlarm to read the string back.
	 */
	public String toJson() {
		String jsons = "";
		if( partialAlarm != null ) {
			jsons += "{";
			if( partialAlarm != null ) {
				jsons += partialAlarm.toJson();
			}
			jsons += "}";
		}
		return jsons;
	}
}
