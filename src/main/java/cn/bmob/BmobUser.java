/*
 * Represents a stored _User record and keeps track of the signed-in user in a static field, backed
 * by a file named currentUser. getCurrentUser reads that file at most once. signUp and logIn write
 * it through setCurrentUser, and logOut deletes it. The password is kept outside the record's
 * fields, no getter returns it, and it is added only to the save command. Each blocking call has a
 * background form that runs it inside an AsyncTask with a callback.
 */
package cn.bmob;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BmobUser extends BmobObject {
	private String password;
	private static BmobUser currentUser; // 一个User对象只有在第一次调用的时候才会读取，如果需要清除他的话那么需要调用logout方法
	/**
	 * Becomes true once a file read has been tried or the user has been set or cleared, so
	 * getCurrentUser does not read the file again even when the first read found nothing.
	 */
	private static boolean currentUserLoaded = false;

	public BmobUser() {
		super("_User");
	}

	/**
	 * 返回当前的用户
	 * 
	 * 
	 * @return 当前的用户
	 */
	public static BmobUser getCurrentUser() {
		if (currentUser != null) {
			return currentUser;
		}
		if (currentUserLoaded) {
			return null;
		}
		// Set before the read, so a file that yields null is tried only once; from then on a null
		// currentUser means no one is signed in.
		currentUserLoaded = true;
		BmobObject current = loadFromFile(Bmob.applicationContext, "currentUser");
		if (current == null) {
			return null;
		}
		currentUser = (BmobUser) current;
		return currentUser;
	}

	/**
	 * 注销当前的用户，并删除本地保存的用户信息
	 */
	public static void logOut() {
		if (Bmob.applicationContext == null) {
			throw new RuntimeException(
					"You must call Parse.initialize(context, oauthKey, oauthSecret) "
							+ "before using the Parse library.");
		}
		// Marking the cache as loaded with a null user makes getCurrentUser return null without
		// rereading the file, even if the delete below does not succeed.
		currentUserLoaded = true;
		currentUser = null;
		File current = new File(Bmob.getBmobDir(), "currentUser");
		current.delete();
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public String getUsername() {
		return getString("username");
	}

	/**
	 * Held in a field rather than put into the record, so it reaches the server only through
	 * buildSaveCommand.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public void setEmail(String email) {
		put("email", email);
	}

	public String getEmail() {
		return getString("email");
	}

	@Override
	final BmobCommand buildSaveCommand() throws BmobException {
		BmobCommand result = super.buildSaveCommand();
		if (result == null) {
			return null;
		}
		// Saves made without calling setPassword send no password key.
		if (password != null) {
			result.put("password", password);
		}
		return result;
	}

	/**
	 * 为一位用户注册一个账户
	 * 
	 * @throws BmobException
	 *             抛出异常
	 */
	public void signUp() throws BmobException {
		signUp(true);
	}

	/**
	 * The cache flag is not read here; signUp passes true and the background form passes false.
	 */
	protected void signUp(boolean cache) throws BmobException {
		if (getObjectId() != null) {
			throw new IllegalArgumentException(
					"Cannot sign up a user that has already signed up.");
		}
		if (getUsername() == null || getUsername().length() == 0) {
			throw new IllegalArgumentException(
					"Username cannot be missing or blank");
		}
		// Only null is rejected here, so an empty password passes, unlike the username check
		// above.
		if (password == null) {
			throw new IllegalArgumentException(
					"Password cannot be missing or blank");
		}
		BmobCommand command = buildSaveCommand();
		command.setAction("user_signup");
		if (command == null) {
			return;
		}
		JSONObject result = (JSONObject) command.execute();
		String action = command.action;
		try {
			// A reply with rt false carries code and error under data, and they become a
			// BmobException. A missing field raises JSONException, which becomes error 999.
			if (!result.getBoolean("rt")) {

				JSONObject data = result.getJSONObject("data");
				int errCode = data.getInt("code");
				String errMsg = data.getString("error");
				throw new BmobException(errCode, errMsg);
			}
			handleSaveResult(action, result);
		} catch (JSONException e) {
			throw new BmobException(999, "Bad response to " + action + ": " + e.getMessage());
		}
		// Reached only after a successful reply, so a failed sign-up leaves the current user and
		// its file as they were.
		setCurrentUser(this);
	}

	/**
	 * 在后台注册一个账户
	 * 
	 * @param callback
	 *            结果回调
	 */
	public void signUpInBackground(final SignUpCallback callback) {
		AsyncTask.execute(new AsyncTask(callback) {
			@Override
			public Object run() throws BmobException {
				signUp(false);
				return null;
			}
		});
	}

	/**
	 * 根据提供的信息登录
	 * 
	 * @param username
	 *            登录的用户名
	 * @param password
	 *            登录的密码
	 * 
	 * @return 返回当前的用户
	 */
	public static BmobUser logIn(String username, String password)
			throws BmobException {
		if (username == null) {
			throw new IllegalArgumentException(
					"Must specify a username for the user to log in with");
		}
		if (password == null) {
			throw new IllegalArgumentException(
					"Must specify a password for the user to log in with");
		}
		BmobCommand command = new BmobCommand("user_login");
		command.put("username", username);
		command.put("user_password", password);
		Object reply = command.execute();
		// A JSON null reply returns null and does not touch the current user.
		if (reply == JSONObject.NULL) {
			return null;
		}
		JSONObject result = (JSONObject) reply;
		BmobUser resultUser = null;
		try {
			if (!result.getBoolean("rt")) {

				JSONObject data = result.getJSONObject("data");
				int errCode = data.getInt("code");
				String errMsg = data.getString("error");
				throw new BmobException(errCode, errMsg);
			}
			// A new BmobUser is filled from the reply by handleSaveResult; the password given here
			// is not stored on it.
			resultUser = new BmobUser();
			resultUser.handleSaveResult(command.action, result);
		} catch (JSONException e) {
			throw new BmobException(999, "Bad response to " + command.action + ": " + e.getMessage());
		}
		setCurrentUser(resultUser);
		return resultUser;
	}

	/**
	 * 根据提供的信息在后台登陆
	 * 
	 * @param username
	 *            登录的用户名
	 * @param password
	 *            登录的密码
	 * @param callback
	 *            结果回调
	 */
	public static void logInInBackground(final String username,
			final String password, final LogInCallback callback) {
		AsyncTask.execute(new AsyncTask(callback) {
			@Override
			public Object run() throws BmobException {
				return logIn(username, password);
			}
		});
	}

	/**
	 * The file is written before the static fields change, so if saveToFile throws, the in-memory
	 * current user stays as it was.
	 */
	private static void setCurrentUser(BmobUser user) {
		user.saveToFile(Bmob.applicationContext, "currentUser");
		currentUserLoaded = true;
		currentUser = user;
	}


	/**
	 * 重置一个用户的密码
	 * 
	 * @param email
	 *            这个邮箱应该对应到用户的账号信息中
	 */
	public static void requestPasswordReset(String email) throws BmobException {
		// The reply is not inspected, so only a failure inside execute reaches the caller.
		BmobCommand command = new BmobCommand("user_request_password_reset");
		command.put("email", email);
		command.execute();
	}

	/**
	 * 在后台重置一个用户的密码
	 * 
	 * @param email
	 *            这个邮箱应该对应到用户的账号信息中
	 */
	public static void requestPasswordResetInBackground(final String email,
			final RequestPasswordResetCallback callback) {
		AsyncTask.execute(new AsyncTask(callback) {
			@Override
			public Object run() throws BmobException {
				requestPasswordReset(email);
				return null;
			}
		});
	}

}
