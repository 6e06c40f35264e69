/*
 * Listens for telephony call-state changes and sets callCount to 1 once a ringing state has been
 * seen; all other states are ignored.
 */
package com.seldera.reverselookupplus;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallStateListener extends PhoneStateListener {

	Context context;
	int callCount;

	public CallStateListener(Context context) {
		super();
		try {
			this.context = context;
			callCount = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		try {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				// The guard keeps callCount at 0 or 1, so it marks whether any ring occurred
				// rather than counting rings.
				if (callCount == 0) {
					callCount++;
				}
				break;
			}
		} catch (Exception e) {
		}

	}

}
