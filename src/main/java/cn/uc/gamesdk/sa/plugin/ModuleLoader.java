/*
 * Finds classes the host cannot by looking up the owning plugin in PluginManager and loading from
 * that plugin's dex.
 */
package cn.uc.gamesdk.sa.plugin;

/**
 * 各插件类加载器的父加载器：宿主找不到的类，交给包名所属的插件加载
 */
public class ModuleLoader extends ClassLoader {

	private PluginManager manager;

	public ModuleLoader(ClassLoader parent, PluginManager manager) {
		super(parent);
		this.manager = manager;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		PluginInfo plugin = manager.findPluginByClassName(name);
		if (plugin == null || plugin.getClassLoader() == null) {
			throw new ClassNotFoundException(name);
		}
		// The plugin's loader must be a PluginClassLoader, or this cast throws.
		return ((PluginClassLoader) plugin.getClassLoader()).findClass(name);
	}
}
