package cn.bmob;

/**
 * Bmob操作中出现的错误，带有服务器返回的错误码
 */
public class BmobException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	/**
	 * @param code 错误码
	 * @param message 错误信息
	 */
	public BmobException(int code, String message) {
		super(message);
		this.code = code;
	}

	/**
	 * 获取错误码
	 */
	public int getCode() {
		return code;
	}
}
