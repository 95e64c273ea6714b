package cn.uc.gamesdk.sa.iface.open;

/**
 *  游戏中心回调监听器
 *
 * @param <T>
 */
public interface UCCallbackListener<T> {
	/**
	 * Receives a status code and a result of type T.
	 */
	public void callback(int statuscode, T t);
}
