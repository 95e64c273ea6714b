/*
 * Unpacks plugin jars bundled under the app's assets into private storage, loads a dispatcher from
 * each through a DexClassLoader, and maps every command to its dispatcher. create drives the flow:
 * init resolves directories from SharedVars.context, and prepareJars uses isResourceStale to
 * choose between wiping and re-copying entry.xml and the jars or reusing them. parseEntryXml fills
 * the command and path maps, then each entry class's static getInstance is invoked and registered.
 * The resulting maps are instance state that getDispatcher and getDispatcherByName read once
 * loaded is set. A load failure wipes the unpacked files and retries create, at most once per
 * instance.
 */
package cn.uc.paysdk.dex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.StatFs;
import android.text.TextUtils;

import cn.uc.paysdk.SdkListener;
import cn.uc.paysdk.SharedVars;
import cn.uc.paysdk.common.CommonConst;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IDispatcher;
import cn.uc.paysdk.setting.SdkPreference;
import cn.uc.paysdk.utils.CommonUtil;
import cn.uc.paysdk.utils.SDKLog;
import cn.uc.paysdk.utils.SecurityUtil;
import cn.uc.paysdk.utils.StreamUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class DexLoader {
    private static final String TAG = "DexLoader";

    private static final String ENTRY_XML_NAME = "entry.xml";
    private static final String ODEX_DIR_NAME = "odex";
    private static final String JARS_DIR_NAME = "jars";
    private static final String SDK_DIR_NAME="UCPaySDK";

    /**
     * Minimum accepted version: when CommonUtil.compareVersion of the unpacked entry.xml version
     * against this is negative, the resources are treated as stale and re-extracted.
     */
    public final static String RESOURCE_SEPARATED_VERSION = "3.3.0";

    /**
     * retryCreate allows this many extra create attempts per instance; with 1, a second failure
     * returns null.
     */
    private static final int MAX_RETRIES = 1;

    private static DexLoader instance = null;
    private Context context = null;
    private AssetManager assets = null;

    /**
     * Resolves to <filesDir>/UCPaySDK/jars/odex, the output directory handed to DexClassLoader and
     * the place where the .dex file checked by SecurityUtil.verifyFile is looked up.
     */
    private String odexDir;
    /**
     * Relative asset prefix "UCPaySDK/jars/", with a trailing separator so a file name can be
     * appended directly.
     */
    private String assetDir;
    private String jarDir;
    /**
     * Derived from jarDir by updateXmlPath, so setJarPath must run first.
     */
    private String entryXmlPath;

    /**
     * Command to entry name, as declared by jarApi elements in entry.xml.
     */
    private HashMap<Commands, String> commandEntries = null;
    /**
     * Entry name to class and jar. Insertion order matters because create chains each class loader
     * to the previous one in this order.
     */
    private LinkedHashMap<String, JarEntryParser.DispatcherPath> dispatcherPaths = null;
    private HashMap<String, IDispatcher> dispatchers = null;
    /**
     * The map returned by create and handed to every dispatcher's register call.
     */
    private HashMap<Commands, IDispatcher> commandDispatchers = null;

    private int reloadCount = 0; // 重试次数记录
    /**
     * Overwritten by parseEntryXml with the minspace attribute; releaseJar needs strictly more
     * free megabytes than this.
     */
    private int minFreeMb = 2; // 默认所需最小值

    private boolean loaded = false; // jar包是否加载成功的标识
    /**
     * Set once clearResources has run and never reset; passed on to SecurityUtil.verifyFile.
     */
    private boolean cleared = false; // 是否重新释放过资源


    /**
     * If SharedVars.context is still null here, paths stay unset; create calls init again, so a
     * context set later is still picked up.
     */
    private DexLoader() {
        reloadCount = 0;
        init();
    }

    /**
     * DexLoader初始化方法
     */
    public boolean init() {
        // Uses the application context so the singleton does not hold an Activity. The odex
        // directory is created eagerly because DexClassLoader writes into it.
        if (SharedVars.context != null) {
            context = SharedVars.context.getApplicationContext();
            assets = context.getAssets();
            odexDir = context.getFilesDir() + File.separator + SDK_DIR_NAME + File.separator + JARS_DIR_NAME
                    + File.separator + ODEX_DIR_NAME;
            File odex = new File(odexDir);
            if (!odex.exists()) {
                odex.mkdirs();
            }

            assetDir =  SDK_DIR_NAME + File.separator + JARS_DIR_NAME + File.separator;
            SDKLog.logDebug(TAG, "init");
            return true;
        } else {
            SDKLog.logDebug(TAG, "noinit");
            return false;
        }
    }

    /**
     * Lazy singleton. After reset() the next call builds a fresh instance, which restarts
     * reloadCount at 0 and reruns init.
     */
    public static synchronized DexLoader getInstance() {
        if (instance == null) {
            instance = new DexLoader();
        }

        return instance;
    }




    /**
     * Clears the resource flag, recomputes jarDir and entryXmlPath, then deletes the plain files
     * directly inside jarDir and odexDir, creating either one if it is missing. odexDir sits
     * inside jarDir, so the first loop skips it as a directory and the second loop empties it.
     * Deleting entry.xml is what makes the next isResourceStale return true.
     */
    private void clearResources(boolean cleared) {
        SDKLog.logDebug("clearRexData", "资源需要重置");
        SdkPreference.setResourceFlag("");
        setJarPath();
        updateXmlPath();
        File jars = new File(jarDir);
        if (jars != null) {
            if (jars.exists()) {
                File files[] = jars.listFiles();
                if (files != null) {
                    for (File sonFile : files) {
                        if (sonFile.isFile()) {
                            sonFile.delete();
                        }
                    }
                }
            } else {
                jars.mkdirs();
            }
        }

        File odex = new File(odexDir);
        if (odex != null) {
            if (odex.exists()) {
                File files[] = odex.listFiles();
                if (files != null) {
                    for (File sonFile : files) {
                        if (sonFile.isFile()) {
                            sonFile.delete();
                        }
                    }
                }
            } else {
                odex.mkdirs();
            }
        }
        this.cleared = true;
    }

    private boolean hasEnoughSpace(int memorySpace) {
        // Strictly greater, so exactly 2.0 MB free with memorySpace 2 fails.
        return getFreeSpaceMb() > memorySpace;
    }

    /**
     * 重置DexLoader
     */
    public static synchronized void reset() {
        instance = null;
    }

    /**
     * 设置jar包下载保存或释放路径
     */
    private void setJarPath() {
        // Both branches give <filesDir>/UCPaySDK/jars, the parent of odexDir.
        if(TextUtils.isEmpty(SdkPreference.getResourceFlag())) {
            jarDir = context.getFilesDir().getAbsolutePath() + File.separator + SDK_DIR_NAME + File.separator + JARS_DIR_NAME;
            SDKLog.logDebug("setJarPath", "使用目录jar->"+jarDir);
        }else {
            jarDir = context.getFilesDir().getAbsolutePath() + File.separator + SDK_DIR_NAME + File.separator + JARS_DIR_NAME;
            SDKLog.logDebug("setJarPath", "使用资源目录jar->" + jarDir);
        }
       
    }

    /**
     * Parse errors propagate to create's catch blocks, which lead to a retry. Without an exception
     * it always returns true.
     */
    private boolean parseEntryXml() throws IOException, XmlPullParserException {
        JarEntryParser parser = new JarEntryParser();
        parser.parse(this.entryXmlPath);
        this.commandEntries = parser.getCommandEntries();
        this.dispatcherPaths = parser.getDispatcherPaths();
        this.minFreeMb = parser.getMinSpaceMb();
        return true;
    }

    /**
     * 获取剩余空间，单位mb
     */
    private double getFreeSpaceMb() {
        // Reads SharedVars.context directly rather than the context field. Multiplying in doubles
        // avoids int overflow; for example, 512 available blocks of 4096 bytes gives 2097152
        // bytes, which is 2.0 MB.
        String storageDirectory = SharedVars.context.getFilesDir().getPath();
        StatFs stat = new StatFs(storageDirectory);
        double availableBlocks = stat.getAvailableBlocks();
        double bytesPerBlock = stat.getBlockSize();
        return (bytesPerBlock * availableBlocks) / (1024 * 1024);
    }

    /**
     * Stale means entry.xml is missing or empty, or its version is older than
     * RESOURCE_SEPARATED_VERSION. A read or parse error counts as not stale, so the existing file
     * is kept and the error resurfaces in parseEntryXml. Parsing here also overwrites the global
     * CommonConst.CLIENT_PARAM_KEY_VE.
     */
    private boolean isResourceStale() {
        boolean reset = false;
        File f = new File(entryXmlPath);
        if (!f.exists() || f.length() == 0) {
            reset = true;
            if(TextUtils.isEmpty(SdkPreference.getResourceFlag())) {
                SDKLog.logDebug("needResetUI", "没有进行过资源释放");
            } else {
               SDKLog.logError("needResetUI", "已释放的资源文件中缺少entry.xml文件");
              
            }
        } else {
            JarEntryParser parser = new JarEntryParser();
            String version = "0.0.0";
            try {
                parser.parse(this.entryXmlPath);
                version = parser.getVersion();
                SDKLog.logDebug("needResetUI", "[xml_ver:" + version + "][dexloader_ver:" + RESOURCE_SEPARATED_VERSION
                        + "]");
                if (CommonUtil.compareVersion(version, RESOURCE_SEPARATED_VERSION) < 0) {
                    reset = true;
                }
            } catch (XmlPullParserException e) {
                SDKLog.logWarn("needResetUI", "XML解析错误");
                reset = false;
            } catch (IOException e) {
                SDKLog.logWarn("needResetUI", "XML读取错误");
                reset = false;
            }
        }

        return reset;
    }

    /**
     * Copies the entry.xml asset to entryXmlPath in 1 KB chunks and needs more than 1 MB free. Any
     * failure returns false, which makes prepareJars give up.
     */
    private boolean releaseXml() {
        SDKLog.logDebug("releaseXml", "==releaseXML==");
        if (hasEnoughSpace(1)) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = assets.open(assetDir + ENTRY_XML_NAME);
                File jarFile = new File(entryXmlPath);
                jarFile.createNewFile();
                fos = new FileOutputStream(jarFile);
                byte[] buffer = new byte[1024];
                int count = 0;
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                is.close();
                fos.close();
            } catch (IOException e) {
                SDKLog.logError("releaseXml", "读取entry.xml配置文件失败");
                return false;
            } catch (RuntimeException e) {
                e.printStackTrace();
                return false;
            } finally {
                StreamUtil.closeQuietly(is);
                StreamUtil.closeQuietly(fos);
            }
        } else {
            SDKLog.logWarn("releaseXml", "内存不足，释放xml配置文件失败");
            return false;
        }
        return true;
    }

    private void updateXmlPath() {
        entryXmlPath = this.jarDir + File.separator + ENTRY_XML_NAME;
    }

    /**
     * The stale path must parse entry.xml before releaseJar, because releaseJar iterates
     * dispatcherPaths and checks minFreeMb, both set by parseEntryXml. A false return makes create
     * return null without retrying.
     */
    private boolean prepareJars() throws IOException, XmlPullParserException {
        updateXmlPath();
        if (isResourceStale()) {
            clearResources(false);
            if (releaseXml() && parseEntryXml()) {
                if (releaseJar()) {
                    return true;
                }
            }
        } else {
            if (parseEntryXml()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies each entry's jar from assets into jarDir. One missing asset aborts with false and
     * leaves the jars already copied in place.
     */
    private boolean releaseJar() {
        SDKLog.logDebug("releaseJar", "==releaseJar==");
        if (hasEnoughSpace(minFreeMb)) {
            for (String key : dispatcherPaths.keySet()) {
                String entryjar = dispatcherPaths.get(key).entryjar;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = assets.open(assetDir + entryjar);
                    File jarFile = new File(jarDir + File.separator + entryjar);
                    jarFile.createNewFile();
                    fos = new FileOutputStream(jarFile);
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    while ((count = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                    }
                    is.close();
                    fos.close();
                } catch (IOException e) {
                    SDKLog.logError("releaseJar", "找不到对应的Jar包,释放失败");
                    return false;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    StreamUtil.closeQuietly(is);
                    StreamUtil.closeQuietly(fos);
                }
            }
        } else {
            SDKLog.logWarn("releaseJar", String.format("内存不足%dm，释放jar失败", minFreeMb));
            return false;
        }
        return true;
    }

    /**
     * Wipes in-memory state and unpacked files before checking the counter, so even when the limit
     * is reached the next run re-extracts. Example: on the first failure reloadCount goes from 0
     * to 1 and create runs again; on a second failure 1 is not below 1, so this returns null.
     */
    private Map<Commands, IDispatcher> retryCreate() {
        resetState();
        clearResources(false);
        if (reloadCount < MAX_RETRIES) {
            reloadCount++;
            return create();
        } else {
            SDKLog.logError("reCreate", String.format("达到最大动态加载重试次数：%s,异常停止", MAX_RETRIES));
            return null;
        }
    }

    /**
     * Drops only the loaded flag and the dispatcher maps; commandEntries, dispatcherPaths and
     * files on disk stay.
     */
    private void resetState() {
        loaded = false;

        if (dispatchers != null) {
            dispatchers.clear();
            dispatchers = null;
        }

        if (commandDispatchers != null) {
            commandDispatchers.clear();
            commandDispatchers = null;
        }
        SDKLog.logDebug(TAG, "重置Dexloader(重置内部变量而不重新release jar包)!");
    }

    /**
     * Returns null until a create call has finished registering all dispatchers.
     */
    public IDispatcher getDispatcher(Commands command) {
        if (loaded && commandDispatchers != null && commandDispatchers.containsKey(command)) {
            return commandDispatchers.get(command);
        } else {
            return null;
        }
    }

    public IDispatcher getDispatcherByName(String coreName) {
        // Membership is tested against dispatcherPaths, the names from entry.xml, while the value
        // comes from dispatchers.
        if (loaded && this.dispatcherPaths != null && this.dispatcherPaths.containsKey(coreName)) {
            return dispatchers.get(coreName);
        } else {
            return null;
        }
    }

    @SuppressLint("NewApi")
    public synchronized Map<Commands, IDispatcher> create() {
        SDKLog.logDebug("creator", "==creator==");
        // init runs on every call, so a SharedVars.context set after construction is used.
        if (!init()) {
            SDKLog.logWarn(TAG, "DexLoader初始化失败");
            return null;
        } else {
            SDKLog.logWarn(TAG, "DexLoader初始化成功");
        }

        boolean needReset = false; // 是否需要在出错后重置

        resetState();
        if (loaded && this.commandDispatchers != null) {
            SDKLog.logDebug("creator", "jar包已经加载成功");
            return this.commandDispatchers;
        }

        commandDispatchers = new HashMap<Commands, IDispatcher>();
        setJarPath();
        try {
            if (this.prepareJars()) {
                dispatchers = new HashMap<String, IDispatcher>();
                IDispatcher dispatcher = null;
                DexClassLoader loader = null;
                Class<?> clz = null;
                for (String coreName : this.dispatcherPaths.keySet()) {
                    JarEntryParser.DispatcherPath path = this.dispatcherPaths.get(coreName);
                    String entryClass = path.entryClass;
                    String entryjar = path.entryjar;
                    // The file checked later is the jar name with ".jar" replaced, e.g. core.jar
                    // becomes core.dex inside odexDir.
                    String entrydex = entryjar.replace(".jar", ".dex");
                    SDKLog.logDebug("creator", "[entryClass:" + entryClass + "][entryjar:" + entryjar + "][coreName:"
                            + coreName + "]");

                    // Each loader's parent is the previous one, starting from the app class
                    // loader, so a later jar can resolve classes from earlier jars.
                    loader = new DexClassLoader(jarDir + File.separator + entryjar, odexDir, null,
                            loader == null ? context.getClassLoader() : loader);
                    clz = loader.loadClass(entryClass);

                    // 校验odex文件完整性，失败则清理后重试
                    if (!SecurityUtil.verifyFile(odexDir + File.separator + entrydex, coreName, cleared)) {
                        SDKLog.logError("creator", "validate odex maybe modify or load occur error!");
                        // Returns at once, skipping the remaining entries, and starts over from
                        // wiped files.
                        return retryCreate();
                    }

                    // Each entry class must expose a public static no-argument getInstance whose
                    // result is an IDispatcher; it is invoked with a null receiver.
                    Method m = clz.getMethod("getInstance");
                    dispatcher = (IDispatcher) m.invoke(null);

                    dispatchers.put(coreName, dispatcher);
                }
                String cname;
                // Every command must name a loaded entry; an unknown name throws
                // ClassNotFoundException and is handled like a load failure. A null dispatcher is
                // skipped without error.
                for (Commands command : this.commandEntries.keySet()) {
                    cname = this.commandEntries.get(command);
                    if (dispatchers.containsKey(cname)) {
                        dispatcher = dispatchers.get(cname);
                        if (dispatcher != null) {
                            commandDispatchers.put(command, dispatcher);
                        }
                    } else {
                        throw new ClassNotFoundException();
                    }
                }

                // 调用各类的注册方法
                for (String coreName : dispatchers.keySet()) {
                    dispatchers.get(coreName).register(this.context, CommonConst.CLIENT_PARAM_KEY_VE, SdkListener.getSdkListener(),
                            this.commandDispatchers);
                }

                // Set only after every registration, so the getters return null if any step above
                // failed.
                loaded = true;
                return this.commandDispatchers;
            } else {
                return null;
            }
        } catch (ClassNotFoundException e) {
            SDKLog.logError("creator", "找不到对应jar包入口类 ");
            needReset = true;
            loaded = false;
        } catch (IllegalAccessException e) {
            SDKLog.logError("creator", "创建jar入口类实例失败");
            needReset = true;
            loaded = false;
        } catch (IOException e) {
            SDKLog.logError("creator", e.getMessage());
            needReset = true;
            loaded = false;
        } catch (XmlPullParserException e) {
            SDKLog.logError("creator", e.getMessage());
            needReset = true;
            loaded = false;
        } catch (InvocationTargetException e) {
            SDKLog.logError("creator", "入口类实例化错误,配置文件错误？");
            needReset = true;
            loaded = false;
        } catch (NoSuchMethodException e) {
            needReset = true;
            SDKLog.logError("creator", "找不到入口实例方法 getInstance() ");
            loaded = false;
        }

        if (needReset) {
            return retryCreate();
        }
        return null;
    }

}
