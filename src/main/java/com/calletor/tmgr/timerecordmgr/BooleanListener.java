/*
 * Single-method callback that hands one boolean outcome to whoever implements it.
 */
package com.calletor.tmgr.timerecordmgr;

public interface BooleanListener {
	public void onResult( boolean result );
}
