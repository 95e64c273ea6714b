package com.AllaRio.Game;

import android.app.Application;

import cn.uc.paysdk.SDKCore;

public class gameApplication extends Application {

	private static gameApplication sH5Application = null;

	@Override
	public void onCreate() {
		super.onCreate();
		sH5Application = this;
		SDKCore.registerEnvironment(this);
	}

	public static gameApplication getInstance() {
		return sH5Application;
	}


}
