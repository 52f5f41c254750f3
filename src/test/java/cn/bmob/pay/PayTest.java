/*
 * Tests card payment: postPayData sends an order and returns its id, and queryPay reads it back.
 * CardPayActivity collects card type, amount, number and password, checks their lengths before
 * sending, and finishes with the order id as its result. The Screen helper finds the fields by
 * child position, so it depends on the order of views in that screen.
 */
package cn.bmob.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import cn.bmob.BackendTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends BackendTestCase {

	@Test
	public void paymentGivesAnOrderThatQueriesBackUnpaid() {
		// Backend stores every order with y as the amount and s as 0, so the query must map these
		// to getMoney 50 and getOrderState 0.
		String orderId = BmobPay.postPayData(activity, "SZX", "12345678901234567", "123456789012345678", 50);
		assertNotNull(orderId);
		OrderInfo order = BmobPay.queryPay(activity, orderId);
		assertEquals(orderId, order.getOrderId());
		assertEquals(50, order.getMoney());
		assertEquals("SZX", order.getCardType());
		assertEquals(0, order.getOrderState());
		// An unknown id yields null rather than an exception; Backend answers it with failure 302.
		assertNull(BmobPay.queryPay(activity, "no-such-order"));
	}

	/** The screen's fields, in the order it adds them: type, amount, number, password, ..., submit. */
	private static class Screen {
		/**
		 * Each Screen builds and sets up a fresh activity, so earlier attempts leave no state in
		 * it.
		 */
		final Activity activity = Robolectric.buildActivity(CardPayActivity.class).setup().get();
		/**
		 * The first child of the content view is the layout root, and the root's second child
		 * holds the fields addressed by index.
		 */
		final ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		final ViewGroup fields = (ViewGroup) content.getChildAt(1);

		/**
		 * Selects type and amount by position, types number and password, then clicks the last
		 * child, which is taken as the submit button whatever fields lie between; it returns this
		 * so a test can build and submit in one expression.
		 */
		Screen choose(int cardType, int amount, String number, String password) {
			((Spinner) fields.getChildAt(0)).setSelection(cardType);
			// The main looper is run after each setSelection, so queued selection handling
			// finishes before the next field is set.
			shadowOf(Looper.getMainLooper()).idle();
			((Spinner) fields.getChildAt(1)).setSelection(amount);
			shadowOf(Looper.getMainLooper()).idle();
			((EditText) fields.getChildAt(2)).setText(number);
			((EditText) fields.getChildAt(3)).setText(password);
			((Button) fields.getChildAt(fields.getChildCount() - 1)).performClick();
			return this;
		}
	}

	@Test
	public void screenSubmitsTheCardAndFinishesWithTheOrderId() {
		// 中国联通一卡充: 15-digit number, 19-digit password; the third amount is 50元
		Screen screen = new Screen().choose(1, 2, "123456789012345", "1234567890123456789");
		// Success finishes the activity with RESULT_OK and an orderId extra; type index 1 must be
		// sent as UNICOM.
		assertTrue(screen.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
		String orderId = shadowOf(screen.activity).getResultIntent().getStringExtra("orderId");
		OrderInfo order = BmobPay.queryPay(activity, orderId);
		assertEquals("UNICOM", order.getCardType());
		assertEquals(50, order.getMoney());
	}

	@Test
	public void emptyOrWrongLengthFieldsToastAndSendNothing() {
		int orders = backend.orders.size();
		// As the toasts show, type 0 needs a 17-digit number and an 18-digit password; each case
		// uses a new activity, and the latest toast is read after each one.
		Screen empty = new Screen().choose(0, 0, "", "123456789012345678");
		assertEquals("卡号或密码不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.activity.isFinishing());

		Screen shortNumber = new Screen().choose(0, 0, "1234", "123456789012345678");
		assertEquals("请输入足够的卡号位数（17位）", ShadowToast.getTextOfLatestToast());
		assertFalse(shortNumber.activity.isFinishing());

		// For type 2 the 19-digit number passes, so it is the 2-digit password that draws the
		// 18-digit message.
		Screen shortPassword = new Screen().choose(2, 0, "1234567890123456789", "12");
		assertEquals("请输入足够的密码位数（18位）", ShadowToast.getTextOfLatestToast());
		assertFalse(shortPassword.activity.isFinishing());
		// None of the three attempts created an order.
		assertEquals(orders, backend.orders.size());
	}
}
