/*
 * Contract for a pay jar entry class: register gives it context, version, a callback and the
 * dispatchers by command; invoke runs one command.
 */
package cn.uc.paysdk.face;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.listener.CallbackListener;

import java.util.HashMap;

/**
 * 支付jar包入口类的接口
 */
public interface IDispatcher {
	void invoke(Commands command, Bundle data, Activity activity, SDKCallbackListener listener);

	void register(Context context, String version, CallbackListener<Bundle, Bundle> listener,
			HashMap<Commands, IDispatcher> dispatchers);
}
