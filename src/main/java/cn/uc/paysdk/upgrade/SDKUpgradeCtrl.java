/*
 * Applies a downloaded pay SDK upgrade: if an entry.xml is waiting in the download directory and
 * parses, every downloaded file moves into the jar directory, old odex files are deleted, the
 * stored digests for each dispatcher are reset, and the parsed version becomes the resource flag.
 */
package cn.uc.paysdk.upgrade;

import android.app.Activity;

import cn.uc.paysdk.dex.JarEntryParser;
import cn.uc.paysdk.setting.SdkPreference;
import cn.uc.paysdk.utils.SDKLog;

import java.io.File;

/**
 * 安装升级：检查升级接口下载到UCPaySDK/download的entry.xml和jar包，替换已释放的资源
 */
public class SDKUpgradeCtrl {
	private static final String TAG = "SDKUpgradeCtrl";

	private File downloadDir;
	private File jarDir;

	public SDKUpgradeCtrl(Activity activity) {
		File sdkDir = new File(activity.getFilesDir(), "UCPaySDK");
		downloadDir = new File(sdkDir, "download");
		jarDir = new File(sdkDir, "jars");
	}

	public void upgrade() {
		File entryXml = new File(downloadDir, "entry.xml");
		if (!entryXml.exists()) {
			return;
		}
		JarEntryParser parser = new JarEntryParser();
		try {
			// Parsing comes first so an unreadable entry.xml leaves both directories untouched.
			parser.parse(entryXml.getPath());
		} catch (Exception e) {
			SDKLog.logError(TAG, "升级包的entry.xml无法解析");
			return;
		}
		jarDir.mkdirs();
		for (File file : downloadDir.listFiles()) {
			file.renameTo(new File(jarDir, file.getName()));
		}
		/* 新jar包的odex重新生成并记录摘要 */
		File[] odexFiles = new File(jarDir, "odex").listFiles();
		if (odexFiles != null) {
			for (File odex : odexFiles) {
				odex.delete();
			}
		}
		for (String name : parser.getDispatcherPaths().keySet()) {
			// Empty digests read the same as never-saved ones.
			SdkPreference.saveHeadDigest(name, "");
			SdkPreference.saveTailDigest(name, "");
		}
		SdkPreference.setResourceFlag(parser.getVersion());
		SDKLog.logDebug(TAG, "升级完成 ve:" + parser.getVersion());
	}
}
