/*
 * Keeps the optimized dex files of plugins in step with their apks, in one directory for bundled
 * plugins and one for downloaded ones. load drops stale dex files and commit removes any file no
 * loaded plugin claims.
 */
package cn.uc.gamesdk.sa.plugin;

import cn.uc.gamesdk.sa.dateformat.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 插件优化后的dex文件（apk同名，后缀.dex），与加载的插件保持一致
 */
public class DexStore {

	private String optimizedDir;
	private String downloadDir;

	public DexStore(String optimizedDir, String downloadDir) {
		this.optimizedDir = optimizedDir;
		this.downloadDir = downloadDir;
	}

	/**
	 * 全新安装：旧的优化文件都已失效
	 */
	public void initialize() {
		FileUtils.clearDir(optimizedDir);
		FileUtils.clearDir(downloadDir);
	}

	/**
	 * apk比优化文件新（合并了下载的插件），删除优化文件以重新生成
	 */
	public void load(Map<String, PluginInfo> plugins) {
		for (PluginInfo plugin : plugins.values()) {
			File dex = getDexFile(plugin);
			// A missing dex reports lastModified 0, so it always counts as older; deleting it then
			// does nothing.
			if (dex.lastModified() < new File(plugin.getApkPath()).lastModified()) {
				dex.delete();
			}
		}
	}

	/**
	 * 删除不属于已加载插件的优化文件
	 */
	public void commit(Map<String, PluginInfo> plugins) {
		Set<File> used = new HashSet<File>();
		for (PluginInfo plugin : plugins.values()) {
			used.add(getDexFile(plugin));
		}
		for (String dir : new String[] { optimizedDir, downloadDir }) {
			File[] files = new File(dir).listFiles();
			if (files != null) {
				for (File file : files) {
					if (!used.contains(file)) {
						file.delete();
					}
				}
			}
		}
	}

	private File getDexFile(PluginInfo plugin) {
		// Only a lowercase or all-caps extension is replaced: "pay.apk" gives "pay.dex".
		String name = new File(plugin.getApkPath()).getName().replaceAll("\\.(apk|APK)$", ".dex");
		return new File(plugin.isDownloaded() ? downloadDir : optimizedDir, name);
	}
}
