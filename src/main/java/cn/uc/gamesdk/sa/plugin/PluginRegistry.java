/*
 * Lookup of known plugins by package name and of a plugin dispatcher by command.
 */
package cn.uc.gamesdk.sa.plugin;

import cn.uc.gamesdk.sa.iface.IDispatcher;

import java.util.Collection;

public interface PluginRegistry {

	Collection<PluginInfo> getPlugins();

	PluginInfo getPlugin(String packageName);

	IDispatcher getDispatcher(String command);
}
