/*
 * Decides which plugin APKs the host loads and keeps the on-disk plugin store consistent with
 * bundled assets and downloads. load checks for a stored set and compares its versions with the
 * bundled modules.list. It also checks downloaded and stored APKs against md5 records in their pm
 * files, and merges downloads into the store when the process is new. Whenever stored plugins are
 * missing, outdated or fail checking, the bundled APKs are copied in again, the download dir is
 * cleared and a fresh pm file is written. state records which path load took, and assetEntries,
 * currentMd5s and releasedMd5s are read lazily and reused across steps.
 */
package cn.uc.gamesdk.sa.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import cn.uc.gamesdk.sa.log.EventReporter;
import cn.uc.gamesdk.sa.log.Logger;
import cn.uc.gamesdk.sa.dateformat.FileUtils;
import cn.uc.gamesdk.sa.dateformat.Md5Utils;
import cn.uc.gamesdk.sa.dateformat.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class PluginStore {

    /**
     * Holds one modules.list line: the bundled version code and expected md5 of a package.
     */
    class ModuleEntry {
        public int versionCode;
        public String md5;

        ModuleEntry(int versionCode, String md5) {
            this.versionCode = versionCode;
            this.md5 = md5;
        }
    }


    /**
     * The pm file in the store and download dirs holds one "apkFileName,md5" line per APK.
     */
    private static final String PM_FILE_NAME = "pm";

    /**
     * Each modules.list line is "packageName,versionCode,md5"; any further fields are ignored.
     */
    private static final String MODULES_LIST_FILE = "modules.list";


    /**
     * FRESH is set after copying assets in, DEFAULT when the stored set is used as is,
     * MERGED_NEW_PROCESS when downloads were copied into the store, and MERGED_OTHER_PROCESS when
     * downloads are used from the download dir.
     */
    public static final int STATE_FRESH = 1;
    public static final int STATE_DEFAULT = 2;
    public static final int STATE_MERGED_NEW_PROCESS = 3;
    public static final int STATE_MERGED_OTHER_PROCESS = 4;

    private int state = STATE_DEFAULT;
    private String assetPath;
    private String storePath;
    private String downloadPath;

    private Map<String, ModuleEntry> assetEntries;

    private Map<String, String> currentMd5s;

    private Map<String, String> releasedMd5s;

    public PluginStore(String assetPath, String storePath, String downloadPath) {
        this.assetPath = assetPath;
        this.storePath = storePath;
        this.downloadPath = downloadPath;

        Preconditions.checkState(assetPath != null && storePath != null);


    }


    public Map<String, PackageInfo> load(Context context,
                                         boolean currentIsNewProc,
                                         boolean failedInitOverMaxTimes) {
        Map<String, PackageInfo> result = null,
                verifyMap = null;

        boolean needToVerify = false;
        // Too many failed inits skips this block, so needToVerify stays false and the assets are
        // installed again.
        if (!failedInitOverMaxTimes && hasStoredPlugins()) {
            result = scanPackageInfos(context, storePath);
            // verifyMap starts as a copy of the stored set; packages that downloads replace are
            // taken out of it, because they are checked against the download pm file instead.
            verifyMap = new HashMap<String, PackageInfo>(result);
            // stored plugins are kept only when no bundled asset is newer
            if (!hasNewerAssets(context, result)) {
                needToVerify = true;
                // verifyDownloaded is also false when the download dir has no pm file; the
                // downloads are then discarded but the stored set is still used.
                if (!verifyDownloaded(context)) {
                    FileUtils.clearDir(downloadPath);

                } else {


                    Map<String, PackageInfo> changes = scanPackageInfos(context, downloadPath);

                    verifyMap.keySet().removeAll(changes.keySet()); 
                    if (currentIsNewProc) { 

                        // In a new process the downloads are copied into the store and the
                        // download dir emptied; otherwise the downloaded infos only overlay the
                        // stored ones in memory and point at the download dir.
                        mergeChanges(result, changes); 

                        FileUtils.clearDir(downloadPath); 
                        state = STATE_MERGED_NEW_PROCESS;
                    } else { 
                        state = STATE_MERGED_OTHER_PROCESS;
                        result.putAll(changes);
                    }
                }
            }
        }



        // Assets are installed when nothing usable is stored, a bundled version is newer, or a
        // stored APK fails its md5 check.
        if (!needToVerify || !verifyCurrent(verifyMap)) {
            result = installAssets(context);
        }

        return result;
    }


    /**
     * True if any bundled package is missing from the given map or has a higher version code, e.g.
     * asset 5 against stored 4; packages that exist only in the map are ignored.
     */
    public boolean hasNewerAssets(Context context, Map<String, PackageInfo> releasedPkgInfos) {
        ensureAssetEntries(context);

        Set<Entry<String, ModuleEntry>> entries = assetEntries.entrySet();
        PackageInfo pkgInfo;
        for (Entry<String, ModuleEntry> assetEntry : entries) {
            pkgInfo = releasedPkgInfos.get(assetEntry.getKey());
            if (pkgInfo == null || assetEntry.getValue().versionCode > pkgInfo.versionCode) {
                return true;
            }
        }

        return false;
    }

    public int getState() {
        return state;
    }


    private void ensureAssetEntries(Context context) {
        if (assetEntries == null) {
            assetEntries = parseModulesList(context, assetPath);
        }
    }


    /**
     * Copies each .apk/.APK asset into storePath; no assets gives false, and the first failed copy
     * stops the loop and deletes the whole storePath.
     */
    private boolean copyAssets(Context context, String assetPath, String storePath) {
        boolean succ = false;
        AssetManager assetManager = context.getAssets();
        String[] sources = null;
        try {

            sources = assetManager.list(assetPath);
        } catch (IOException e1) {
            Preconditions.logThrowable(e1);
            e1.printStackTrace();
        }

        if (sources == null || sources.length == 0) {
            Preconditions.checkState(false, "No assets in " + assetPath);
            return succ;
        }

        succ = true;
        FileUtils.ensureDir(storePath);
        for (String source : sources) {

            if (source.endsWith(".apk") || source.endsWith(".APK")) {
                succ = copyAsset(assetManager,
                        assetPath + File.separator + source,
                        storePath + File.separator + source);
                if (!succ) {
                    break;
                }
            }
        }

        if (!succ) {
            FileUtils.deleteDir(storePath);
        }

        return succ;
    }


    private boolean copyAsset(AssetManager am, String assetFilePath, String destFilePath) {

        boolean ret = false;

        InputStream moduleInputStream = null;
        FileOutputStream moduleOutputStream = null;
        try {
            byte[] buffer = new byte[4096];

            moduleInputStream = am.open(assetFilePath);
            // The false flag overwrites any existing file instead of appending.
            moduleOutputStream = new FileOutputStream(new File(destFilePath), false);
            int size;
            while ((size = moduleInputStream.read(buffer)) > 0) {
                moduleOutputStream.write(buffer, 0, size);
            }
            ret = true;
        } catch (IOException e) {
            Logger.info("", "", assetFilePath + ", " + destFilePath);
            Preconditions.logThrowable(e);
        } finally {
            FileUtils.closeQuietly(moduleOutputStream);
            FileUtils.closeQuietly(moduleInputStream);
        }

        return ret;
    }


    /**
     * Lines with fewer than three comma fields are skipped; a non-numeric version throws, and the
     * broad catch ends parsing while keeping the entries read so far.
     */
    private Map<String, ModuleEntry> parseModulesList(Context context, String assetPath) {
        Map<String, ModuleEntry> result = new HashMap<String, PluginStore.ModuleEntry>();
        AssetManager am = context.getAssets();
        String line;
        BufferedReader br = null;
        InputStream listFileInputStream = null;
        try {
            listFileInputStream = am.open(assetPath + File.separator + MODULES_LIST_FILE);
            br = new BufferedReader(new InputStreamReader(listFileInputStream));

            String[] lineSegments;
            while ((line = br.readLine()) != null) {

                lineSegments = line.split(",");
                if (lineSegments.length >= 3) {
                    result.put(lineSegments[0], new ModuleEntry(Integer.valueOf(lineSegments[1]), lineSegments[2]));
                }
            }
        } catch (Exception e) {
            Preconditions.logThrowable(e);
        } finally {
            FileUtils.closeQuietly(br);
            FileUtils.closeQuietly(listFileInputStream);
        }

        return result;
    }


    private boolean hasStoredPlugins() {
        boolean found = false;

        File store = new File(storePath);
        if (store.exists()) {
            if (FileUtils.fileExists(storePath + File.separator + PM_FILE_NAME)) {
                String[] files = store.list();
                // At least two names are needed: the pm file and at least one other entry.
                if (files != null && files.length >= 2) {
                    found = true;
                }
            }
        }
        return found;
    }


    /**
     * A missing dir gives an empty map; two APKs with the same package leave the one listed later.
     */
    private Map<String, PackageInfo> scanPackageInfos(Context context, String pluginsPath) {
        String[] pluginFiles = new File(pluginsPath).list();
        Map<String, PackageInfo> packageInfosMap = new HashMap<String, PackageInfo>();
        PackageInfo pInfo;
        if (pluginFiles != null) {

            PackageManager pm = context.getPackageManager();
            for (String path : pluginFiles) {
                if (path.endsWith(".apk") || path.endsWith(".APK")) {
                    path = pluginsPath + File.separator + path;
                    try {
                        pInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_META_DATA);
                        // sourceDir is replaced with the real file path, which PluginManager,
                        // verifyCurrent and mergeChanges use to find the file.
                        pInfo.applicationInfo.sourceDir = path;
                        packageInfosMap.put(pInfo.packageName, pInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Preconditions.logThrowable(e);
                    }
                }
            }
        }
        return packageInfosMap;
    }


    private Map<String, PackageInfo> installAssets(Context context) {

        copyAssets(context, assetPath, storePath);

        state = STATE_FRESH;
        ensureAssetEntries(context);
        // Downloads are cleared because they were checked against the store being replaced.
        FileUtils.clearDir(downloadPath);


        Map<String, PackageInfo> ret = scanPackageInfos(context, storePath);
        ensureAssetEntries(context);
        Map<String, String> fileMd5 = new HashMap<String, String>();
        Set<Entry<String, ModuleEntry>> fileInfoEntrySet = assetEntries.entrySet();
        String pkgName;
        PackageInfo pkgInfo;
        for (Entry<String, ModuleEntry> entry : fileInfoEntrySet) {
            pkgName = entry.getKey();
            pkgInfo = ret.get(pkgName);
            // The pm line is keyed by the copied file name and takes its md5 from modules.list,
            // e.g. a package in p.apk with md5 m gives "p.apk,m".
            fileMd5.put(new File(pkgInfo.applicationInfo.sourceDir).getName(), entry.getValue().md5);
        }
        writeMd5File(fileMd5, storePath + File.separator + PM_FILE_NAME);

        return ret;
    }


    /**
     * Writes one "key,value" line per entry in map iteration order, replacing the file's contents
     * through FileUtils.writeBytes.
     */
    private void writeMd5File(Map<String, String> source, String pluginMd5FilePath) {
        Set<Entry<String, String>> itemSet = source.entrySet();

        String content = "";
        for (Entry<String, String> item : itemSet) {
            content += item.getKey() + "," + item.getValue();
            content += "\n";
        }

        FileUtils.writeBytes(pluginMd5FilePath, content.getBytes());
    }


    /**
     * Fails when the download dir has no pm file; otherwise every APK in that dir must match its
     * releasedMd5s record, and the result is reported as an event.
     */
    private boolean verifyDownloaded(Context context) {
        boolean ret = false;

        String md5FilePath = downloadPath + File.separator + PM_FILE_NAME;
        File md5File = new File(md5FilePath);
        do {
            if (!md5File.exists()) {
                break;
            }

            releasedMd5s = Md5FileReader.read(md5File);
            File[] files = new File(downloadPath).listFiles();

            ret = verifyFiles(files, releasedMd5s);
            EventReporter.report(ret ? "sg_shell_apk_verify_succ" : "sg_shell_apk_verify_failed", "VerifyDownloadPlugins");
        } while (false);

        return ret;
    }

    /**
     * The store's pm file is read once and then reused, so records added by mergeChanges stay in
     * memory.
     */
    private void loadCurrentMd5s() {
        if (currentMd5s == null) {
            File pluginMd5File = new File(storePath + File.separator + PM_FILE_NAME);
            currentMd5s = Md5FileReader.read(pluginMd5File);
        }
    }


    /**
     * Checks only the given packages' APKs, found through sourceDir, against the store pm file.
     */
    private boolean verifyCurrent(Map<String, PackageInfo> plugins) {
        boolean ret = false;

        Collection<PackageInfo> pluginPackages = plugins.values();
        int index = 0;
        File[] files = new File[plugins.size()];
        for (PackageInfo pkg : pluginPackages) {
            files[index++] = new File(pkg.applicationInfo.sourceDir);
        }

        loadCurrentMd5s();
        ret = verifyFiles(files, currentMd5s);
        EventReporter.report(ret ? "sg_shell_apk_verify_succ" : "sg_shell_apk_verify_failed", "VerifyCurrentPlugins");

        return ret;
    }

    /**
     * A null array or a list with no APKs passes; non-APK files such as pm are skipped, and the
     * first APK with no record or a different md5 fails the whole set.
     */
    private boolean verifyFiles(File[] files, Map<String, String> fileMd5Set) {
        boolean ret = true;

        if (files == null) {
            return ret;
        }

        String md5, fileName, record;
        for (File file : files) {
            fileName = file.getName();

            if (!fileName.endsWith(".apk") && !fileName.endsWith(".APK")) {
                continue;
            }


            md5 = Md5Utils.md5(file);

            record = fileMd5Set.get(fileName);
            Preconditions.checkState(record != null);
            if (record == null || !record.equals(md5)) {
                ret = false;
                break;
            }
        }
        return ret;
    }



    /**
     * 将changes中的打包信息合并到target中
     *
     * @return: 合并后, 需要删除原有数据的打包信息. <key : pkgName, value : oldPkgInfo>
     */
    private Map<String, PackageInfo> mergeChanges(Map<String, PackageInfo> target, Map<String, PackageInfo> changes) {
        Map<String, PackageInfo> replacement = new HashMap<String, PackageInfo>();


        loadCurrentMd5s();

        Set<Entry<String, PackageInfo>> changeSet = changes.entrySet();
        String packageName, srcPath, destPath, fileName;

        PackageInfo newInfo, oldInfo;

        for (Entry<String, PackageInfo> changeEntries : changeSet) {
            packageName = changeEntries.getKey();
            newInfo = changeEntries.getValue();

            srcPath = newInfo.applicationInfo.sourceDir;
            destPath = storePath;

            oldInfo = target.get(packageName);
            if (oldInfo == null) {
                // A new package is copied into the store under its own file name.
                destPath += File.separator + new File(newInfo.applicationInfo.sourceDir).getName();
                target.put(packageName, newInfo);
            } else {

                // A replaced package overwrites the old file at the old path, so its pm key stays
                // the same and the new info is pointed at that path.
                destPath = oldInfo.applicationInfo.sourceDir;
                newInfo.applicationInfo.sourceDir = destPath;

                target.put(packageName, newInfo);


                replacement.put(packageName, oldInfo);
            }

            FileUtils.copyFile(srcPath, destPath);

            fileName = new File(destPath).getName();
            // The downloaded md5 is carried into the store records, which are then written back to
            // the store pm file.
            currentMd5s.put(fileName, releasedMd5s.get(fileName));
        }

        writeMd5File(currentMd5s, storePath + File.separator + PM_FILE_NAME);

        return replacement;
    }
}
