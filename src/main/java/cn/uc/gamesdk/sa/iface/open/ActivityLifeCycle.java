package cn.uc.gamesdk.sa.iface.open;

/**
 * 合作方Activitiy生命周期
 *
 */
public enum ActivityLifeCycle {
	/**
	 * Activity.onCreate
	 */
	LIFE_ON_CREATE,
	/**
	 * Activity.onStart
	 */
	LIFE_ON_START,
	/**
	 * Activity.onRestart
	 */
	LIFE_ON_RESTART,
	/**
	 * Activity.onResume
	 */
	LIFE_ON_RESUME,
	/**
	 * Activity.onPause
	 */
	LIFE_ON_PAUSE,
	/**
	 * Activity.onStop
	 */
	LIFE_ON_STOP,
	/**
	 * Activity.onDestroy
	 */
	LIFE_ON_DESTROY,
	/**
	 * Activity.onNewIntent
	 */
	LIFE_ON_NEW_INTENT
}
