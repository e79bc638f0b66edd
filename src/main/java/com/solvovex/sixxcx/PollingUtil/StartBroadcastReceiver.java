/*
 * Whenever a broadcast this receiver is registered for arrives, it passes PollingService, its
 * action and PubInfo.POLLINGTIME to PollingUtils.startPollingService.
 */
package com.solvovex.sixxcx.PollingUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvovex.sixxcx.Util.PubInfo;

public class StartBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		PollingUtils.startPollingService(context, PubInfo.POLLINGTIME, PollingService.class, PollingService.ACTION);
	}

}
