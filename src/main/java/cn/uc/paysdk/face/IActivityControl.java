/*
 * Contract for a screen that sends its events to a CallbackListener, which takes an int event type
 * and a Bundle and answers a Boolean.
 */
package cn.uc.paysdk.face;

import android.os.Bundle;

import cn.uc.paysdk.face.listener.CallbackListener;

/**
 * 支付界面：把生命周期和按键事件交给监听
 */
public interface IActivityControl {
	void setListener(CallbackListener<Boolean, Bundle> listener);
}
