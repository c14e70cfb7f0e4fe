/*
 * Maps Timer objects to rows of one SQLite table and back. insertRecord writes every column from a
 * Timer, updateRecord writes only the named columns, and queryRecord and listRecords rebuild
 * Timers column by column. Booleans are stored as 1 or 0. The partial alarm settings travel as a
 * JSON string in the extra0s column, produced by Timer.toJson and parsed by
 * Timer.loadPartialAlarm. Records read back always carry non-null partial alarm settings, because
 * an empty PartialAlarmSettings is filled in when the stored JSON is absent or unreadable.
 */
package com.calletor.tmgr.timerecordmgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * SQLite store for Timer rows in table tr_clv0. Every method opens the database and closes
 * it again before returning.
 */
public class TimeRecordDbHelper extends SQLiteOpenHelper {

	/**
	 * Database version 1. Raising this number makes the framework call onUpgrade, which discards
	 * every stored row.
	 */
	public TimeRecordDbHelper( Context context ) {
		super( context, "tr_db_g_a", null, 1 );
	}

	/**
	 * No _id is put, so autoincrement assigns one; the row id returned by insert is discarded, so
	 * the caller's record keeps its old id, and queryRecord(null) fetches the highest-id row.
	 */
	public void insertRecord( Timer record ) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put( "name", record.getName() );
		cv.put( "totCounts", record.getTotCounts() );
		cv.put( "totTimes", record.getTotTimes() );
		cv.put( "startTime", record.getStartTime() );
		cv.put( "beginTime", record.getBeginTime() );
		cv.put( "endTime", record.getEndTime() );
		cv.put( "listPos", record.getListPos() );
		cv.put( "addLock", record.isAddLock() == true ? 1: 0 );
		cv.put( "noteInfo", record.getNoteInfo() );
		cv.put( "plusLock", record.isPlusLock() == true ? 1: 0 );
		cv.put( "autoStop", record.isAutoStop() == true ? 1: 0 );
		cv.put( "gapBefore", record.getGapBefore() );
		cv.put( "gapDays", record.getGapDays() );
		cv.put( "gapHours", record.getGapHours() );
		cv.put( "gapMinutes", record.getGapMinutes() );
		cv.put( "alarmEnable", record.isAlarmEnable() == true ? 1 : 0 );
		cv.put( "songName", record.getSongName() );
		cv.put( "soundStrength", record.getSoundStrength() );
		cv.put( "autoRestart", record.isAutoRestart() == true ? 1 : 0 );
		cv.put( "createTime", record.getCreateTime() );
		cv.put( "lastTime", record.getLastTime() );
		cv.put( "colorInfo", record.getColorInfo() );
		// Without partial alarm settings the column keeps its default null, which later reads turn
		// into empty settings.
		if( record.getPartialAlarm() != null ) {
			cv.put( "extra0s", record.toJson() );
		}
		
		db.insert( "tr_clv0", null, cv );
		db.close();
	}

	/**
	 * Returns null when no row matches; a supplied id selects by _id, and a null id falls back to
	 * the highest _id.
	 */
	public Timer queryRecord( String recordId ) {
		Timer record = null;
		SQLiteDatabase db = getReadableDatabase();
		// Cursor indexes below follow this array's order, so adding or moving a column means
		// updating both the array and every getX index, here and in listRecords.
		String colArr[] = new String[] { "_id", "name", "totCounts", "totTimes", "startTime", "beginTime", "endTime", 
				"listPos", "addLock", "noteInfo", "plusLock", "autoStop", 
				"gapBefore", "gapDays", "gapHours", "gapMinutes",
				"alarmEnable", "songName", "soundStrength", "autoRestart", 
				"createTime", "lastTime", "colorInfo", "extra0s" };
		// Without an id the newest record is returned
		Cursor c = db.query( "tr_clv0", colArr, (recordId == null ? 
				null : "_id=?"), (recordId == null ? null : new String[] { recordId }),
				null, null, (recordId == null ? "_id DESC" : null) );
		if( c.moveToNext() ) {
			record = new Timer();
			long id = c.getLong( 0 );
			String name = c.getString( 1 );
			int totCounts = c.getInt( 2 );
			long totTimes = c.getLong( 3 );
			long startTime = c.getLong( 4 );
			long beginTime = c.getLong( 5 );
			long endTime = c.getLong( 6 );
			int listPos = c.getInt( 7 );
			int addLock = c.getInt( 8 );
			String noteInfo = c.getString( 9 );
			int plusLock = c.getInt( 10 );
			int autoStop = c.getInt( 11 );
			long gapBefore = c.getLong( 12 );
			int gapDays = c.getInt( 13 );
			int gapHours = c.getInt( 14 );
			int gapMinutes = c.getInt( 15 );
			int alarmEnable = c.getInt( 16 );
			String songName = c.getString( 17 );
			int soundStrength = c.getInt( 18 );
			int autoRestart = c.getInt( 19 );
			long createTime = c.getLong( 20 );
			long lastTime = c.getLong( 21 );
			int colorInfo = c.getInt( 22 );
			String extra0s = c.getString( 23 );
			
			record = new Timer();
			record.setId( id );
			record.setName( name );
			record.setTotCounts( totCounts );
			record.setTotTimes( totTimes );
			record.setStartTime( startTime );
			record.setBeginTime( beginTime );
			record.setEndTime( endTime );
			record.setListPos( listPos );
			// Only an exact stored 1 becomes true; 0, any other number or a SQL null read as 0
			// become false.
			record.setAddLock( addLock == 1 ? true : false );
			record.setNoteInfo( noteInfo );
			record.setPlusLock( plusLock == 1 ? true : false );
			record.setAutoStop( autoStop == 1 ? true : false );
			record.setGapBefore( gapBefore );
			record.setGapDays( gapDays );
			record.setGapHours( gapHours );
			record.setGapMinutes( gapMinutes );
			record.setAlarmEnable( alarmEnable == 1 ? true : false );
			record.setSongName( songName );
			record.setSoundStrength( soundStrength );
			record.setAutoRestart( autoRestart == 1 ? true : false );
			record.setCreateTime( createTime );
			record.setLastTime( lastTime );
			record.setColorInfo( colorInfo );
			// Sets the partial alarm only when extra0s holds parseable JSON; otherwise the
			// fallback below supplies empty settings.
			record.loadPartialAlarm( record, extra0s );
			
			if( record.getPartialAlarm() == null ) {
				PartialAlarmSettings paGrp = new PartialAlarmSettings();
				record.setPartialAlarm( paGrp );
			}
		}
		c.close();
		db.close();
		return record;
	}
	
	/**
	 * orderBySql is passed verbatim as the ORDER BY clause; null leaves the row order to SQLite.
	 * An empty table yields an empty list, never null.
	 */
	public ArrayList<Timer> listRecords( String orderBySql ) {
		ArrayList<Timer> records = new ArrayList<Timer>();
		SQLiteDatabase db = getReadableDatabase();
		String colArr[] = new String[] { "_id", "name", "totCounts", "totTimes", "startTime", "beginTime", "endTime", 
				"listPos", "addLock", "noteInfo", "plusLock", "autoStop", 
				"gapBefore", "gapDays", "gapHours", "gapMinutes",
				"alarmEnable", "songName", "soundStrength", "autoRestart", 
				"createTime", "lastTime", "colorInfo", "extra0s" };
		Cursor c = db.query( "tr_clv0", colArr, null, null, null, null, orderBySql );
		while( c.moveToNext() ) {
			Timer record = new Timer();
			long id = c.getLong( 0 );
			String name = c.getString( 1 );
			int totCounts = c.getInt( 2 );
			long totTimes = c.getLong( 3 );
			long startTime = c.getLong( 4 );
			long beginTime = c.getLong( 5 );
			long endTime = c.getLong( 6 );
			int listPos = c.getInt( 7 );
			int addLock = c.getInt( 8 );
			String noteInfo = c.getString( 9 );
			int plusLock = c.getInt( 10 );
			int autoStop = c.getInt( 11 );
			long gapBefore = c.getLong( 12 );
			int gapDays = c.getInt( 13 );
			int gapHours = c.getInt( 14 );
			int gapMinutes = c.getInt( 15 );
			int alarmEnable = c.getInt( 16 );
			String songName = c.getString( 17 );
			int soundStrength = c.getInt( 18 );
			int autoRestart = c.getInt( 19 );
			long createTime = c.getLong( 20 );
			long lastTime = c.getLong( 21 );
			int colorInfo = c.getInt( 22 );
			String extra0s = c.getString( 23 );
			
			record.setId( id );
			record.setName( name );
			record.setTotCounts( totCounts );
			record.setTotTimes( totTimes );
			record.setStartTime( startTime );
			record.setBeginTime( beginTime );
			record.setEndTime( endTime );
			record.setListPos( listPos );
			record.setAddLock( addLock == 1 ? true : false );
			record.setNoteInfo( noteInfo );
			record.setPlusLock( plusLock == 1 ? true : false );
			record.setAutoStop( autoStop == 1 ? true : false );
			record.setGapBefore( gapBefore );
			record.setGapDays( gapDays );
			record.setGapHours( gapHours );
			record.setGapMinutes( gapMinutes );
			record.setAlarmEnable( alarmEnable == 1 ? true : false );
			record.setSongName( songName );
			record.setSoundStrength( soundStrength );
			record.setAutoRestart( autoRestart == 1 ? true : false );
			record.setCreateTime( createTime );
			record.setLastTime( lastTime );
			record.setColorInfo( colorInfo );
			record.loadPartialAlarm( record, extra0s );
			if( record.getPartialAlarm() == null ) {
				PartialAlarmSettings paGrp = new PartialAlarmSettings();
				record.setPartialAlarm( paGrp );
			}
			
			records.add( record );
		}
		c.close();
		db.close();
		return records;
	}
	 
	/**
	 * Called by the framework the first time the database is opened; column names here must match
	 * the strings used in insert, update and the query arrays, though their order need not.
	 */
	public void onCreate( SQLiteDatabase db ) {
		String trCreateSql = 
			"create table tr_clv0 ( _id integer primary key autoincrement, "
			+ " name text, "
			// accounting prop 
			+ " totCounts integer, "
			+ " totTimes integer, "
			// time prop 
			+ " startTime integer, "
			+ " beginTime integer, "
			+ " endTime integer, "
			// other prop 
			+ " listPos integer, "
			+ " addLock integer, "
			+ " noteInfo text default null, "
			// gap prop 
			+ " plusLock integer, "
			+ " autoStop integer, "
			+ " gapBefore integer, "
			+ " gapDays integer, "
			+ " gapHours integer, "
			+ " gapMinutes integer, "
			// alarm prop
			+ " alarmEnable integer, "
			+ " songName text, "
			+ " soundStrength integer, "
			// flags, extras 
			+ " autoRestart integer, "
			+ " createTime integer, "
			+ " lastTime integer, "
			+ " colorInfo integer default 0, "
			+ " extra0i integer default 0, "
			+ " extra1i integer default 0, "
			+ " extra0s text default null, "
			+ " extra1s text default null, "
			+ " extra0b blob default null, "
			+ " extra1b blob default null); ";
		db.execSQL( trCreateSql );
	}

	/**
	 * Any version change drops the table and recreates it empty, so all stored timers are lost.
	 */
	public void onUpgrade( SQLiteDatabase db, int arg1, int arg2 ) {
		db.execSQL( "DROP TABLE IF EXISTS tr_clv0" );
		onCreate( db );
	}
	
	/**
	 * Copies only the columns whose names appear in fieldNames; unrecognised names are silently
	 * skipped, and repeating a name just writes the same value again.
	 */
	public int updateRecord( String fieldNames[], Timer record ) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		// If nothing is collected, for example only unknown names or extra0s with no partial
		// alarm, SQLiteDatabase.update rejects the empty values with an IllegalArgumentException.
		for( int i = 0 ; i < fieldNames.length ; i ++ ) {
			if( fieldNames[i].equals( "name" ) ) {
				cv.put( "name", record.getName() );
			}
			else if( fieldNames[i].equals( "totCounts" ) ) { 
				cv.put( "totCounts", record.getTotCounts() );
			}
			else if( fieldNames[i].equals( "totTimes" ) ) { 
				cv.put( "totTimes", record.getTotTimes() );
			}
			else if( fieldNames[i].equals( "startTime" ) ) { 
				cv.put( "startTime", record.getStartTime() );
			}
			else if( fieldNames[i].equals( "beginTime" ) ) { 
				cv.put( "beginTime", record.getBeginTime() );
			}
			else if( fieldNames[i].equals( "endTime" ) ) { 
				cv.put( "endTime", record.getEndTime() );
			}
			else if( fieldNames[i].equals( "listPos" ) ) { 
				cv.put( "listPos", record.getListPos() );
			}
			else if( fieldNames[i].equals( "addLock" ) ) { 
				cv.put( "addLock", record.isAddLock() == true ? 1: 0 );
			}
			else if( fieldNames[i].equals( "noteInfo" ) ) { 
				cv.put( "noteInfo", record.getNoteInfo() );
			}
			else if( fieldNames[i].equals( "plusLock" ) ) { 
				cv.put( "plusLock", record.isPlusLock() == true ? 1: 0 );
			}
			else if( fieldNames[i].equals( "autoStop" ) ) { 
				cv.put( "autoStop", record.isAutoStop() == true ? 1 : 0 );
			}
			else if( fieldNames[i].equals( "gapBefore" ) ) { 
				cv.put( "gapBefore", record.getGapBefore() );
			}
			else if( fieldNames[i].equals( "gapDays" ) ) { 
				cv.put( "gapDays", record.getGapDays() );
			}
			else if( fieldNames[i].equals( "gapHours" ) ) { 
				cv.put( "gapHours", record.getGapHours() );
			}
			else if( fieldNames[i].equals( "gapMinutes" ) ) { 
				cv.put( "gapMinutes", record.getGapMinutes() );
			}
			else if( fieldNames[i].equals( "alarmEnable" ) ) { 
				cv.put( "alarmEnable", record.isAlarmEnable() == true ? 1 : 0 );
			}
			else if( fieldNames[i].equals( "songName" ) ) { 
				cv.put( "songName", record.getSongName() );
			}
			else if( fieldNames[i].equals( "soundStrength" ) ) { 
				cv.put( "soundStrength", record.getSoundStrength() );
			}
			else if( fieldNames[i].equals( "autoRestart" ) ) { 
				cv.put( "autoRestart", record.isAutoRestart() == true ? 1 : 0 );
			}
			else if( fieldNames[i].equals( "createTime" ) ) { 
				cv.put( "createTime", record.getCreateTime() );
			}
			else if( fieldNames[i].equals( "lastTime" ) ) { 
				cv.put( "lastTime", record.getLastTime() );
			}
			else if( fieldNames[i].equals( "colorInfo" ) ) {
				cv.put( "colorInfo", record.getColorInfo() );
			}
			else if( fieldNames[i].equals( "extra0s" ) ) {
				if( record.getPartialAlarm() != null ) {
					cv.put( "extra0s", record.toJson() );
				}
			}
		}
		// The id is inserted as a quoted literal, and SQLite's integer affinity on _id still
		// matches it. The result is the number of rows changed: 1 for an existing id, 0 otherwise.
		int affectedCount = db.update( "tr_clv0", cv, "_id='" + record.getId() + "'", null );
		db.close();
		return affectedCount;
	}
	
	public int deleteRecord( String recordId ) {
		SQLiteDatabase db = getWritableDatabase();
		// A null recordId becomes the string "null", which matches no _id, so the call deletes
		// nothing and returns 0.
		int affectedCount = db.delete( "tr_clv0", "_id=?", new String[] { String.valueOf( recordId ) } );
		db.close();
		return affectedCount;
	}
}
