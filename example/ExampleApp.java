import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;

import backend.Backend;
import cn.bmob.Bmob;
import cn.bmob.BmobObject;
import cn.bmob.BmobQuery;
import cn.bmob.BmobUser;
import cn.bmob.util.BmobInit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: an app that uses the SDK. Run it with: mvn -B test -Dtest=ExampleApp
 * The host's part comes first (the backend stand-in, the Activity and the app's signing
 * certificate); then the app saves, finds and signs a user up and in through the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	@Test
	public void run() throws Exception {
		Backend backend = Backend.start();
		BmobInit.baseUrl = backend.baseUrl();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.signatures = new Signature[] { new Signature("0a1b2c3d4e5f") };

		Bmob.initialize(activity, "example-app-id");

		for (String[] score : new String[][] { { "alice", "120" }, { "bob", "80" } }) {
			BmobObject gameScore = new BmobObject("GameScore");
			gameScore.put("player", score[0]);
			gameScore.put("score", Integer.parseInt(score[1]));
			gameScore.save();
			System.out.println("saved " + score[0] + ": " + gameScore.getObjectId() + " at " + gameScore.getCreatedAt());
		}

		BmobQuery query = new BmobQuery("GameScore");
		query.whereGreaterThan("score", 50);
		query.orderByAscending("score");
		for (BmobObject found : query.find()) {
			System.out.println("found " + found.getString("player") + " with " + found.getInt("score"));
		}

		BmobUser user = new BmobUser();
		user.setUsername("alice");
		user.setPassword("secret");
		user.setEmail("alice@example.com");
		user.signUp();
		System.out.println("signed up " + user.getUsername() + ": " + user.getObjectId());

		BmobUser loggedIn = BmobUser.logIn("alice", "secret");
		System.out.println("logged in " + loggedIn.getUsername() + " (" + loggedIn.getEmail() + "): "
				+ loggedIn.getObjectId() + ", current user " + BmobUser.getCurrentUser().getUsername());
		backend.stop();
	}
}
