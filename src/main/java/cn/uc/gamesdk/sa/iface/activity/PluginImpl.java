/*
 * Contract for a plugin that takes over an Activity's behaviour. A host activity hands itself over
 * through attach, then forwards its lifecycle, configuration, key, touch, menu and window
 * callbacks to the matching methods here. The methods that return boolean mirror the Activity
 * methods whose result tells whether the event was consumed.
 */
package cn.uc.gamesdk.sa.iface.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;

public interface PluginImpl{
	//设置Activity的上下文
	public void attach(Activity mySelf);

	public Activity getMySelf();

	//相应生命周期函数
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public void onConfigurationChanged(Configuration newConfig);
	public void onCreate(Bundle savedInstanceState);
	public boolean onCreateOptionsMenu(Menu menu);
	public void onDestroy();
	public void onNewIntent(Intent intent);
	public void onPause();
	public void onRestoreInstanceState(Bundle savedInstanceState);
	public void onResume();
	public void onSaveInstanceState(Bundle outState);
	public void onStart();
	public void onStop();
	public void onBackPressed();
	public boolean onTouchEvent(MotionEvent event);
	public boolean dispatchKeyEvent(KeyEvent event);
	public boolean onKeyDown(int keyCode, KeyEvent event);
	public boolean onKeyUp(int keyCode, KeyEvent event);
	public boolean onOptionsItemSelected(MenuItem item);
	public void onWindowAttributesChanged(WindowManager.LayoutParams params);
	public void onRestart();
	public void onWindowFocusChanged(boolean hasFocus);

}
