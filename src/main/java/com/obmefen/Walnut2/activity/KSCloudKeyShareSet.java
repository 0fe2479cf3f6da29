package com.obmefen.Walnut2.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obmefen.Walnut2.R;
import com.obmefen.Walnut2.model.LocalKeyModel;
import com.obmefen.Walnut2.setting.GeilBlueToothLockKey;
import com.obmefen.Walnut2.setting.GeilGetKeyFromICloud;
import com.obmefen.Walnut2.utils.CommonUtil;
import com.obmefen.Walnut2.utils.DESUtil;
import com.obmefen.Walnut2.utils.GeilPublicMethod;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * The key's owner sets how many times and in which period the shared key opens the door, or
 * shares a one-time key. The key is packed as KSCloudKeySendSMS.analysisDimension reads it,
 * Base64(DES(body, key8)) + "-" + Base64(key8), and GeilGetKeyFromICloud sends it (extra "strBuf").
 */
public class KSCloudKeyShareSet extends Activity implements View.OnClickListener {

	/** Limits of the key being shared, shown by GeilGetKeyFromICloud. uTimes is null for a one-time key. */
	public static String uTimes = null;
	public static String startDate = null;
	public static String endDate = null;

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
	private static final int B64 = Base64.NO_PADDING | Base64.NO_WRAP;

	private Intent mIntent = null;
	private EditText unlockTimes = null;
	private TextView startTimeTv = null;
	private TextView endTimeTv = null;
	private Calendar startCalendar = null;
	private Calendar endCalendar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cloudrequestinfo);
		initView();
	}

	private void initView() {
		mIntent = new Intent();
		unlockTimes = (EditText) findViewById(R.id.edittextfornewname);
		startTimeTv = (TextView) findViewById(R.id.start_time_tv);
		endTimeTv = (TextView) findViewById(R.id.end_time_tv);
		findViewById(R.id.cloudrequestset_back).setOnClickListener(this);
		findViewById(R.id.start_time).setOnClickListener(this);
		findViewById(R.id.end_time).setOnClickListener(this);
		findViewById(R.id.setcloudkey_commit).setOnClickListener(this);
		findViewById(R.id.nosetbutton).setOnClickListener(this);
		// The period starts now and lasts one day unless the owner changes it.
		startCalendar = Calendar.getInstance();
		startCalendar.set(Calendar.SECOND, 0);
		startCalendar.set(Calendar.MILLISECOND, 0);
		endCalendar = (Calendar) startCalendar.clone();
		endCalendar.add(Calendar.DAY_OF_MONTH, 1);
		showDates();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cloudrequestset_back:
			back();
			break;
		case R.id.start_time:
			pickDate(startCalendar);
			break;
		case R.id.end_time:
			pickDate(endCalendar);
			break;
		case R.id.setcloudkey_commit:
			String times = unlockTimes.getText().toString().trim();
			if (!times.matches("[0-9]+") || parseTimes(times) < 1) {
				Toast.makeText(this, getResources().getString(R.string.GeilCloudKeyShareSet_1), Toast.LENGTH_LONG).show();
			} else if (!endCalendar.after(startCalendar)) {
				Toast.makeText(this, getResources().getString(R.string.GeilCloudKeyShareSet_2), Toast.LENGTH_LONG).show();
			} else {
				share(parseTimes(times));
			}
			break;
		case R.id.nosetbutton:
			share(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Packs the current key and starts GeilGetKeyFromICloud with it.
	 * @param times how many times the key may open the door; 0 for a one-time key without a period
	 */
	private void share(int times) {
		LocalKeyModel key = GeilBlueToothLockKey.localKey;
		StringBuffer body = new StringBuffer();
		body.append("\"kId\":").append(key.getKeyId()).append(",");
		body.append("\"sId\":").append(1).append(",");// the receiver stores it as a shared key
		body.append("\"lData\":").append(JSONObject.quote(key.getLockData())).append(",");
		body.append("\"pData\":").append(JSONObject.quote(Base64.encodeToString(key.getPersonalData(), B64))).append(",");
		body.append("\"pKey\":").append(JSONObject.quote(Base64.encodeToString(key.getPersonalKey(), B64))).append(",");
		body.append("\"pName\":").append(JSONObject.quote(key.getPeripheralName()));
		if (times > 0) {
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
			uTimes = String.valueOf(times);
			startDate = format.format(startCalendar.getTime());
			endDate = format.format(endCalendar.getTime());
			// The dates travel as seconds since 2001-01-01 UTC, as GeilBlueToothLockKey checks them.
			body.append(",\"uTimes\":").append(times);
			body.append(",\"startDate\":\"").append((long) CommonUtil.setShareKeyTime(startDate)).append("\"");
			body.append(",\"endDate\":\"").append((long) CommonUtil.setShareKeyTime(endDate)).append("\"");
		} else {
			uTimes = null;
			startDate = null;
			endDate = null;
		}
		byte[] key8 = GeilPublicMethod.randomNonce(8);
		String strBuf = Base64.encodeToString(DESUtil.DES_Encrypt_Decrypt(body.toString().getBytes(), key8, true), B64)
				+ "-" + Base64.encodeToString(key8, B64);
		mIntent.setClass(this, GeilGetKeyFromICloud.class);
		mIntent.putExtra("strBuf", strBuf);
		startActivity(mIntent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
		finish();
	}

	/** Returns the number of unlock times, or -1 when it does not fit in an int. */
	private static int parseTimes(String times) {
		try {
			return Integer.parseInt(times);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Asks for a date, then a time, and stores both in the given calendar. */
	private void pickDate(final Calendar calendar) {
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				calendar.set(year, month, day);
				new TimePickerDialog(KSCloudKeyShareSet.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						showDates();
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void showDates() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		startTimeTv.setText(format.format(startCalendar.getTime()));
		endTimeTv.setText(format.format(endCalendar.getTime()));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
}
