/*
 * Exercises BmobUser against the backend. Sign-up makes the user current, logOut clears it, and
 * logIn or the background login restores it. Saving the current user rewrites its stored
 * currentUser file. Bad input is refused either with IllegalArgumentException or with numbered
 * BmobException codes from the backend.
 */
package cn.bmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UserTest extends BackendTestCase {

	/**
	 * The email is derived from the name, so the reset test can find the user by it; a backend
	 * refusal surfaces as BmobException.
	 */
	private static BmobUser signUp(String name, String password) throws BmobException {
		BmobUser user = new BmobUser();
		user.setUsername(name);
		user.setPassword(password);
		user.setEmail(name + "@example.com");
		user.signUp();
		return user;
	}

	@Test
	public void signedUpUserLogsInAndIsCurrentUntilLogOut() throws Exception {
		BmobUser user = signUp("ann", "pw1");
		// assertSame, not equals: the very object that signed up becomes the current user.
		assertSame(user, BmobUser.getCurrentUser());
		BmobUser.logOut();
		assertNull(BmobUser.getCurrentUser());

		// logIn returns a new object carrying the stored fields, and that object replaces the
		// current user.
		BmobUser loggedIn = BmobUser.logIn("ann", "pw1");
		assertEquals(user.getObjectId(), loggedIn.getObjectId());
		assertEquals("ann@example.com", loggedIn.getEmail());
		assertSame(loggedIn, BmobUser.getCurrentUser());

		List<BmobObject> found = BmobQuery.getUserQuery().whereEqualTo("username", "ann").find();
		assertEquals(1, found.size());
		assertEquals("ann", ((BmobUser) found.get(0)).getUsername());
		// Query results must come back as BmobUser instances and must not expose a password field.
		assertTrue(found.get(0).getString("password") == null);
	}

	@Test
	public void savingTheCurrentUserRewritesItsFile() throws Exception {
		// The later signUp makes cat the current user, so dot is the non-current user used below.
		BmobUser other = signUp("dot", "pw");
		BmobUser user = signUp("cat", "pw");
		user.put("nickname", "kitty");
		user.save();
		File file = new File(activity.getDir("Bmob", 0), "currentUser");
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("kitty"));
		// The change also reached the backend, as reading it back by id through a user query
		// shows.
		assertEquals("kitty", BmobQuery.getUserQuery().get(user.getObjectId()).getString("nickname"));

		// saving another user leaves the file to the current one
		BmobObject loaded = BmobQuery.getUserQuery().get(other.getObjectId());
		loaded.put("nickname", "spot");
		loaded.save();
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("kitty"));
	}

	@Test
	public void backgroundLogInAndPasswordResetReportToTheirCallbacks() throws Exception {
		signUp("bob", "pw2");
		BmobUser.logOut();
		// Each callback fills its own slot and counts down once, so the latch of 2 opens only
		// after both have run; an exception is stored in place of the expected text so a failing
		// assertEquals shows it.
		final Object[] results = new Object[2];
		final CountDownLatch done = new CountDownLatch(2);
		BmobUser.logInInBackground("bob", "pw2", new LogInCallback() {
			@Override
			public void done(BmobUser user, BmobException e) {
				results[0] = e == null ? user.getUsername() : e;
				done.countDown();
			}
		});
		BmobUser.requestPasswordResetInBackground("bob@example.com", new RequestPasswordResetCallback() {
			@Override
			public void done(BmobException e) {
				results[1] = e == null ? "reset" : e;
				done.countDown();
			}
		});
		// A false result here means at least one callback did not run within ten seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("bob", results[0]);
		assertEquals("reset", results[1]);
		// A successful background login also sets the current user.
		assertEquals("bob", BmobUser.getCurrentUser().getUsername());
	}

	@Test
	public void signUpNeedsANewUserWithNameAndPassword() throws Exception {
		// Each case must be refused with IllegalArgumentException rather than BmobException: no
		// username, no password, and a user that has already signed up.
		BmobUser nameless = new BmobUser();
		nameless.setPassword("pw");
		BmobUser passwordless = new BmobUser();
		passwordless.setUsername("dan");
		BmobUser twice = signUp("eve", "pw");
		for (BmobUser user : new BmobUser[] { nameless, passwordless, twice }) {
			try {
				user.signUp();
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void backendRefusesTakenNameWrongPasswordAndUnknownEmail() throws Exception {
		// After logOut there is no current user, and the failed logIn below must not set one.
		signUp("fay", "right");
		BmobUser.logOut();
		try {
			signUp("fay", "other");
			fail();
		} catch (BmobException e) {
			// 202 is the code for a taken username, which Backend answers from user_signup.
			assertEquals(202, e.getCode());
		}
		try {
			BmobUser.logIn("fay", "wrong");
			fail();
		} catch (BmobException e) {
			// Backend gives 101 both for an unknown name and for a wrong password.
			assertEquals(101, e.getCode());
		}
		assertNull(BmobUser.getCurrentUser());
		try {
			BmobUser.requestPasswordReset("nobody@example.com");
			fail();
		} catch (BmobException e) {
			// 205 means no user has that email.
			assertEquals(205, e.getCode());
		}
	}
}
