package cn.bmob;

/**
 * 后台登录完成后的回调
 */
public interface LogInCallback {

	/**
	 * @param user 登录的用户，出错时为null
	 * @param e 登录成功时为null，否则为出现的错误
	 */
	void done(BmobUser user, BmobException e);
}
