/*
 * Single entry point that runs a named service with a request Bundle, an Activity context and an
 * optional callback listener, and returns a Bundle.
 */
package cn.uc.gamesdk.sa.iface;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;

public interface ICall {
	public Bundle call(String service, Bundle req, Activity context, UCCallbackListener<?> bcl);
}
