package com.evrevex.njsw.util.update;

/**
 * 下载更新的监听
 */
public interface UpdateListener {
	/**
	 * 错误
	 * 
	 * @param statusCode
	 *            错误码
	 */
	void onError(int statusCode);

	/**
	 * 没有更新
	 */
	void onHasNoUpdate();

	/**
	 * 有更新
	 */
	void onHaveUpdates();

	/**
	 * 确认安装
	 */
	void onPerformInstall(boolean requestSave);

	/**
	 * 拒绝更新
	 */
	void onRefuseUpdate(boolean requestSave);

	/**
	 * 开始检查更新
	 */
	void onStartCheck();
}
