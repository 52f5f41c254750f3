/*
 * Builds a card-payment screen entirely in code, lets the user pick a card type and an amount,
 * checks the entered card number and password, and submits them through BmobPay.postPayData.
 * Picking a card type sets carrier, swaps the amount spinner's list and calls
 * setCardFieldRestriction, which stores the exact lengths to require and caps the input fields.
 * The amount listener records the chosen label in selectedMoney, which the pay button later turns
 * into an integer. When the server returns an order id, it goes back to the calling activity as
 * the "orderId" extra with RESULT_OK, and this activity finishes.
 */
package cn.bmob.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class CardPayActivity extends Activity {

	/**
	 * Positions in this array are the case numbers of the card-type switch: 0 maps to SZX, 1 to
	 * UNICOM, 2 to TELECOM, and 3 to 7 are regional cards that also use SZX. Reordering names
	 * means reordering the cases.
	 */
	private String[] cardTypeNames =  { "中国移动话费充值卡", "中国联通一卡充", "中国电信全国通用卡", "广东移动充值卡","辽宁移动充值卡","江苏移动充值卡","浙江移动充值卡","福建移动充值卡"};
	private ArrayAdapter<String> cardTypeAdapter;
	/**
	 * Card type sent to postPayData; written only by the card-type listener, so it stays null
	 * until a selection is reported.
	 */
	String carrier;
	/**
	 * Every amount label must be digits followed by 元, because onClick strips 元 and parses the
	 * rest with Integer.parseInt; "50元" becomes 50.
	 */
	String[] mobileAmounts = {"10元", "20元", "30元", "50元","100元","300元", "500元"};
	String[] unicomAmounts = {"20元", "30元", "50元", "100元","300元", "500元"};
	String[] telecomAmounts = {"20元", "30元", "50元", "100元"};
    
	// 广东10元、20元、 30元、 50元 、100元、300元、 500元
	// 辽宁10元、20元、 30元、 50元 、100元、300元、 500元
	// 江苏10元、20元、 30元、 50元 、100元、300元、 500元
	// 浙江10元、20元、 30元、 50元 、100元、300元、 500元
	// 福建10元、20元、 30元、 50元 、100元、300元、 500元
	String[] guangdongAmounts = {"10元", "20元", "30元", "50元","100元","300元", "500元"};
	String[] liaoningAmounts = {"10元", "20元", "30元", "50元","100元","300元", "500元"};
	String[] jiangsuAmounts = {"10元", "20元", "30元", "50元","100元","300元", "500元"};
	String[] zhejiangAmounts = {"10元", "20元", "30元", "50元","100元","300元", "500元"};
	String[] fujianAmounts = {"10元", "20元", "30元", "50元","100元","300元", "500元"};
	
	/**
	 * Label last reported by the amount spinner, such as "100元"; set only inside the amount
	 * listener.
	 */
	String selectedMoney;
	/**
	 * Exact digit counts required for the current card type, set by setCardFieldRestriction and
	 * compared in onClick; both are 0 until a card type is applied.
	 */
	int cardNumberLength;
	int cardPwdLength;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		final Activity activity = this;
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setBackgroundColor(Color.parseColor("#ffffff"));
		activity.setContentView(linearLayout);

		LinearLayout actionBarLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, getDip(activity, 48));
		actionBarLayout.setLayoutParams(layoutParams);
		actionBarLayout.setBackgroundColor(Color.parseColor("#40a555"));

		TextView textView = new TextView(activity);
		textView.setText("BmobPay 选择支付方式");
		textView.setTextSize(20);
		textView.setTextColor(Color.WHITE);
		actionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
		actionBarLayout.addView(textView);
		linearLayout.addView(actionBarLayout);

		LinearLayout contenLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams contenLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		contenLayoutParams.setMargins(5, 5, 5, 5);
		contenLayout.setOrientation(LinearLayout.VERTICAL);
		contenLayout.setLayoutParams(contenLayoutParams);

		// One shared params object gives every form row full width and its natural height.
		LinearLayout.LayoutParams MatchAndWraplayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// 选择充值卡
		final Spinner cardTypeSpinner = new Spinner(activity);
		cardTypeSpinner.setLayoutParams(MatchAndWraplayoutParams);
		cardTypeSpinner.setPrompt("请选择充值卡类型");
		contenLayout.addView(cardTypeSpinner);

		// 金额
		final Spinner amountSpinner = new Spinner(activity);
		amountSpinner.setLayoutParams(MatchAndWraplayoutParams);
		contenLayout.addView(amountSpinner);
		
		final EditText cardNumberEditView = new EditText(activity);
		cardNumberEditView.setLayoutParams(MatchAndWraplayoutParams);
		cardNumberEditView.setHint("输入卡号");
		cardNumberEditView.setInputType(InputType.TYPE_CLASS_NUMBER);
		contenLayout.addView(cardNumberEditView);

		final EditText cardPwdEditView = new EditText(activity);
		cardPwdEditView.setLayoutParams(MatchAndWraplayoutParams);
		cardPwdEditView.setHint("输入密码");
		cardPwdEditView.setInputType(InputType.TYPE_CLASS_NUMBER);
		contenLayout.addView(cardPwdEditView);
		Button submitBtn = null;
		{
			TextView noticeTextView = new TextView(activity);
			noticeTextView.setLayoutParams(MatchAndWraplayoutParams);
			noticeTextView.setTextColor(Color.parseColor("#000000"));
			noticeTextView.setText("请仔细确认以上信息后再进行下一步操作。如需帮助请用以下方式联系客服。");
			contenLayout.addView(noticeTextView);

			TextView qqTextView = new TextView(activity);
			qqTextView.setLayoutParams(MatchAndWraplayoutParams);
			qqTextView.setTextColor(Color.parseColor("#000000"));
			qqTextView.setText("客服QQ：123456789");
			contenLayout.addView(qqTextView);

			TextView emailTextView = new TextView(activity);
			emailTextView.setLayoutParams(MatchAndWraplayoutParams);
			emailTextView.setTextColor(Color.parseColor("#000000"));
			emailTextView.setText("客服信箱：support@paydesk.example");
			contenLayout.addView(emailTextView);

			TextView timeTextView = new TextView(activity);
			timeTextView.setLayoutParams(MatchAndWraplayoutParams);
			timeTextView.setTextColor(Color.parseColor("#000000"));
			timeTextView.setText("客服时间：周一 ~ 周五 9:00-18:00");
			contenLayout.addView(timeTextView);
			
			submitBtn = new Button(activity);
			submitBtn.setLayoutParams(MatchAndWraplayoutParams);
			submitBtn.setText("开始支付");
			contenLayout.addView(submitBtn);
		}
		linearLayout.addView(contenLayout);
		
		final Button payButton = submitBtn;
		/*选择充值卡类型*/
		cardTypeAdapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, cardTypeNames);
		cardTypeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cardTypeSpinner.setAdapter(cardTypeAdapter);

		// A Spinner normally reports its first selection once it is laid out, which is what first
		// applies the position 0 settings (carrier, amounts and length limits) before the user
		// touches anything.
		cardTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				int pos = cardTypeSpinner.getSelectedItemPosition();
				amountSpinner.setPrompt("请选择充值金额");
				
				switch(pos){
				case 0:
					ArrayAdapter<String> mobile = new ArrayAdapter<String>(activity,
							android.R.layout.simple_spinner_item, mobileAmounts);
	               mobile.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	                 amountSpinner.setAdapter(mobile);
	        	
					//中国移动
					carrier = "SZX";
					//移动卡充值
					setCardFieldRestriction(cardNumberEditView,cardPwdEditView,17,18);
					break;
				case 1:
					ArrayAdapter<String> unicom = new ArrayAdapter<String>(activity,
							android.R.layout.simple_spinner_item, unicomAmounts);
					unicom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			      	amountSpinner.setAdapter(unicom);
				
					//中国联通
					carrier = "UNICOM";
					//联通卡充值
					setCardFieldRestriction(cardNumberEditView,cardPwdEditView,15,19);
					break;
				case 2:
					ArrayAdapter<String> telecom = new ArrayAdapter<String>(activity,
							android.R.layout.simple_spinner_item, telecomAmounts);
					telecom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				  	amountSpinner.setAdapter(telecom);
				
					//中国电信
					carrier = "TELECOM";
					//电信卡充值
					setCardFieldRestriction(cardNumberEditView,cardPwdEditView,19,18);
					break;
				case 3:
					ArrayAdapter<String> guangdong = new ArrayAdapter<String>(activity,
							android.R.layout.simple_spinner_item, guangdongAmounts);
					guangdong.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				  	amountSpinner.setAdapter(guangdong);
				
					carrier = "SZX";
					//移动卡充值
					setCardFieldRestriction(cardNumberEditView,cardPwdEditView,17,18);
					break;
				case 4:
					ArrayAdapter<String> liaoning = new ArrayAdapter<String>(activity,
							android.R.layout.simple_spinner_item, liaoningAmounts);
					liaoning.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				  	amountSpinner.setAdapter(liaoning);
				
					carrier = "SZX";
					//移动卡充值
					setCardFieldRestriction(cardNumberEditView,cardPwdEditView,16,21);
					break;
				case 5:
					ArrayAdapter<String> jiangsu = new ArrayAdapter<String>(activity,
							android.R.layout.simple_spinner_item, jiangsuAmounts);
					jiangsu.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				  	amountSpinner.setAdapter(jiangsu);
				
					carrier = "SZX";
					//移动卡充值
					setCardFieldRestriction(cardNumberEditView,cardPwdEditView,16,17);
					break;
				case 6:
					ArrayAdapter<String> zhejiang = new ArrayAdapter<String>(activity,
							android.R.layout.simple_spinner_item, zhejiangAmounts);
					zhejiang.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				  	amountSpinner.setAdapter(zhejiang);
				
					carrier = "SZX";
					//移动卡充值
					setCardFieldRestriction(cardNumberEditView,cardPwdEditView,10,8);
					break;
				case 7:
					ArrayAdapter<String> fujian = new ArrayAdapter<String>(activity,
							android.R.layout.simple_spinner_item, fujianAmounts);
					fujian.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				  	amountSpinner.setAdapter(fujian);
				
					carrier = "SZX";
					//移动卡充值
					setCardFieldRestriction(cardNumberEditView,cardPwdEditView,16,17);
					break;
				}
				// A fresh amount listener is set on each card-type change and replaces the
				// previous one, since a spinner holds a single listener.
				amountSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
					@Override
					public void onItemSelected(
							AdapterView<?> parent, View view,
							int position, long id) {
						selectedMoney = amountSpinner.getSelectedItem().toString();
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		// 支付
		payButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String cardNumber = cardNumberEditView.getText().toString();
				String cardPwd = cardPwdEditView.getText().toString();
				// The label is reduced to its number, for example "300元" → "300" → 300, before any
				// field is checked.
				String money = selectedMoney.replace("元", "");
				int cardMoney = Integer.parseInt(money.trim());
				Log.i("bmob", "金额："+cardMoney);
				// Empty fields are rejected first with one shared message, so the length messages
				// only appear for partly filled input.
				if(!"".equals(cardNumber) && !"".equals(cardPwd)){
					// LengthFilter only stops input beyond the limit, so shorter entries are
					// caught here; for example, 16 digits on a mobile card shows the 17-digit
					// message and sends nothing.
					if(cardNumberEditView.getText().length()!=cardNumberLength){
						Toast.makeText(activity, "请输入足够的卡号位数（" + cardNumberLength + "位）", Toast.LENGTH_SHORT).show();
						return;
					}
					if(cardPwdEditView.getText().length()!=cardPwdLength){
						Toast.makeText(activity, "请输入足够的密码位数（" + cardPwdLength + "位）", Toast.LENGTH_SHORT).show();
						return;
					}
				    //执行支付方法
					String resultCard = BmobPay.postPayData(activity,carrier,cardNumber,cardPwd,cardMoney);
					// A null result leaves the activity open with no message, so the user can
					// retry.
					if(resultCard!=null){
						Intent intent = new Intent(activity, activity.getIntent().getClass());
			            // The calling activity receives the order id under "orderId" in
			            // onActivityResult.
			            intent.putExtra("orderId", resultCard);
			            activity.setResult(RESULT_OK, intent);
			            activity.finish();
					}
				}else{
					Toast.makeText(activity, "卡号或密码不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Multiplies by the screen density and truncates toward zero; for example, 48 dp at density
	 * 1.5 gives 72 px.
	 */
	public static int getDip(Context context,int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dip * scale);
	}
	
	/* 设置支付时输入卡号及密码的长度限制
     * 
     */
	private void setCardFieldRestriction(EditText cardNumberEditView,EditText cardPwdEditView,int cardNumberLength,int cardPwdLength){
		// Storing the limits in fields lets onClick compare against the card type chosen last.
		// Each setFilters call replaces the earlier filter array, so switching types changes the
		// cap instead of adding to it.
		this.cardNumberLength = cardNumberLength;
		this.cardPwdLength = cardPwdLength;
		// The hint shows the required count, such as "输入卡号(17位)", so the user sees the rule before
		// submitting.
		cardNumberEditView.setHint("输入卡号("+cardNumberLength+"位)");
		cardNumberEditView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(cardNumberLength) });
		cardPwdEditView.setHint("输入密码("+cardPwdLength+"位)");
		cardPwdEditView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(cardPwdLength) });
	}

}
