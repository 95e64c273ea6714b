/*
 * Creates and caches one dispatcher object per plugin package, shared by all callers until
 * clearCache empties the cache.
 */
package cn.uc.gamesdk.sa.dateformat;

import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.plugin.PluginInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginUtils {

	private static final Map<String, IDispatcher> dispatchers = new HashMap<String, IDispatcher>();

	/**
	 * 通过插件的类加载器创建 包名.Dispatcher，每个插件一个实例
	 */
	public static synchronized IDispatcher createDispatcher(PluginInfo plugin) {
		// Keyed by package name; a failed load is not cached, so the next call tries again, and a
		// plugin without a class loader yields null unless already cached.
		IDispatcher dispatcher = dispatchers.get(plugin.getPackageName());
		if (dispatcher == null && plugin.getClassLoader() != null) {
			try {
				// Needs a class named package + ".Dispatcher" with a no-argument constructor, e.g.
				// "a.b.Dispatcher".
				Class<?> clazz = plugin.getClassLoader().loadClass(plugin.getPackageName() + ".Dispatcher");
				dispatcher = (IDispatcher) clazz.newInstance();
				dispatchers.put(plugin.getPackageName(), dispatcher);
			} catch (Exception e) {
				Preconditions.logThrowable(e);
			}
		}
		return dispatcher;
	}

	/**
	 * Keeps input order and leaves out plugins with no dispatcher.
	 */
	public static List<IDispatcher> createDispatchers(List<PluginInfo> plugins) {
		List<IDispatcher> list = new ArrayList<IDispatcher>();
		for (PluginInfo plugin : plugins) {
			IDispatcher dispatcher = createDispatcher(plugin);
			if (dispatcher != null) {
				list.add(dispatcher);
			}
		}
		return list;
	}

	public static synchronized void clearCache() {
		dispatchers.clear();
	}
}
