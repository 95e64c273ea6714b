/*
 * Describes a loaded module: its package name, dependencies, exported functions, version number,
 * APK path and the DexClassLoader that holds its classes.
 */
package cn.uc.gamesdk.sa.iface;

import dalvik.system.DexClassLoader;

public interface IModuleInfo {

	public String getPackageName();
	
	public String[] getDepends();
	
	public String[] getFunctions();
	
	public int getPackageVersion();
	
	public String getApkPath();
	
	public DexClassLoader getClassLoader();
}
