package cn.uc.gamesdk.sa.plugin.log;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;

/**
 * Stand-in for UC's log plugin (UC's own code, not to be had), ucgamesdk/modules/log.apk:
 * it writes each event it is handed to Android's log.
 */
public class Dispatcher implements IDispatcher {

	@Override
	public Bundle invoke(String service, Bundle params, Activity currentContext, UCCallbackListener<?> ucCallback) {
		Log.i("UCGameSDK.log", service + (params == null ? "" : " " + params));
		return null;
	}
}
