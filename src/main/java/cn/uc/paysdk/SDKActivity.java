/*
 * Full-screen, title-less host activity whose contents are driven by a dynamically loaded module.
 * On first creation it reads a "data" Bundle from its intent, picks the dispatcher named by that
 * Bundle's "from" entry, and invokes the ActivityCallback command with itself. The module can then
 * register a CallbackListener through setListener. From then on each lifecycle, key, memory and
 * configuration event is forwarded to that listener as an integer event code with an optional
 * Bundle.
 */
package cn.uc.paysdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.uc.paysdk.dex.DexLoader;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IActivityControl;
import cn.uc.paysdk.face.IDispatcher;
import cn.uc.paysdk.face.listener.CallbackListener;
import cn.uc.paysdk.utils.SDKLog;

public class SDKActivity extends Activity implements IActivityControl {

	private static final String TAG = "SdkActivity";
	/**
	 * Receives the forwarded events. It stays null until setListener is called and is cleared in
	 * onDestroy, so every forward is guarded by a null check.
	 */
	private CallbackListener<Boolean, Bundle> listener = null;

	@Override
	public void finish() {
		SDKLog.logDebug(TAG, "==finish==");
		if (listener != null) {
			// Event code 6 is reported before the activity actually finishes.
			listener.callback(6, null);
		}
		super.finish();
	}

	@Override
	public void onBackPressed() {
		SDKLog.logDebug(TAG, "==onBackPressed==");
		if (listener != null) {
			// super.onBackPressed is not called, so Back does not close the activity by itself;
			// what happens next is up to the listener (code 14).
			listener.callback(14, null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		SDKLog.logDebug(TAG, "==onConfigurtionChanged==");
		super.onConfigurationChanged(newConfig);
		if (listener != null) {
			Bundle bundle = new Bundle();
			// The new Configuration travels under the key "configuratin", spelled exactly as the
			// listener must read it.
			bundle.putParcelable("configuratin", newConfig);
			listener.callback(12,
					bundle);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fullscreen flags are set before super.onCreate, and requestWindowFeature has to run
		// before any content is added to the window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().getDecorView().setDrawingCacheEnabled(true);
		// A recreated instance (non-null saved state) finishes at once instead of invoking the
		// module again. An instance whose named dispatcher cannot be found finishes too.
		if (savedInstanceState == null) {
			Bundle data = getIntent().getBundleExtra("data");
			String from = data.getString("from");
			IDispatcher dispatcher = DexLoader.getInstance().getDispatcherByName(from);
			if (dispatcher != null) {
				dispatcher.invoke(Commands.ActivityCallback, data, this, null);
			} else {
				this.finish();
			}
		} else {
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		SDKLog.logDebug(TAG, "==onDestroy==");
		if (listener != null) {
			listener.callback(2, null);
			// Cleared after the destroy event (code 2) so the listener is neither held nor called
			// past destruction.
			listener = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		SDKLog.logDebug(TAG, "==onKeyDown==");
		if (listener != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("keyCode", keyCode);
			bundle.putParcelable("keyEvent", event);
			// The listener's answer decides whether the key was consumed. Without a listener the
			// key is reported unhandled, and super.onKeyDown is never called.
			return listener.callback(11, bundle);
		} else {
			return false;
		}
	}

	@Override
	public void onLowMemory() {
		SDKLog.logDebug(TAG, "==onLowMemory==");
		super.onLowMemory();
		if (listener != null) {
			listener.callback(7, null);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		SDKLog.logDebug(TAG, "==onNewIntent==");
		if (listener != null) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("intent", intent);
			// The listener sees the new intent (code 3) before the platform handles it.
			listener.callback(3, bundle);
		}
		super.onNewIntent(intent);

	}

	@Override
	protected void onPause() {
		SDKLog.logDebug(TAG, "==onPause==");
		super.onPause();
		if (listener != null) {
			listener.callback(10, null);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		SDKLog.logDebug(TAG, "==onRestoreInstanceState==");
		super.onRestoreInstanceState(savedInstanceState);
		if (listener != null) {
			listener.callback(5,
					savedInstanceState);
		}
	}

	@Override
	protected void onResume() {
		SDKLog.logDebug(TAG, "==onResume==");
		if (listener != null) {
			// Resume is reported (code 9) before super.onResume, whereas start, pause and stop are
			// reported after their super calls.
			listener.callback(9, null);
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		SDKLog.logDebug(TAG, "==onSaveInstanceState==");
		super.onSaveInstanceState(outState);
		if (listener != null) {
			// The listener gets the outState Bundle itself (code 4) after the platform has saved
			// into it, so it can add its own entries.
			listener.callback(4,
					outState);
		}
	}

	@Override
	public void setListener(CallbackListener<Boolean, Bundle> listener) {
		this.listener = listener;
	}

	@Override
	protected void onStart() {
		SDKLog.logDebug(TAG, "==onStart==");
		super.onStart();
		if (listener != null) {
			listener.callback(1, null);
		}
	}

	@Override
	protected void onStop() {
		SDKLog.logDebug(TAG, "==onStop==");
		super.onStop();
		if (listener != null) {
			listener.callback(8, null);
		}
	}

}
