package cn.uc.gamesdk.sa.plugin.root;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;

/**
 * Stand-in for UC's root plugin (UC's own code, not to be had), ucgamesdk/modules/root.apk:
 * it depends on the init and log plugins and keeps the game's context that PluginManager hands it.
 */
public class Dispatcher implements IDispatcher {

	private static Context context;

	public Dispatcher(Context context) {
		Dispatcher.context = context;
	}

	@Override
	public Bundle invoke(String service, Bundle params, Activity currentContext, UCCallbackListener<?> ucCallback) {
		return null;
	}
}
