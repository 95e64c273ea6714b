/*
 * Callback pair for SDK requests: a success carries its type and a Response, and a failure carries
 * an SDKError.
 */
package cn.uc.paysdk.face.commons;

/**
 * sdk回调监听
 */
public interface SDKCallbackListener {
	void onSuccessful(int type, Response response);

	void onErrorResponse(SDKError error);
}
