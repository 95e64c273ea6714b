/*
 * Static entry points of the payment SDK. initSDK checks the caller's intent extras and copies
 * them into a Bundle. On a worker thread it then runs the upgrade controller, rebuilds the
 * DexLoader and asks the CheckAndDownload dispatcher to check for updates before dispatching
 * InitSdk; a successful init starts SDKService. pay validates its own extras and dispatches Pay,
 * and exitSDK dispatches ExitSdk and stops the service. Settings are shared through SharedVars,
 * where initSDK records the package name, debug mode and context that the other calls read.
 */
package cn.uc.paysdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.uc.paysdk.dex.DexLoader;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IDispatcher;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.service.SDKService;
import cn.uc.paysdk.upgrade.SDKUpgradeCtrl;
import cn.uc.paysdk.utils.SDKLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SDKCore {
	
	private static final String TAG = "SDKCore";

	/**
	 * Created on the first init run and reused by later ones.
	 */
	private static SDKUpgradeCtrl sUpgradeCtrl = null;

	private static void invokeInit(final Activity activity, final Bundle data,
			final SDKCallbackListener listener) {
		try {
			SdkListener.getSdkListener().init(activity);
			IDispatcher dispatcher = DexLoader.getInstance().getDispatcher(Commands.InitSdk);

			// Without an InitSdk dispatcher the caller gets an error instead of a success
			// callback.
			if (dispatcher == null) {
				SDKLog.logWarn(TAG, "dispatcher Is Null");
				listener.onErrorResponse(new SDKError("dispatcher Is Null"));

			} else {
				SDKLog.logDebug(TAG, "开始调用初始化接口");
				dispatcher.invoke(Commands.InitSdk, data, activity, new SDKCallbackListener() {
					@Override
					public void onSuccessful(int state, Response response) {
						SDKLog.logDebug(TAG, "初始化成功，启动SDKService!");
						// SDKService is started only after the module reports a successful init.
						Intent serviceIntent = new Intent(activity, SDKService.class);
						activity.startService(serviceIntent);

						listener.onSuccessful(state, response);

					}

					@Override
					public void onErrorResponse(SDKError error) {
						SDKLog.logDebug(TAG, "初始化失败!");
						listener.onErrorResponse(error);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception raised here, including one from the dispatcher call, becomes an
			// SDKError carrying the exception's message.
			listener.onErrorResponse(new SDKError(e.getMessage()));
		}
	}

	public static void exitSDK(Activity activity) {
		// Does nothing until initSDK or pay has set SharedVars.context. When a context is set, the
		// service is stopped even if no ExitSdk dispatcher exists.
		if (SharedVars.context != null) {
			IDispatcher dispatcher = DexLoader.getInstance().getDispatcher(Commands.ExitSdk);
			try {
				if (dispatcher != null) {
					dispatcher.invoke(Commands.ExitSdk, null, activity, null);
				}
				/* 停止服务 */
				Intent serviceIntent = new Intent(
						SharedVars.context, SDKService.class);
				SharedVars.context.stopService(serviceIntent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    /***
     * SDK初始化
     */
	public static void initSDK(final Activity activity, Intent params,
			final SDKCallbackListener listener) throws SDKError {
		// A missing listener cannot be told about errors, so this is the one case that throws;
		// every later problem goes to listener.onErrorResponse.
		if (listener == null) {
			throw new SDKError("初始化回调监听为空!");
		}

		if (activity == null) {
			listener.onErrorResponse(new SDKError("初始化上下文对象为空!"));
			return;
		}

		// Recorded before the intent checks, so it is set even when init fails afterwards.
		SharedVars.originalPackName = activity.getPackageName();

		if (params == null) {
			listener.onErrorResponse(new SDKError("初始化Intent对象为空!",
					4096));
			return;
		}
		final Bundle data = new Bundle();
		// Required extras as key/name pairs. The name of the first missing or empty one is
		// reported; for example, a missing user_id gives the user-id name followed by " 为空".
		String msg = findMissingParam(params, "channel_id", "渠道标识",
				"game_id", "游戏标识", "user_id", "用户标识", "game_sdk_ver", "游戏SDK版本名称");
		if (msg != null) {
			listener.onErrorResponse(new SDKError(msg + " 为空",
					4096));
			return;
		}

		data.putString("channel_id", params.getStringExtra("channel_id"));
		data.putString("game_id", params.getStringExtra("game_id"));
		data.putString("user_id", params.getStringExtra("user_id"));
		data.putString("game_sdk_ver", params.getStringExtra("game_sdk_ver"));
		data.putString("original_packname", SharedVars.originalPackName);

		if (params.hasExtra("biz_id")) {
			data.putString("biz_id", params.getStringExtra("biz_id"));
		} else {
			// Without a biz_id extra, a fixed default is sent.
			data.putString("biz_id", "JY");
		}

		boolean isDebugMode = params.getBooleanExtra("debug_mode", false);
		data.putBoolean("debug_mode", isDebugMode);
		SharedVars.debugMode = isDebugMode;
		// The application context is stored here. A later pay call replaces it with its activity,
		// and exitSDK uses whichever is current to stop SDKService.
		SharedVars.context = activity.getApplicationContext();

		if (params.hasExtra("app_id")) {
			data.putString("app_id", params.getStringExtra("app_id"));
		}
		if (params.hasExtra("app_key")) {
			data.putString("app_key", params.getStringExtra("app_key"));
		}
		/* 检测升级和下载 */
		new Thread(new Runnable() {
			// Runs off the calling thread. Listener callbacks from this path therefore arrive on
			// this worker thread or on whatever thread the dispatcher uses.
			@Override
			public void run() {
				if (sUpgradeCtrl == null) {
					sUpgradeCtrl = new SDKUpgradeCtrl(activity);
				}

				sUpgradeCtrl.upgrade();

				// The loader is reset after the upgrade step and rebuilt by create(); a null
				// result ends in the load-failure error.
				DexLoader.reset();

				if (DexLoader.getInstance().create() != null) {
					final IDispatcher dispatcher = DexLoader.getInstance().getDispatcher(Commands.CheckAndDownload);
					if (dispatcher == null) {
						SDKLog.logWarn(TAG, "Upgrade dispatcher Is Null");
						// A missing update dispatcher skips the check and initialises directly; a
						// failed check does the same.
						invokeInit(activity, data, listener);
					} else {
						SDKLog.logDebug(TAG, "开始调用检查升级接口：CheckAndDownload");
						dispatcher.invoke(Commands.CheckAndDownload, data, activity,
								new SDKCallbackListener() {

									@Override
									public void onErrorResponse(SDKError error) {
										SDKLog.logDebug(TAG, "检查升级失败!");
										invokeInit(activity, data, listener);
									}

									@Override
									public void onSuccessful(
											int state, Response response) {
										SDKLog.logDebug(TAG, "检查升级成功!");
										// State 1 runs the upgrade controller again and
										// re-initialises and recreates the loader before init. Any
										// other success state initialises with the current
										// modules.
										if (state == 1) {

											sUpgradeCtrl.upgrade();

											if (!DexLoader.getInstance().init()
													|| DexLoader.getInstance().create() == null) {
												listener.onErrorResponse(new SDKError(
														"动态加载jar包失败！"));
											} else {
												invokeInit(activity, data, listener);
											}
										} else {
											invokeInit(activity, data, listener);
										}

									}
								});
					}
				} else {
					listener.onErrorResponse(new SDKError("动态加载jar包失败！"));
				}
			}
		}).start();

	}
    /***
     * 购买商品
     */
	public static void pay(Activity context, Intent params,
			final SDKCallbackListener listener) throws Exception {
		// The error codes are 4100 to 4103 for a missing callback, context, intent and extras,
		// 4096 for missing required fields, and 4097 when no Pay dispatcher is available.
		if (listener == null) {
			throw new SDKError("callBack is null", 4100);
		}
		if (context == null) {
			listener.onErrorResponse(new SDKError("context is null",
					4101));
			return;
		}
		// Replaces the application context stored by initSDK with this activity, which exitSDK
		// will then use.
		SharedVars.context = context;

		if (params == null) {
			listener.onErrorResponse(new SDKError("intent is null",
					4102));
			return;
		}

		Bundle extras = params.getExtras();
		if (extras == null) {
			listener.onErrorResponse(new SDKError("params is null",
					4103));
			return;
		}

		Bundle data = new Bundle();
		// Only product_name, order_amount and app_name are required. The other copied extras may
		// be absent and are then stored as null.
		String msg = findMissingParam(params, "product_name", "商品名称",
				"order_amount", "金额", "app_name", "应用名称");
		if (msg != null) {
			listener.onErrorResponse(new SDKError(msg + " 为空",
					4096));
			return;
		}

		data.putString("app_name", params.getStringExtra("app_name"));
		data.putString("cp_order_id", params.getStringExtra("cp_order_id"));
		data.putString("order_amount", params.getStringExtra("order_amount"));
		data.putString("product_name", params.getStringExtra("product_name"));
		data.putString("notify_url", params.getStringExtra("notify_url"));
		data.putString("attach_info", params.getStringExtra("attach_info"));
		data.putString("pay_code", params.getStringExtra("pay_code"));
		// Debug mode comes from the last initSDK or setDebugMode call, not from this intent.
		data.putBoolean("debug_mode", SharedVars.debugMode);

		IDispatcher dispatcher = DexLoader.getInstance().getDispatcher(Commands.Pay);
		if (dispatcher == null) {
			listener.onErrorResponse(new SDKError("Unauthrize or authrize "
					+ "unsuccess,please authrize again", 4097));
		}else{
			dispatcher.invoke(Commands.Pay, data, context, listener);
		}
	}

	/**
	 * 查找缺少的参数
	 */
	private static String findMissingParam(Intent params, String... args) {
		String msg = null;
		// Arguments come in key/name pairs, and an odd trailing argument is ignored. A key counts
		// as missing when it is absent or when getStringExtra yields null or empty text, which
		// also happens for a non-String extra.
		for (int i = 0; i < args.length / 2; i++) {
			String paramKey = args[i * 2];
			msg = args[i * 2 + 1];
			if (!params.hasExtra(paramKey)
					|| TextUtils.isEmpty(params.getStringExtra(paramKey))) {
				return msg;
			} else {
				SDKLog.logVerbose(TAG, "checkParam[key:" + paramKey
						+ "][name:" + msg + "]");
			}
			msg = null;
		}
		// Returns null when every pair is present.
		return msg;
	}

	/*
	 * 空处理
	 */
	private static class NullInvocationHandler implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			// Every method on the proxy does nothing and returns null, which gives a listener that
			// ignores all results.
			return null;
		}
	}

	/**
	 * 注册游戏环境
	 */
	@SuppressWarnings("all")
	public static void registerEnvironment(Application app) {
		Method method;
		try {
			try {
				// An optional payment class is looked up by name. If it is absent, the exception
				// is swallowed below and only the native library load runs.
				Class unipayClass = Class.forName("com.unicom.dcLoader.Utils");
				method = unipayClass.getMethod("getInstances");
				if (method == null) {
					SDKLog.logError("TAG", "找不到函数[getInstances]");
					return;
				} else {
					Object unipay = method.invoke(unipayClass);
					if (unipay != null) {
						Class listenerClass = Class
								.forName("com.unicom.dcLoader.Utils$UnipayPayResultListener");
						method = unipay.getClass().getMethod("initSDK",
								new Class[] { Context.class, listenerClass });
						if (method == null) {
							SDKLog.logError("TAG", "找不到函数[initSDK]");
							return;
						} else {
							// Its initSDK receives the application and a proxy listener built on
							// NullInvocationHandler.
							method.invoke(
									unipay,
									new Object[] {
											app,
											Proxy.newProxyInstance(listenerClass
													.getClassLoader(),
													new Class[] { listenerClass },
													new NullInvocationHandler()) });
						}
					} else {
						// A null instance returns early, so the native library is not loaded on
						// this path.
						SDKLog.logError("TAG", "初始单例失败[getInstances]");
						return;
					}
				}
			} catch (Exception e) {
			}
			// Loaded after the lookup block, whether that block succeeded or threw.
			System.loadLibrary("megjb");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置调试模式
	 */
	public static void setDebugMode(boolean debugMode) {
		// Affects later pay calls and any code reading SharedVars; a following initSDK overwrites
		// it with its debug_mode extra.
		SharedVars.debugMode = debugMode;		
	}
}
