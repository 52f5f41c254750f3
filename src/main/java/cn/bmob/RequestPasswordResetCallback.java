package cn.bmob;

/**
 * 后台操作完成后的回调
 */
public interface RequestPasswordResetCallback {

	/**
	 * @param e 操作成功时为null，否则为出现的错误
	 */
	void done(BmobException e);
}
