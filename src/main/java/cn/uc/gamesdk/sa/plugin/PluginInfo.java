/*
 * Holds what is known of one plugin apk, from its declared package, version, dependencies and
 * functions to the runtime class loader and download flag that other classes fill in and read.
 */
package cn.uc.gamesdk.sa.plugin;

import cn.uc.gamesdk.sa.iface.IModuleInfo;

import dalvik.system.DexClassLoader;

public class PluginInfo implements IModuleInfo {

	private String apkPath;
	private String packageName;
	private int version;
	private String[] depends;
	private String[] functions;
	/**
	 * Null until setClassLoader is called; ModuleLoader and PluginUtils treat null as a plugin
	 * that is not loaded.
	 */
	private DexClassLoader classLoader;
	/**
	 * Chooses which DexStore directory holds this plugin's dex.
	 */
	private boolean downloaded;

	public PluginInfo(String apkPath, String packageName, int version, String[] depends, String[] functions) {
		this.apkPath = apkPath;
		this.packageName = packageName;
		this.version = version;
		this.depends = depends;
		this.functions = functions;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public String[] getDepends() {
		return depends;
	}

	@Override
	public String[] getFunctions() {
		return functions;
	}

	@Override
	public int getPackageVersion() {
		return version;
	}

	@Override
	public String getApkPath() {
		return apkPath;
	}

	@Override
	public DexClassLoader getClassLoader() {
		return classLoader;
	}

	public void setClassLoader(DexClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public boolean hasFunction(String function) {
		// Exact, case-sensitive match against the declared function names.
		for (String func : functions) {
			if (func.equals(function)) {
				return true;
			}
		}
		return false;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
}
