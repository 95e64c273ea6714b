/*
 * Runs the Cocos2d-x game activity and links its native code to a payment SDK. onCreate reports
 * the activity lifecycle to the game SDK, installs the payment-init and SDK-init callbacks, and
 * then calls init. Native code calls the static helpers: messageCharge maps a billing index to a
 * price and an operator-specific pay code, then starts SDKCore.pay. Pay results go through the
 * shared static handler, which calls one of two native callbacks and shows a toast. Helpers that
 * read the static instance need onCreate to have run first.
 */
package com.AllaRio.Game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.SDKConst;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.paysdk.SDKCore;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class testGame extends Cocos2dxActivity {
	/**
	 * Holds the last failure text, written by the pay error paths and appended to the failure
	 * toast; it keeps its value until the next failure overwrites it.
	 */
	private static String m_msg = "";
    static {
        // Loads the native library when the class loads, before any native callback can be called.
        System.loadLibrary("cocos2dcpp");
    }
	
	/**
	 * Set in onCreate and used by the static helpers as their Context; null until the activity is
	 * created.
	 */
	static testGame instance = null;


	/**
	 * Implemented in native code; the handler calls this when a payment succeeds.
	 */
	public static native void nativeSMSTrueCallback();

	/**
	 * Implemented in native code; the handler calls this for any non-success message.
	 */
	public static native void nativeSMSFalseCallback();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		UCGameSdk.defaultSdk().lifeCycle(instance,
				ActivityLifeCycle.LIFE_ON_CREATE);

		// 支付初始化
		UCGameSdk.defaultSdk().setCallback(SDKConst.PAY_INIT_LISTENER,
				new SDKCallbackListener() {
					// sdk回调结果，根据type的结果，取Response里面的data
					@Override
					public void onSuccessful(int type, Response data) {
						// Type 100 only shows the success toast; type 101 parses order details;
						// other types are ignored.
						if (data.getType() == 100) {
							Toast.makeText(instance, "支付初始化成功啦!",
									Toast.LENGTH_LONG).show();
						} else if (data.getType() == 101) {
							data.setMessage("00");
							try {
								// A missing required key throws JSONException, which is only
								// printed; the optString keys give an empty string when absent.
								JSONObject jsonData = new JSONObject(
										data.getData());
								String cpOrderId = jsonData
										.getString("CP_ORDER_ID");

								String tradeId = jsonData
										.getString("TRADE_ID");
								String payMoney = jsonData
										.getString("PAY_MONEY");
								String payType = jsonData.getString("PAY_TYPE");
								String orderStatus = jsonData
										.getString("ORDER_STATUS");
								String orderFinishTime = jsonData
										.getString("ORDER_FINISH_TIME");
								String proName = jsonData.getString("PRO_NAME");
								String extInfo = jsonData.optString("EXT_INFO");
								String attachInfo = jsonData.optString(
										"ATTACH_INFO");

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					// 错误回调 根据error参数 定位sdk结果
					@Override
					public void onErrorResponse(SDKError error) {
						// The toast is posted through runOnUiThread so it is shown on the
						// activity's UI thread.
						instance.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(instance, "支付初始化失败!",
										Toast.LENGTH_LONG).show();
							}
						});
					}
				});

		// 注册SDK回调
		UCGameSdk.defaultSdk().setCallback(
				SDKConst.SDK_INIT_LISTENER,
				new UCCallbackListener<String>() {

					@Override
					public void callback(int statuscode, String msg) {
						// The switch has only a default branch, so every status code is ignored.
						switch (statuscode) {
						default:
							break;
						}

					}
				});

		try {
			// An empty bundle means init receives no game parameters.
			Bundle gameParamInfo = new Bundle();
			// 初始化游戏
			UCGameSdk.defaultSdk().init(this, gameParamInfo);

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from init is printed and reported with the same toast as the
			// payment-init error callback.
			Toast.makeText(instance, "支付初始化失败!", Toast.LENGTH_LONG).show();
		}
	}
	
    public Cocos2dxGLSurfaceView onCreateView() {
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	// Requests 5/6/5 RGB bits, no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
    	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
    	return glSurfaceView;
    }
    
    public static void exitGame() {
		UCGameSdk.defaultSdk().exit(null);

    }
    
    public static boolean getSimState(Context ctx) {
    	TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    	// Only SIM_STATE_READY counts; absent, locked or unknown SIM states return false.
    	return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
    
    public static String getOperator(Context ctx) {
    	// Returns the SIM's MCC+MNC string, or an empty string when the SIM is not ready or the
    	// operator is null.
    	String type = "";
    	if (getSimState(ctx)) {
    		TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    		String operator = telephonyManager.getSimOperator();
    		if(operator != null){
    			type = operator;
    		}
    	}
    	return type;
    }
    
    public static int getOperatorByMnc(String mccmnc) {
    	int code = 0;
    	try {
    		// Empty or non-numeric input, such as the "" from getOperator, fails to parse and is
    		// logged. Code stays 0, which matches no group, so the result is -1.
    		code = Integer.parseInt(mccmnc);
    	} catch (NumberFormatException e) {
    		e.printStackTrace();
    		Log.i("OperatorConstants", "mccmnc = " + mccmnc);
    	}
    	
    	// Maps the code to group 0, 2 or 1; for example, "46003" parses to 46003 and returns 2,
    	// and any unlisted code returns -1.
    	int ret = -1;
    	// 中国移动
    	if (code == 46000 || code == 46002 || code == 46007||code == 46020) {
    		ret = 0;
    	}
    	// 中国电信
    	else if (code == 46003 || code == 46005||code == 46011) {
    		ret = 2;
    	}
    	// 中国联通
    	else if(code == 46001||code ==46006){
    		ret = 1;
    	}
    	System.out.println("---运营商code="+code);
    	return ret;
    }
    
    private static String getPaycode(String billingIndexCode) {
    	// Groups 0 and 1 use the index unchanged. Group 2 prefixes "TOOL" to the parsed integer,
    	// so "07" becomes "TOOL7". Group -1 leaves the pay code empty.
    	int operatorCode = getOperatorByMnc(getOperator(instance));
    	String paycode = "";
    	switch (operatorCode) {
    	case 0:
    		paycode = billingIndexCode;
    	break;
    	case 1:
    		paycode = billingIndexCode;
    	break;
    	case 2:
    		paycode = "TOOL" + Integer.parseInt(billingIndexCode);
    	break;
    	}
    	System.out.println("---paycode："+paycode);
    	return paycode;
    }
    
    public static int returnSMSInfo() {
    	// Gives native code the same operator group, which is -1 when the SIM cannot be read.
    	int operatorCode =  getOperatorByMnc(getOperator(instance));
    	System.out.println("---------operatorCode="+operatorCode);
    	return operatorCode;
    }
    
  //当支付云端通知成功时，给cocos传值，支付成功-- true   否则支付失败--false
	public static Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			// A what of 1 means success; any other value (the senders use 2) means failure.
			if (msg.what == 1) {
				nativeSMSTrueCallback();
				Toast.makeText(instance, "支付成功啦!",Toast.LENGTH_LONG).show();
			} else {
				nativeSMSFalseCallback();
				Toast.makeText(instance, "支付失败了!"+m_msg, Toast.LENGTH_LONG).show();
			}
		}
	};
    
    
    /**
     * Builds the pay intent for a numeric billing index and starts the SDK payment. The result is
     * reported asynchronously through the handler.
     */
    public static void messageCharge(String billingIndexCode){
    	System.out.println("messageCharge111111");
		Intent data = new Intent();
		
		String price = "1";
    	// A non-numeric index throws NumberFormatException here, outside the try, so it reaches
    	// the caller. Indexes outside 1 to 14 keep the default price "1".
    	switch (Integer.parseInt(billingIndexCode)) {
    		case 1: price = "1"; break;
    		case 2: price = "29"; break;
    		case 3: price = "8"; break;
    		case 4: price = "5"; break;
    		case 5: price = "10"; break;
    		case 6: price = "20"; break;
    		case 7: price = "30"; break;
    		case 8: price = "25"; break;
    		case 9: price = "2"; break;
    		case 10: price = "10"; break;
    		case 11: price = "12"; break;
    		case 12: price = "29"; break;
    		case 13: price = "10"; break;
    		case 14: price = "0.1"; break;
    	}
    	data.putExtra("app_name", "Diamond");
		data.putExtra("order_amount", price);
		data.putExtra("product_name", "product_name_1");
		data.putExtra("attach_info", "info");
		String payCode = getPaycode(billingIndexCode);
		// If the pay code is empty, the toast is shown and pay is still called, without a pay_code
		// extra.
		if(TextUtils.isEmpty(payCode)) {
			Toast.makeText(instance, "无法识别SIM卡!不支持使用短信支付!", Toast.LENGTH_SHORT).show();
		} else {
			data.putExtra("pay_code", payCode);
		}
		try {
		SDKCore.pay(instance, data, new SDKCallbackListener() {
			@Override
			public void onSuccessful(int type, Response data) {
				// Only type 101 signals the handler; other success types send nothing.
				if (data.getType() == 101) {
					data.setMessage("00");
					try {
						String dataStr = data.getData();
						// Null data skips parsing but is still reported as success.
						if (dataStr != null) {
							JSONObject jsonData = new JSONObject(data.getData());
							String cpOrderId = jsonData.getString("CP_ORDER_ID");
							String tradeId = jsonData.getString("TRADE_ID");
							String payMoney = jsonData.getString("PAY_MONEY");
							String payType = jsonData.getString("PAY_TYPE");
							String orderStatus = jsonData.getString("ORDER_STATUS");
							String orderFinishTime = jsonData.getString("ORDER_FINISH_TIME");
							String proName = jsonData.getString("PRO_NAME");
							String extInfo = jsonData.optString("EXT_INFO");
							String attachInfo = jsonData.optString("ATTACH_INFO");
						}
						System.out.println("---支付成功啦!");
						handler.sendEmptyMessage(1);
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse failure goes through the error path, so the handler receives a
						// failure message.
						onErrorResponse(new SDKError(e.getMessage()));
					}
				}
			}

			@Override
			public void onErrorResponse(SDKError error) {
				// The message is stored before sending 2, so the handler's toast includes it.
				m_msg = error.getMessage();
				System.out.println("---支付失败了!："+m_msg);
				handler.sendEmptyMessage(2);
			}
		});
		} catch (Exception e) {
			// Exceptions thrown by pay itself are reported through the same failure message as SDK
			// errors.
			e.printStackTrace();
			m_msg = e.getMessage();
			handler.sendEmptyMessage(2);
		}
    }
    
    
}
