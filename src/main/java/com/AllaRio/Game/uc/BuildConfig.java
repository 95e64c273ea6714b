package com.AllaRio.Game.uc;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
