/*
 * Process-wide static state, including the application Context that DexLoader.init requires before
 * any loading can happen.
 */
package cn.uc.paysdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SharedVars {
    static final private String TAG = "SharedVars";

	/**
	 * ui线程Handler，这行代码要在主线程运行！
	 */
	public static Handler globalHandler = new Handler(Looper.getMainLooper());
	
    /** 全局Context */
    public static Context context=null;

    /** debug MODE控制变量 */
    public static boolean debugMode=false;
    
    public static String originalPackName="";
}
