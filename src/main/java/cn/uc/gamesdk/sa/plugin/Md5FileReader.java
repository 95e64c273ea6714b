/*
 * Reads a comma-separated listing into a map from first field to second.
 */
package cn.uc.gamesdk.sa.plugin;

import cn.uc.gamesdk.sa.dateformat.FileUtils;
import cn.uc.gamesdk.sa.dateformat.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 读取pm文件：每行 "文件名,md5"
 */
public class Md5FileReader {

    public static Map<String, String> read(File file) {
        Map<String, String> result = new HashMap<String, String>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                // Lines without a comma are skipped, fields past the second are dropped, and a
                // repeated name keeps its last value.
                String[] segments = line.split(",");
                if (segments.length >= 2) {
                    result.put(segments[0], segments[1]);
                }
            }
        } catch (IOException e) {
            // On a read error the lines read so far are returned; a missing file gives an empty
            // map.
            Preconditions.logThrowable(e);
        } finally {
            FileUtils.closeQuietly(br);
        }
        return result;
    }
}
