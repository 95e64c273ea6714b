/*
 * Loads one plugin's classes and opens its dex lookup to ModuleLoader.
 */
package cn.uc.gamesdk.sa.plugin;

import dalvik.system.DexClassLoader;

/**
 * 插件apk的类加载器，父加载器为ModuleLoader
 */
public class PluginClassLoader extends DexClassLoader {

	private PluginManager manager;

	public PluginClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
		super(dexPath, optimizedDirectory, librarySearchPath, parent);
	}

	public void attach(PluginManager manager) {
		this.manager = manager;
	}

	/**
	 * 只在本插件的dex中查找
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// The override makes the platform's protected lookup callable from ModuleLoader in this
		// package.
		return super.findClass(name);
	}
}
