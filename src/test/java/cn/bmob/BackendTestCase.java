package cn.bmob;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;

import backend.Backend;
import cn.bmob.util.BmobInit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the SDK as an app does, against the backend stand-in: an Activity whose package has a
 * signing certificate, then Bmob.initialize, waiting until the stand-in's init answer is taken.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

	protected static final String APP_ID = "test-app-id";
	protected static Backend backend;
	protected Activity activity;

	@Before
	public void initialize() throws Exception {
		if (backend == null) {
			backend = Backend.start();
		}
		BmobInit.baseUrl = backend.baseUrl();
		BmobInit.sdkToken = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.signatures = new Signature[] { new Signature("0a1b2c3d4e5f") };
		Bmob.initialize(activity, APP_ID);
		assertNotNull("init answered", waitFor(() -> BmobInit.sdkToken));
	}

	interface Probe<T> {
		T get() throws Exception;
	}

	/** Polls until the probe gives non-null (or true), for at most ten seconds; gives null past that. */
	static <T> T waitFor(Probe<T> probe) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			T value = probe.get();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
		}
		return null;
	}
}
