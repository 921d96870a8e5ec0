/*
 * Turns raw phone-state broadcasts into call events. Outgoing-call broadcasts store the dialed
 * number, and every other broadcast is mapped to an idle, off-hook or ringing state. A small state
 * machine compares each new state with the last one seen and calls one of the overridable hooks
 * for a started, answered, missed or ended call. It then calls the abstract hook with the new and
 * previous states. The last state, start time, direction and number are static, so they carry over
 * between broadcasts even when separate receiver objects handle them.
 */
package com.zennolor.MobileSoftphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

import jp.co.brarara.callcontroller.Configurations;

public abstract class GsmCallReceiver extends BroadcastReceiver 
{
	/**
	 * Starts idle, so the first off-hook seen without ringing counts as an outgoing call.
	 */
	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static Date callStartTime;
	private static boolean isIncoming;
	private static String savedNumber;
	private static final String TAG = GsmCallReceiver.class.getSimpleName();

	private void trace(String msg)
	{
		Configurations.trace(TAG, msg);
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		trace("onReceive >>");

		if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL"))
		{
			savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
			trace("onReceive: savedNumber=" + savedNumber);
		}
		else
		{
			String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
			String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// An unrecognised state string leaves 0, which equals CALL_STATE_IDLE, so it is
			// handled as idle.
			int state = 0;
			if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE))
			{
				state = TelephonyManager.CALL_STATE_IDLE;
			}
			else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
			{
				state = TelephonyManager.CALL_STATE_OFFHOOK;
			}
			else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING))
			{
				state = TelephonyManager.CALL_STATE_RINGING;
			}

			trace("onReceive: call onCallStateChanged");
			onCallStateChanged(context, state, number);
		}
		trace("onReceive <<");
	}

	// Derived classes should override these to respond to specific events of interest
	protected void onIncomingCallStarted(Context ctx, String number, Date start){}
	protected void onOutgoingCallStarted(Context ctx, String number, Date start){}
	protected void onIncomingCallIncall(Context ctx, String number, Date start){}
	protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end){}
	protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){}
	protected void onMissedCall(Context ctx, String number, Date start){}

	// Deals with actual events
	private void onCallStateChanged(Context context, int state, String number)
	{
		trace("onCallStateChanged >> state=" + state + ", number=" + number);
		// Repeats of the same state return before any hook runs, the abstract one included, and
		// lastState stays unchanged.
		if(lastState == state)
		{
			//No change, debounce extras
			trace("onCallStateChanged: same state");
			trace("onCallStateChanged << Skip");
			return;
		}
		switch (state) 
		{
			case TelephonyManager.CALL_STATE_RINGING:
				isIncoming = true;
				callStartTime = new Date();
				savedNumber = number;
				trace("onCallStateChanged: call onIncomingCallStarted");
				onIncomingCallStarted(context, number, callStartTime);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				callStartTime = new Date();
				// Ringing followed by off-hook is an answered incoming call. Off-hook straight
				// from idle is an outgoing call and uses the number stored from the outgoing
				// broadcast.
				if(lastState == TelephonyManager.CALL_STATE_RINGING)
				{
					trace("onCallStateChanged: call onIncomingCallIncall");
					onIncomingCallIncall(context, savedNumber, callStartTime);
				}
				else
				{
					isIncoming = false;
					trace("onCallStateChanged: call onOutgoingCallStarted");
					onOutgoingCallStarted(context, savedNumber, callStartTime);
				}
				break;
			// Example: RINGING then IDLE gives onMissedCall. RINGING, OFFHOOK, IDLE gives
			// onIncomingCallIncall and then onIncomingCallEnded, with the start time reset at the
			// answer, so the call is timed from pickup.
			case TelephonyManager.CALL_STATE_IDLE:
				// Went to idle-  this is the end of a call.  What type depends on previous state(s)
				if(lastState == TelephonyManager.CALL_STATE_RINGING)
				{
					// Ring but no pickup-  a miss
					trace("onCallStateChanged: call onMissedCall");
					onMissedCall(context, savedNumber, callStartTime);
				}
				else if(isIncoming)
				{
					trace("onCallStateChanged: call onIncomingCallEnded");
					onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
				}
				else
				{
					trace("onCallStateChanged: call onOutgoingCallEnded");
					onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
				}
				break;
		}
		trace("onCallStateChanged: call onCallStateChanged");
		// Runs before lastState is updated, so the third argument is the previous state.
		onCallStateChanged(context, state, lastState);
		lastState = state;
		trace("onCallStateChanged <<");
	}

	protected abstract void onCallStateChanged(Context context, int phoneState, int state);
}
