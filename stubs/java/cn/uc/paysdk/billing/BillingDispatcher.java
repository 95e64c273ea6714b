package cn.uc.paysdk.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.uc.paysdk.SdkCallbackType;
import cn.uc.paysdk.SharedVars;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IActivityControl;
import cn.uc.paysdk.face.IDispatcher;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.face.listener.CallbackListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for UC's pay jar, the billing service (not to be had): the build packs this class into
 * assets/UCPaySDK/jars/billing.jar, entry "billing" of entry.xml. It reports no update, answers
 * init with type 100, opens SDKActivity for a purchase and, when that screen finishes, answers the
 * order once: unpaid, unless a test's own call to setPaid(true) marked it paid.
 */
public class BillingDispatcher implements IDispatcher {
	private static final String ENTRY_NAME = "billing";

	private static BillingDispatcher instance = null;
	private static boolean paid = false;

	private CallbackListener<Bundle, Bundle> sdkListener;
	private Bundle order;
	private SDKCallbackListener orderListener;

	public static synchronized BillingDispatcher getInstance() {
		if (instance == null) {
			instance = new BillingDispatcher();
		}
		return instance;
	}

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	@Override
	public void register(Context context, String version, CallbackListener<Bundle, Bundle> listener,
			HashMap<Commands, IDispatcher> dispatchers) {
		sdkListener = listener;
	}

	@Override
	public void invoke(Commands command, Bundle data, Activity activity, SDKCallbackListener listener) {
		switch (command) {
		case CheckAndDownload:
			answer(listener, new Response(0, ""), null);
			break;
		case InitSdk:
			answer(listener, new Response(100, ""), null);
			break;
		case Pay:
			order = data;
			orderListener = listener;
			Bundle screen = new Bundle();
			screen.putString("from", ENTRY_NAME);
			Intent intent = new Intent();
			intent.putExtra("data", screen);
			Bundle request = new Bundle();
			request.putParcelable("intent", intent);
			sdkListener.callback(SdkCallbackType.LISTENER_CALLSDKACTIVITY, request);
			break;
		case ActivityCallback:
			((IActivityControl) activity).setListener(new CallbackListener<Boolean, Bundle>() {
				@Override
				public Boolean callback(int type, Bundle bundle) {
					if (type == 6) {
						settleOrder();
					}
					return false;
				}
			});
			activity.finish();
			break;
		case ExitSdk:
			orderListener = null;
			break;
		}
	}

	private void settleOrder() {
		SDKCallbackListener listener = orderListener;
		orderListener = null;
		if (listener == null) {
			return;
		}
		if (!paid) {
			answer(listener, null, new SDKError("用户未支付"));
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("CP_ORDER_ID", order.getString("cp_order_id", ""));
			json.put("TRADE_ID", String.valueOf(System.currentTimeMillis()));
			json.put("PAY_MONEY", order.getString("order_amount"));
			json.put("PAY_TYPE", "SMS");
			json.put("ORDER_STATUS", "S");
			json.put("ORDER_FINISH_TIME", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			json.put("PRO_NAME", order.getString("product_name"));
			json.put("ATTACH_INFO", order.getString("attach_info", ""));
		} catch (JSONException e) {
			answer(listener, null, new SDKError(e.getMessage()));
			return;
		}
		answer(listener, new Response(101, json.toString()), null);
	}

	/**
	 * 在ui线程回调
	 */
	private static void answer(final SDKCallbackListener listener, final Response response, final SDKError error) {
		SharedVars.globalHandler.post(new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					listener.onErrorResponse(error);
				} else {
					listener.onSuccessful(response.getType(), response);
				}
			}
		});
	}
}
