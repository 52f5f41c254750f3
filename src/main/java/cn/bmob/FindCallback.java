package cn.bmob;

import java.util.List;

/**
 * 后台查询完成后的回调
 */
public interface FindCallback {

	/**
	 * @param objects 查询到的对象，出错时为null
	 * @param e 查询成功时为null，否则为出现的错误
	 */
	void done(List<BmobObject> objects, BmobException e);
}
