/*
 * Holds an alarm's vibration and advance-notice settings and converts them to and from JSON under
 * fixed keys. toJson writes a named member fragment, and loadFromJson reads the same keys back.
 * Loading is all-or-nothing: values go into locals first and reach the fields only if every key
 * parses.
 */
package com.calletor.tmgr.timerecordmgr;

import org.json.JSONException;
import org.json.JSONObject;

public class PartialAlarmSettings {

    //bool vibrator
    boolean vibratorEnabled = false;
    /**
     * Together with the other field initializers, these defaults match the local defaults used in
     * loadFromJson.
     */
    int vibratorStrength = 100;
    boolean notifyBeforeEnabled = false;
    int notifyBeforeMinutes = 5;
    int vibratorType = 0;
    int vibratorTimeInSeconds = 5;

    public boolean getVibratorEnabled() {
        return vibratorEnabled;
    }
    public int getVibratorStrength() {
        return vibratorStrength;
    }

    /**
     * Returns text of the form "grpPartialAlarm":{...} with no outer braces, so it must be
     * embedded in an enclosing JSON object. With default values it yields
     * "grpPartialAlarm":{"vibratorEnable":false,"vibratorStrength":100,"vibratorType":0,"vibratorTimeInSeconds":5,"notifyBeforeEnable":false,"notifyBeforeXminutes":5}.
     */
    String toJson() {

        String json = "";

        json += "\"grpPartialAlarm\":" + "{";

        // Some key names differ from the field names (vibratorEnable, notifyBeforeXminutes). They
        // must stay in step with the keys read in loadFromJson.
        json += "\"vibratorEnable\":" + vibratorEnabled + ",";
        json += "\"vibratorStrength\":" + vibratorStrength + ",";
        json += "\"vibratorType\":" + vibratorType + ",";
        json += "\"vibratorTimeInSeconds\":" + vibratorTimeInSeconds + ",";

        json += "\"notifyBeforeEnable\":" + notifyBeforeEnabled + ",";
        json += "\"notifyBeforeXminutes\":" + notifyBeforeMinutes;

        json += "}";

        return json;
    }

    public void setVibratorEnabled(boolean enabled){
        vibratorEnabled = enabled;
    }

    public void setVibratorStrength(int strength){
        vibratorStrength = strength;
    }

    /**
     * Expects the inner object, which is the value under grpPartialAlarm, not the wrapper around
     * it. Returns false and leaves every field unchanged if any key is missing or cannot be read
     * as the expected type.
     */
    public boolean loadFromJson(JSONObject grpPartialAlarm) {

        boolean failed = false;

        boolean _vibratorEnabled = false;
        int _vibratorStrength = 100;
        int _vibratorTimeInSeconds = 5;
        int _vibratorType = 0;
        boolean _notifyBeforeEnabled = false;
        int _notifyBeforeMinutes = 5;

        try {
            _vibratorEnabled = grpPartialAlarm.getBoolean("vibratorEnable");
            _vibratorStrength = grpPartialAlarm.getInt("vibratorStrength");
            _vibratorType = grpPartialAlarm.getInt("vibratorType");
            _vibratorTimeInSeconds = grpPartialAlarm.getInt("vibratorTimeInSeconds");
            _notifyBeforeEnabled = grpPartialAlarm.getBoolean("notifyBeforeEnable");
            _notifyBeforeMinutes = grpPartialAlarm.getInt("notifyBeforeXminutes");

        } catch (JSONException e) {
            e.printStackTrace();
            failed = true;
        }

        if (failed) {
            return false;
        } else {
            vibratorEnabled = _vibratorEnabled ;
            vibratorStrength = _vibratorStrength ;
            vibratorType = _vibratorType;
            vibratorTimeInSeconds = _vibratorTimeInSeconds;
            notifyBeforeEnabled= _notifyBeforeEnabled;
            notifyBeforeMinutes = _notifyBeforeMinutes;
        }

        return true;
    }
}
