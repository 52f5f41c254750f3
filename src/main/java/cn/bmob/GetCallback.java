package cn.bmob;

/**
 * 后台根据objectId获取对象完成后的回调
 */
public interface GetCallback {

	/**
	 * @param object 获取到的对象，未找到或出错时为null
	 * @param e 获取成功时为null，否则为出现的错误
	 */
	void done(BmobObject object, BmobException e);
}
