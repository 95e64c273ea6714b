/*
 * Generic callback that receives an int type and a payload of type P and answers a T.
 */
package cn.uc.paysdk.face.listener;

public interface CallbackListener<T, P> {
	T callback(int type, P data);
}
