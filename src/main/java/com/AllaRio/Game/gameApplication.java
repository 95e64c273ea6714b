/*
 * Stores the application instance for static lookup and registers it with the payment SDK core at
 * process start.
 */
package com.AllaRio.Game;

import android.app.Application;

import cn.uc.paysdk.SDKCore;

public class gameApplication extends Application {

	private static gameApplication sInstance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		SDKCore.registerEnvironment(this);
	}

	public static gameApplication getInstance() {
		return sInstance;
	}


}
