/*
 * Single-method callback with no arguments and no result, used to signal that something happened.
 */
package com.calletor.tmgr.timerecordmgr;

public interface ActionListener {
	public void onTriggered();
}
