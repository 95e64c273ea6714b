/*
 * Entry point of the game SDK, used as one shared instance: callers set listeners with
 * setCallback, then call init, forward activity events through lifeCycle and end with exit. init
 * loads the plugins, passes the game parameters to the "init" dispatcher, and then starts the pay
 * SDK whether plugin loading succeeded or not.
 */
package cn.uc.gamesdk.sa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.SDKConst;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.gamesdk.sa.iface.open.UCGameSDKStatusCode;
import cn.uc.gamesdk.sa.plugin.PluginManager;
import cn.uc.paysdk.SDKCore;
import cn.uc.paysdk.face.commons.SDKCallbackListener;

import java.util.List;

/**
 * 游戏SDK入口：加载插件，初始化支付SDK
 */
public class UCGameSdk {

	private static UCGameSdk instance = null;

	/**
	 * Set only by lifeCycle, not by init; exit passes it to the pay SDK and finishes it, so it is
	 * null if lifeCycle was never called.
	 */
	private Activity activity;
	private UCCallbackListener<String> sdkListener;
	private SDKCallbackListener payListener;

	public static synchronized UCGameSdk defaultSdk() {
		if (instance == null) {
			instance = new UCGameSdk();
		}
		return instance;
	}

	/**
	 * Both listeners must be set before init, which reads them; an unknown type is ignored, and a
	 * listener of the wrong type throws ClassCastException here.
	 */
	@SuppressWarnings("unchecked")
	public void setCallback(int type, Object listener) {
		if (type == SDKConst.SDK_INIT_LISTENER) {
			sdkListener = (UCCallbackListener<String>) listener;
		} else if (type == SDKConst.PAY_INIT_LISTENER) {
			payListener = (SDKCallbackListener) listener;
		}
	}

	/**
	 * Records the activity, then passes the event name to every plugin dispatcher.
	 */
	public void lifeCycle(Activity activity, ActivityLifeCycle lifeCycle) {
		this.activity = activity;
		List<IDispatcher> dispatchers = PluginManager.getInstance().getDispatchers();
		if (dispatchers != null) {
			Bundle params = new Bundle();
			params.putString("lifeCycle", lifeCycle.name());
			for (IDispatcher dispatcher : dispatchers) {
				dispatcher.invoke("lifeCycle", params, activity, null);
			}
		}
	}

	/**
	 * 初始化：启动次数记在KEY_INIT_FAILED_TIMES，成功后清零；
	 * 支付参数取自应用的meta-data，gameParamInfo中的值优先
	 */
	public void init(Activity activity, Bundle gameParamInfo) throws Exception {
		PluginManager manager = PluginManager.getInstance();
		SharedPreferences pref = manager.getPreferences(activity);
		// The attempt is counted and committed before loading, so if loading kills the process the
		// count stays raised: two such crashes leave 2, and the next success resets it to 0.
		pref.edit().putInt(PluginManager.KEY_INIT_FAILED_TIMES,
				pref.getInt(PluginManager.KEY_INIT_FAILED_TIMES, 0) + 1).commit();
		if (manager.init(activity)) {
			pref.edit().putInt(PluginManager.KEY_INIT_FAILED_TIMES, 0).commit();
			manager.getDispatcher("init").invoke("init", gameParamInfo, activity, sdkListener);
		} else {
			sdkListener.callback(UCGameSDKStatusCode.INIT_FAIL, "插件加载失败");
		}

		Intent params = new Intent();
		Bundle metaData = activity.getPackageManager().getApplicationInfo(
				activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		if (metaData != null) {
			params.putExtras(metaData);
		}
		params.putExtras(gameParamInfo);
		SDKCore.initSDK(activity, params, payListener);
	}

	public void exit(UCCallbackListener<String> listener) {
		SDKCore.exitSDK(activity);
		PluginManager.getInstance().release();
		if (activity != null) {
			activity.finish();
		}
		if (listener != null) {
			listener.callback(UCGameSDKStatusCode.SUCCESS, "");
		}
	}
}
