/*
 * Runs one operation on a new thread and reports its outcome to a callback. A subclass supplies
 * run(); execute starts one Thread per task, which calls run, turns a thrown BmobException into
 * the error with a null result, and then calls done. done picks the callback interface by
 * instanceof and casts the result to the type that interface expects, so run must return a
 * matching object.
 */
package cn.bmob;

import java.util.List;

/**
 * 在后台线程中执行一个操作，完成后把结果或错误交给回调的done方法（回调可以为null）
 */
abstract class AsyncTask {

	private final Object callback;

	AsyncTask(Object callback) {
		this.callback = callback;
	}

	/**
	 * 后台执行的操作
	 */
	public abstract Object run() throws BmobException;

	/**
	 * 在新的线程中执行任务
	 */
	static void execute(final AsyncTask task) {
		new Thread() {
			@Override
			public final void run() {
				Object result = null;
				BmobException error = null;
				try {
					result = task.run();
				} catch (BmobException e) {
					error = e;
				}
				// The callback therefore runs on the worker thread, not on the thread that called
				// execute.
				task.done(result, error);
			}
		}.start();
	}

	@SuppressWarnings("unchecked")
	private void done(Object result, BmobException e) {
		// Callbacks that take only an error ignore the result; a null callback fails every
		// instanceof, so nothing is called.
		if (callback instanceof SaveCallback) {
			((SaveCallback) callback).done(e);
		} else if (callback instanceof DeleteCallback) {
			((DeleteCallback) callback).done(e);
		} else if (callback instanceof FindCallback) {
			((FindCallback) callback).done((List<BmobObject>) result, e);
		} else if (callback instanceof GetCallback) {
			((GetCallback) callback).done((BmobObject) result, e);
		} else if (callback instanceof SignUpCallback) {
			((SignUpCallback) callback).done(e);
		} else if (callback instanceof LogInCallback) {
			((LogInCallback) callback).done((BmobUser) result, e);
		} else if (callback instanceof RequestPasswordResetCallback) {
			((RequestPasswordResetCallback) callback).done(e);
		}
	}
}
