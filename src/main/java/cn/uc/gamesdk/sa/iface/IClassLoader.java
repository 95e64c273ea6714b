/*
 * Looks up, by module name, a module's dispatcher and its descriptive module info.
 */
package cn.uc.gamesdk.sa.iface;

public interface IClassLoader {
	public IDispatcher getDispatcher(String modulename);
	public IModuleInfo getModuleInfo(String modulename);
}
