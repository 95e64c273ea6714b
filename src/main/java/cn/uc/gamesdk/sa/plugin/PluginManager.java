/*
 * Loads plugin APKs at startup and routes commands to them through a single shared instance. init
 * resolves the storage paths and records whether the process id changed since the last run. It
 * then asks PluginStore which package infos to use and turns each into a PluginInfo keyed by
 * package name. Next it loads the root plugin and its transitive dependencies into
 * PluginClassLoaders, in parallel threads from ICE_CREAM_SANDWICH on, and commits dex state
 * through DexStore. The plugins map is shared by every later lookup, is set to null if init fails,
 * and is emptied by release.
 */
package cn.uc.gamesdk.sa.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Build;

import cn.uc.gamesdk.sa.log.Logger;
import cn.uc.gamesdk.sa.dateformat.ArrayUtils;
import cn.uc.gamesdk.sa.dateformat.FileUtils;
import cn.uc.gamesdk.sa.dateformat.PluginUtils;
import cn.uc.gamesdk.sa.dateformat.Preconditions;
import cn.uc.gamesdk.sa.iface.IDispatcher;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class PluginManager implements PluginRegistry {


	/**
	 * Builds one plugin's class loader and adds its APK to the host asset paths, then counts down
	 * the shared latch so the caller can wait for every loader.
	 */
	class PluginLoaderTask implements Runnable {
		private PluginInfo plugin;
		private ClassLoader parentLoader;
		private CountDownLatch latch;

		PluginLoaderTask(PluginInfo plugin, ClassLoader parentLoader, CountDownLatch latch) {
			this.plugin = plugin;
			this.parentLoader = parentLoader;
			this.latch = latch;
		}


		/**
		 * Downloaded APKs, whose path contains the download dir name, get their dex output in
		 * downloadDir and all others in optimizedDir; the result always ends with a separator,
		 * e.g. ".../cache/modules" becomes ".../cache/modules/".
		 */
		private String getOptimizePath() {
			String optimizePath;
			if (plugin.getApkPath().contains(MODULES_DOWNLOAD_DIR)) {
				optimizePath = downloadDir;
			} else {
				optimizePath = optimizedDir;
			}
			if (!optimizePath.endsWith(File.separator)) {
				optimizePath += File.separator;
			}
			return optimizePath;
		}


		// Registers the plugin apk's resources with the host asset manager via reflection
		private void addAssetPath() {
			AssetManager assetManager = mContext.getAssets();
			try {
				Method methodAddAssetPath = assetManager.getClass().getMethod("addAssetPath",
						new Class[]{String.class});
				methodAddAssetPath.invoke(assetManager, plugin.getApkPath());
			} catch (Exception e) {
				// Failures are only printed, so the plugin keeps its class loader and run still
				// counts the latch down.
				e.printStackTrace();
			}
		}


		@Override
		public void run() {
			String optimizePath = getOptimizePath();
			FileUtils.ensureDir(optimizePath);
			// Every plugin loader uses the manager's ModuleLoader as its parent, and attach links
			// the loader back to this manager.
			PluginClassLoader cl = new PluginClassLoader(plugin.getApkPath(), optimizePath, null, parentLoader);
			cl.attach(PluginManager.this);
			// The class loader is set before countDown, so once latch.await returns in
			// startPluginLoaders, loadPlugins can read the root plugin's loader.
			plugin.setClassLoader(cl);

			addAssetPath();

			// The latch is null on the pre-ICS path, where tasks run one after another on the
			// calling thread.
			if (latch != null) {
				latch.countDown();
			}
		}
	}


	private static final String ROOT_DIR = "ucgamesdk";
	private static final String MODULES_DIR = "modules";
	private static final String ROOT_PLUGIN_PACKAGE = "cn.uc.gamesdk.sa.plugin.root";
	private static final String LOG_PLUGIN_PACKAGE = "cn.uc.gamesdk.sa.plugin.log";

	private static final String PREF_NAME = "cn.uc.gamesdk.pref";
	public static final String KEY_INIT_FAILED_TIMES = "cn.uc.gamesdk.init.failed.times";
	public static final String KEY_LAST_PROCESS_ID = "cn.uc.gamesdk.last.process.id";

	private static final String KEY_DEPEND_PACKAGES = "depend_packages";
	private static final String KEY_FUNCTIONS = "functions";

	/**
	 * Once the stored failure count reaches 3, PluginStore.load skips the stored plugins and
	 * copies the bundled ones in again.
	 */
	private static final int MAX_INIT_FAILURES = 3;

	private static final String MODULES_DOWNLOAD_DIR = "modules_download";

	private  static final String MODULES_PATH = ROOT_DIR + File.separator + MODULES_DIR;


	private static PluginManager instance = null;


	/**
	 * Lazily creates the single instance under the class lock.
	 */
	public static PluginManager getInstance() {
		synchronized (PluginManager.class) {
			if (instance == null) {
				instance = new PluginManager();
			}
		}
		return instance;
	}


	private PluginStore store;
	ModuleLoader moduleLoader;
	private Context mContext;
	private String pluginStorePath;
	private String optimizedDir;
	private String downloadDir;

	private boolean isNewProcess = false;

	private Map<String, PackageInfo> packageInfos;

	private Map<String, PluginInfo> plugins;


	@Override
	public Collection<PluginInfo> getPlugins() {
		return plugins == null ? null : plugins.values();
	}


	@Override
	public PluginInfo getPlugin(String packageName) {
		return plugins.get(packageName);
	}



	public boolean init(Context context) {
		mContext = context;

		initPaths();

		store = new PluginStore(MODULES_PATH, pluginStorePath, getDownloadPath());
		boolean result = false;


		isNewProcess = isNewProcess();
		if (isNewProcess) {
			// Saving the current pid makes a later init in the same process see isNewProcess as
			// false.
			recordProcessId();
		}

		// The store picks stored plugins, stored plugins overlaid with downloads, or plugins
		// freshly copied from assets.
		packageInfos = store.load(context, isNewProcess, hasExceededInitFailures());
		if (buildPluginInfos()) {
			DexStore dexStore = new DexStore(optimizedDir, downloadDir);
			// STATE_FRESH means the APKs were just copied from assets, so the dex cache is
			// initialized rather than loaded for the current plugins.
			if (store.getState() == PluginStore.STATE_FRESH) {
				dexStore.initialize();
			} else {
				dexStore.load(this.plugins);
			}

			if (loadPlugins()) {
				// Dex state is committed only after every needed plugin has a class loader.
				dexStore.commit(plugins);
				result = true;
			}
		}

		cleanup(result);
		return result;
	}

	/**
	 * Only plugins whose package does not end in ".utils" or ".root" get the "unplug" call; the
	 * map is then emptied and the store dropped.
	 */
	public void release() {
		List<IDispatcher> dispatchers = getDispatchers();
		if (dispatchers != null) {
			for (IDispatcher dispatcher : dispatchers) {
				dispatcher.invoke("unplug", null, null, null);
			}
        }

		if (plugins != null) {
			plugins.clear();
		}
		PluginUtils.clearCache();

		store = null;
	}

	@Override
	public IDispatcher getDispatcher(String command) {
		PluginInfo plugin = findPluginForFunction(command);
		return plugin != null ? PluginUtils.createDispatcher(plugin) : null;
	}

	public IDispatcher getLogDispatcher() {
		IDispatcher dispatcher = null;
		if (plugins != null) {
			PluginInfo plugin = plugins.get(LOG_PLUGIN_PACKAGE);
			if (plugin != null) {
				dispatcher = PluginUtils.createDispatcher(plugin);
			}
		}
		return dispatcher;
	}

	public PluginInfo getPluginByPackage(String packageName) {
		return plugins == null ? null : plugins.get(packageName);
	}


	/**
	 * Returns the first plugin whose package name is a prefix of className, e.g.
	 * "cn.uc.gamesdk.sa.plugin.log.Dispatcher" matches the log plugin; HashMap order decides
	 * between overlapping prefixes.
	 */
	public PluginInfo findPluginByClassName(String className) {
		if (plugins != null) {
			Set<Map.Entry<String, PluginInfo>> entries = plugins.entrySet();
			for (Map.Entry<String, PluginInfo> entry : entries) {
				if (className.startsWith(entry.getKey())) {
					return entry.getValue();
				}
			}
		}
		return null;
	}


	public List<IDispatcher> getDispatchers() {
		List<IDispatcher> list = null;
		if (plugins != null) {
			// Working on a copy keeps the ".utils" and ".root" filtering from removing entries in
			// the shared plugins map.
			List<PluginInfo> pluginInfos = new ArrayList<PluginInfo>(plugins.values());

			Iterator<PluginInfo> iter = pluginInfos.iterator();
			while (iter.hasNext()) {
				PluginInfo plugin = iter.next();
				String pkgName = plugin.getPackageName();
				if (pkgName.endsWith(".utils") || pkgName.endsWith(".root")) {
					iter.remove();
				}
			}

			list = PluginUtils.createDispatchers(pluginInfos);
		}
		return list;
	}

	/**
	 * True only when downloaded plugins were used in place because this process had already run
	 * init, rather than merged into the store.
	 */
	public boolean isDownloadedStore() {
		return store.getState() == PluginStore.STATE_MERGED_OTHER_PROCESS;
	}

	private void initPaths() {
		// The store sits under the app data dir at ucgamesdk/modules, while dex output and
		// download dex output go under the cache dir.
		pluginStorePath =  mContext.getFilesDir().getParent() + File.separator + MODULES_PATH;
		optimizedDir = mContext.getCacheDir() + File.separator + MODULES_DIR;
		downloadDir = mContext.getCacheDir() + File.separator + MODULES_DOWNLOAD_DIR;
	}


	private boolean isNewProcess() {
		SharedPreferences pref = getPreferences(mContext);
		Preconditions.checkState(pref != null);
		int lastProcessId = pref.getInt(KEY_LAST_PROCESS_ID, 0);
		// A missing value reads as 0, which differs from the current pid, so the first run counts
		// as a new process.
		return lastProcessId != android.os.Process.myPid();
	}


	private void recordProcessId() {
		SharedPreferences pref = getPreferences(mContext);
		Preconditions.checkState(pref != null);
		pref.edit().putInt(KEY_LAST_PROCESS_ID, android.os.Process.myPid()).commit();
	}

	/**
	 * Get the downloaded plugins path
	 */
	private String getDownloadPath() {
		// Mirrors the store path layout, but under modules_download, e.g. <data
		// dir>/ucgamesdk/modules_download.
		return mContext.getFilesDir().getParent() + File.separator + ROOT_DIR
				+ File.separator + MODULES_DOWNLOAD_DIR;
	}

	/**
	 * 根据函数调用，查找对应的插件
	 */
	private PluginInfo findPluginForFunction(String func) {
		// Returns the first plugin, in HashMap order, whose function list contains func.
		Collection<PluginInfo> pluginInfos = getPlugins();
		if (pluginInfos != null) {
			for (PluginInfo plugin : pluginInfos) {
				if (plugin.hasFunction(func)) {
					return plugin;
				}
			}
		}
		return null;
	}



	public SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}


	private boolean hasExceededInitFailures() {
		int times = getPreferences(mContext).getInt(KEY_INIT_FAILED_TIMES, 0);
		boolean over = times >= MAX_INIT_FAILURES;
		if (over) {
			Preconditions.checkState(false);
		}
		return over;
	}


	/**
	 * Each archive's metadata must hold depend_packages and functions strings; both are split on
	 * commas with empty pieces removed, e.g. "a,b" gives a and b, and the downloaded flag comes
	 * from the APK path containing modules_download.
	 */
	private boolean buildPluginInfos() {
		plugins = new HashMap<String, PluginInfo>();

		Set<Map.Entry<String, PackageInfo>> entries = packageInfos.entrySet();
		PluginInfo plugin;
		String[] depends;
		String[] funcs;
		for (Map.Entry<String, PackageInfo> entry : entries) {
			PackageInfo pkgInfo = entry.getValue();
			ApplicationInfo appInfo = pkgInfo.applicationInfo;

			depends = appInfo.metaData.getString(KEY_DEPEND_PACKAGES).trim().split(",");
			depends = ArrayUtils.removeEmpty(depends);
			funcs = appInfo.metaData.getString(KEY_FUNCTIONS).trim().split(",");
			funcs = ArrayUtils.removeEmpty(funcs);
			plugin = new PluginInfo(appInfo.sourceDir, appInfo.packageName, pkgInfo.versionCode,
					depends, funcs);
			plugin.setDownloaded(appInfo.sourceDir.contains(MODULES_DOWNLOAD_DIR));
			plugins.put(appInfo.packageName, plugin);
		}

		return true;
	}

	/**
	 * Builds the root plugin's Dispatcher through its Context constructor and discards the
	 * instance, so any effect comes from that constructor; failures are only logged.
	 */
	@SuppressLint("NewApi")
	private void setGlobalContext(PluginClassLoader classLoader) {
		String rootDispatcherClass = ROOT_PLUGIN_PACKAGE + ".Dispatcher";
		try {
			Class<?> clazz = classLoader.findClass(rootDispatcherClass);
			Constructor<?> constructor = clazz.getConstructor(Context.class);
			constructor.newInstance(mContext);
		} catch (Exception e) {
			Logger.log("", "setGlobalContext", "INNER", "", e, 2);
		}
	}


	private boolean loadPlugins() {
		File optimizeFolder = new File(optimizedDir);


		boolean result = false;
		do {
			if (!optimizeFolder.exists() && !optimizeFolder.mkdirs()) {
				Preconditions.checkState(false);
				break;
			}

			// This ModuleLoader becomes the parent of every plugin class loader.
			moduleLoader = new ModuleLoader(getClass().getClassLoader(), this);


			PluginInfo mainPlugin = plugins.get(ROOT_PLUGIN_PACKAGE);
			// Dependencies are added depth-first and the root last, e.g. root needs a and a needs
			// b gives a, b, root.
			Map<String, PluginInfo> needLoad = new LinkedHashMap<String, PluginInfo>();

			collectDependencies(mainPlugin, needLoad);
			needLoad.put(ROOT_PLUGIN_PACKAGE, mainPlugin);


			result = startPluginLoaders(needLoad.values(), moduleLoader);

			if (!result) {
				Preconditions.checkState(false);
			} else {
				// The root plugin's class loader is set by now, because every loader task finished
				// before startPluginLoaders returned.
				setGlobalContext((PluginClassLoader) mainPlugin.getClassLoader());
			}
		} while (false);

		return result;
	}


	/**
	 * A package already in dest is not visited again, which keeps shared dependencies from being
	 * added twice and stops cycles.
	 */
	private void collectDependencies(PluginInfo plugin, Map<String, PluginInfo> dest) {
		String[] dependencies = plugin.getDepends();
		PluginInfo child;
		for (String pkgName : dependencies) {
			if (!dest.containsKey(pkgName)) {
				child = plugins.get(pkgName);
				dest.put(pkgName, child);
				collectDependencies(child, dest);
			}

		}
	}


	/**
	 * Before ICE_CREAM_SANDWICH the tasks run serially; otherwise there is one thread per plugin,
	 * and the call blocks until all have counted down, returning false only if the wait is
	 * interrupted.
	 */
	private boolean startPluginLoaders(Collection<PluginInfo> plugins, ClassLoader parentLoader) {
		boolean ret = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			for (PluginInfo plugin : plugins) {
				PluginLoaderTask task = new PluginLoaderTask(plugin, parentLoader, null);
				task.run();
			}
		} else {
			int size = plugins.size();
			CountDownLatch latch = new CountDownLatch(size);

			List<Thread> threads = new ArrayList<Thread>(size);
			for (PluginInfo plugin : plugins) {
				threads.add(new Thread(new PluginLoaderTask(plugin, parentLoader, latch)));
			}

			for (Thread thread : threads) {
				thread.start();
			}

			try {
				latch.await();
			} catch (InterruptedException e) {
				ret = false;
				e.printStackTrace();
			}
		}
		return ret;
	}


	/**
	 * packageInfos is always dropped after init, and plugins is dropped only when init failed.
	 */
	private void cleanup(boolean result) {
		packageInfos = null;
		if (!result) {
			plugins = null;
		}
	}
}
