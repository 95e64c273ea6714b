/*
 * Sends an event and tag to the log plugin's dispatcher, or writes them to the Android log when no
 * log dispatcher is loaded.
 */
package cn.uc.gamesdk.sa.log;

import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.iface.protocol.model.ProtocolConstantsBase;
import cn.uc.gamesdk.sa.plugin.PluginManager;

/**
 * 事件上报：交给日志插件，未加载日志插件时写到日志
 */
public class EventReporter {

	public static void report(String event, String tag) {
		IDispatcher dispatcher = PluginManager.getInstance().getLogDispatcher();
		if (dispatcher == null) {
			Logger.info("EventReporter", tag, event);
			return;
		}
		Bundle params = new Bundle();
		params.putString("event", event);
		params.putString("tag", tag);
		// No activity or listener is passed, so no result comes back.
		dispatcher.invoke(ProtocolConstantsBase.SERVICE_LOG_COLLECT, params, null, null);
	}
}
