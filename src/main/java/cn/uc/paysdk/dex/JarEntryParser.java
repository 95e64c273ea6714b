/*
 * Reads entry.xml from a file path, turns its bytes into text through
 * SecurityUtil.decryptToString, and pull-parses it into a command-to-entry map, an ordered
 * entry-name-to-class-and-jar map and a minimum free space. The project element's version is
 * written into the shared CommonConst.CLIENT_PARAM_KEY_VE, which getVersion returns, so parsing
 * changes global state. Call parse before the getters; until then the maps are null, and each
 * later parse replaces both.
 */
package cn.uc.paysdk.dex;

import android.text.TextUtils;

import cn.uc.paysdk.common.CommonConst;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.utils.SecurityUtil;
import cn.uc.paysdk.utils.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class JarEntryParser {
    private static final String TAG = "JarEntryParser";
    private static final String PROJECT_TAG = "project";
    private static final String VERSION_ATTR = "ve";
    private static final String MIN_SPACE_ATTR = "minspace";
    private static final String API_TAG = "jarApi";
    private static final String NAME_ATTR = "name";
    private static final String ENTRY_ATTR = "entry";
    private static final String ENTRY_TAG = "entry";
    private static final String ITEM_NAME_ATTR = "name";
    private static final String ENTRY_CLASS_ATTR = "entryclass";
    private static final String ENTRY_JAR_ATTR = "entryjar";

    private HashMap<Commands, String> commandEntries;
    private LinkedHashMap<String, DispatcherPath> dispatcherPaths;

    
    /**
     * Stays 2 when the project element has no minspace attribute.
     */
    private int minSpaceMb = 2;
    public JarEntryParser() {}

    /**
     * Reads the whole file and decodes it. Both a missing file and a read failure become an
     * IOException with a fixed message, losing the original cause.
     */
    private String readXml(String path) throws IOException {
        try {
            FileInputStream  fis = new FileInputStream(new File(path));
            return SecurityUtil.decryptToString(StreamUtil.readBytes(fis));
        } catch (FileNotFoundException e) {
            throw new IOException("找不到XML文件或文件不可读");
        } catch (IOException e) {
            throw new IOException("entry.xml读取错误");
        } 
    }
    
    public int getMinSpaceMb(){
    	return minSpaceMb;
    }

    /**
     * XML解析
     * 
     * @param path
     */
    public void parse(String path) throws IOException, XmlPullParserException {
        // A null or empty path does nothing and leaves maps from any earlier parse. A null decoded
        // string returns with both maps empty.
        if (!TextUtils.isEmpty(path)) {
            commandEntries = new HashMap<Commands, String>();
            dispatcherPaths = new LinkedHashMap<String, DispatcherPath>();
            String xml = readXml(path);   
            if (xml == null)
                return;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setValidating(false);

                XmlPullParser xmlParser = factory.newPullParser();
                xmlParser.setInput(new StringReader(xml));
                String version = null;
                String minSpace = null;

                // Starting at -1 makes the first pass match no case; next() then supplies
                // START_DOCUMENT, and the loop stops at END_DOCUMENT.
                int evtType = -1;
                while (evtType != XmlPullParser.END_DOCUMENT) {
                    switch (evtType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String tag = xmlParser.getName();
                            if (PROJECT_TAG.equals(tag)) {
                                version = xmlParser.getAttributeValue(null, VERSION_ATTR);
                                minSpace = xmlParser.getAttributeValue(null, MIN_SPACE_ATTR);
                                if (minSpace != null) {
                                    minSpaceMb = Integer.parseInt(minSpace);
                                }
                                // Stores null when the ve attribute is absent.
                                CommonConst.CLIENT_PARAM_KEY_VE = version;
                            } else if (API_TAG.equals(tag)) {
                                String command = xmlParser.getAttributeValue(null, NAME_ATTR);
                                String entry = xmlParser.getAttributeValue(null, ENTRY_ATTR);
                                if (Commands.getCommand(command) != null) {
                                    commandEntries.put(Commands.getCommand(command), entry);
                                } else {
                                    // An unknown command name aborts the whole parse; the catch
                                    // below rewraps it, and DexLoader then retries.
                                    throw new XmlPullParserException("找不到配置文件定义的接口,配置文件错误");
                                }
                            } else if (ENTRY_TAG.equals(tag)) {
                                DispatcherPath dispatcherPath = new DispatcherPath();
                                String name = xmlParser.getAttributeValue(null, ITEM_NAME_ATTR);
                                dispatcherPath.entryClass = xmlParser.getAttributeValue(null, ENTRY_CLASS_ATTR);
                                dispatcherPath.entryjar = xmlParser.getAttributeValue(null, ENTRY_JAR_ATTR);
                                // A duplicate name replaces the earlier path but keeps its
                                // original position in the LinkedHashMap.
                                dispatcherPaths.put(name, dispatcherPath);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }

                    evtType = xmlParser.next();
                }

            } catch (IOException e) {
                // Both failure types are rethrown with generic messages, dropping the parser's
                // detail.
                throw new IOException("读取Jar配置文件出错");
            } catch (XmlPullParserException e) {
                throw new XmlPullParserException("解析Jar配置文件出错");
            }

        }
    }

    public HashMap<Commands, String> getCommandEntries() {
        return this.commandEntries;
    }

    public LinkedHashMap<String, DispatcherPath> getDispatcherPaths() {
        return this.dispatcherPaths;
    }

    public String getVersion() {
        // Returns the shared global rather than a parser field, so it reflects the latest parse by
        // any parser.
        return CommonConst.CLIENT_PARAM_KEY_VE;
    }
    
    /**
     * entryClass is the class name to load; entryjar is the jar file name used both under the
     * asset prefix and in jarDir.
     */
    public class DispatcherPath {
        public String entryClass;
        public String entryjar;
    }

}
