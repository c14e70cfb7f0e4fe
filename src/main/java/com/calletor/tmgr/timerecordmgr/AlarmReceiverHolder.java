/*
 * Holds one shared SampleAlarmReceiver, created when this class loads.
 */
package com.calletor.tmgr.timerecordmgr;

public class AlarmReceiverHolder {
    static final SampleAlarmReceiver receiver = new SampleAlarmReceiver();
}
