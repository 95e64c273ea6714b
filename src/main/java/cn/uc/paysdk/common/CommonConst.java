/*
 * Constants for orientation keys and client parameters. The device strings are built once from
 * android.os.Build at class load, and CLIENT_PARAM_KEY_VE is mutable because JarEntryParser
 * overwrites it with the version read from entry.xml.
 */
package cn.uc.paysdk.common;

import android.os.Build;

/**
 * 公共常量
 * 
 */
public final class CommonConst {
    public final static String ORIENT = "orient";
    public final static String ORIENT_PORTRAIT = "P";
    public final static String ORIENT_LANDSCAPE = "L";
    public final static String ABOUT_BLANK = "about:blank";
    public static final String CLIENT_PARAM_KEY_OS = "android";
    public static String MVE="ugpsdk_3.3.0";
    public static String CLIENT_PARAM_KEY_VE="3.3.0";
    public static final String CLIENT_PARAM_KEY_FR = "API Level-"+Build.VERSION.SDK+" - "+Build.MANUFACTURER+"-"+Build.VERSION.RELEASE;
    public static final String CLIENT_PARAM_KEY_EX_MODEL = Build.MODEL;
}
