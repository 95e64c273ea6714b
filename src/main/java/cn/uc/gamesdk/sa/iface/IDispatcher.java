/*
 * Executes a named service inside a module, taking parameters as a Bundle plus the current
 * Activity and a callback listener, and returns a Bundle.
 */
package cn.uc.gamesdk.sa.iface;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;

public interface IDispatcher {
	Bundle invoke(String service, Bundle params, Activity currentContext, UCCallbackListener<?> ucCallback);
}
