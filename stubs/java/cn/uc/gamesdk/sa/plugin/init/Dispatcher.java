package cn.uc.gamesdk.sa.plugin.init;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.gamesdk.sa.iface.open.UCGameSDKStatusCode;

/**
 * Stand-in for UC's plugin with the function "init" (UC's own code, not to be had),
 * ucgamesdk/modules/init.apk: it answers the SDK listener SUCCESS.
 */
public class Dispatcher implements IDispatcher {

	@SuppressWarnings("unchecked")
	@Override
	public Bundle invoke(String service, Bundle params, Activity currentContext, UCCallbackListener<?> ucCallback) {
		if ("init".equals(service)) {
			((UCCallbackListener<String>) ucCallback).callback(UCGameSDKStatusCode.SUCCESS, "");
		} else if ("unplug".equals(service)) {
			Log.i("UCGameSDK.init", "unplug");
		}
		return null;
	}
}
