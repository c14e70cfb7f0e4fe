/*
 * Integer mode codes: 0 for unset and 1 through 4 otherwise.
 */
package com.calletor.tmgr.timerecordmgr;

class ModeConstants {
    static int MODE_UNSET = 0;
    static int MODE_ONE = 1;
    static int MODE_TWO = 2;
    static int MODE_THREE = 3;
    static int MODE_FOUR = 4;
}
