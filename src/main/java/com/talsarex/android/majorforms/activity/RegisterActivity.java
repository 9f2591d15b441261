/*
 * Runs a registration form that collects account, payment-plan and credit-card details and checks
 * them before submission. Creation binds every widget and fills four spinners with items pairing a
 * display label with the value sent to the server. Choosing a payment method shows or hides the
 * card fields. A register tap cancels any held task, copies each field and selected value into a
 * login request, and validates it, alerting about the first missing or invalid entry.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1014.R;

import java.util.Date;

public class RegisterActivity extends Activity {

	private EditText login;
	private EditText password;
	private EditText email;
	private Spinner paymentSpinner;
	private Spinner paymentPeriodSpinner;
	private View cardLayer;
	private EditText cardName;
	private EditText cardNumber;
	private Spinner yearSpinner;
	private Spinner monthSpinner;
	private EditText cardCode;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		findViews();
		initSpinners();
	}
	
	/**
	 * Held so that a later register tap can cancel a previous task, with interruption allowed,
	 * when one is set.
	 */
	private LoginActivity.LoginRegisterTask loginRegisterTask;
	public void onRegister(final View view) {
		if(loginRegisterTask != null) {
			loginRegisterTask.cancel(true);
		}
		final LoginActivity.LoginRequest request = new LoginActivity.LoginRequest();
		request.loginname = login.getText().toString();
		request.password = password.getText().toString();
		request.email = email.getText().toString();
		// Placeholder spinner entries carry a null value, which validation then reports as
		// missing.
		request.paymentMethodId = ((SpinnerItem)paymentSpinner.getSelectedItem()).sendToServer;
		request.paymentPeriodId = ((SpinnerItem)paymentPeriodSpinner.getSelectedItem()).sendToServer;
		request.creditCardName = cardName.getText().toString();
		request.creditCardNumber = cardNumber.getText().toString();
		request.creditCardYear = ((SpinnerItem)yearSpinner.getSelectedItem()).sendToServer;
		request.creditCardMonth = ((SpinnerItem)monthSpinner.getSelectedItem()).sendToServer;
		request.creditCardCode = cardCode.getText().toString();
		if(validateAndAlertShown(request)) {
		}
	}
	
	/**
	 * Returns true once an alert has been shown. Checks run in order and short-circuit, so only
	 * the first problem is reported. For example, password "abc12" passes the empty check but
	 * fails the length check (5 < 6). Card fields are checked only when the payment value is "1",
	 * the credit-card item.
	 */
	private boolean validateAndAlertShown(final LoginActivity.LoginRequest request) {
		if(validateTextError(request.loginname, getString(R.string.online_loginname))
				|| validateTextError(request.password, getString(R.string.online_password))) {
			return true;
		}
		if(request.password.length() < 6) {
			Util.showAlert(this, getString(R.string.password_must_be_at_least_d_characters_long, 6));
			return true;
		}
		return validateTextError(request.email, getString(R.string.email))
				|| (("1".equals(request.paymentMethodId))
						&& (validateTextError(request.creditCardName, getString(R.string.credit_card_name))
							|| validateTextError(request.creditCardNumber, getString(R.string.credit_card_number))
							|| validateTextError(request.creditCardYear, getString(R.string.credit_card_expiration_year))
							|| validateTextError(request.creditCardMonth, getString(R.string.credit_card_expiration_month))
							|| validateTextError(request.creditCardCode, getString(R.string.credit_card_code))
						)
				);
	}
	
	/**
	 * Null and empty strings both count as missing. Either one produces an alert reading the
	 * localized "please fill out" text, a colon, then the field name.
	 */
	private boolean validateTextError(final String text, final String name) {
		if(text == null || text.length() == 0) {
			Util.showAlert(this, getString(R.string.please_fill_out) + ": " + name);
			return true;
		}
		return false;
	}

	private void findViews() {
		login = (EditText)findViewById(R.id.loginname);
		password = (EditText)findViewById(R.id.pwd);
		email = (EditText)findViewById(R.id.email);
		paymentSpinner = (Spinner)findViewById(R.id.paymentMethodSpinner);
		paymentPeriodSpinner = (Spinner)findViewById(R.id.paymentPeriodSpinner);
		cardLayer = findViewById(R.id.creditCardLayer);
		cardName = (EditText)findViewById(R.id.cardNameEditText);
		cardNumber = (EditText)findViewById(R.id.cardNumberEditText);
		yearSpinner = (Spinner)findViewById(R.id.expirationYearSpinner);
		monthSpinner = (Spinner)findViewById(R.id.expirationMonthSpinner);
		cardCode = (EditText)findViewById(R.id.cardCodeEditText);
	}
	
	private void initSpinners() {
		setSpinner(paymentSpinner, getString(R.string.payment_method),
				new SpinnerItem(getString(R.string.credit_card), "1"),
				new SpinnerItem(getString(R.string.paypal), "2")
		);
		setSpinner(paymentPeriodSpinner, getString(R.string.payment_period),
				new SpinnerItem(getString(R.string.d_day_trial, 15) + " + " + getString(R.string.monthly) + " $2.99", "1"),
				new SpinnerItem(getString(R.string.d_day_trial, 15) + " + " + getString(R.string.yearly) + " $29.99", "2")
		);
		{
			// Date.getYear counts years since 1900, so 1900 is added back to get the calendar
			// year.
			final int startYear = new Date().getYear() + 1900;
			// Eleven slots: the placeholder at index 0, then ten consecutive years starting with
			// the current one, each used both as label and as value.
			final SpinnerItem[] years = new SpinnerItem[11];
			years[0] = new SpinnerItem(getString(R.string.please_select), null);
			for(int i = 1; i < years.length; ++i) {
				years[i] = new SpinnerItem(""+(startYear + i - 1), ""+(startYear + i - 1));
			}
			setSpinner(yearSpinner, getString(R.string.credit_card_expiration_year), years);
		}
		{
			final SpinnerItem[] months = new SpinnerItem[13];
			months[0] = new SpinnerItem(getString(R.string.please_select), null);
			for(int i = 0; i < 12; ++i) {
				// DateUtils month indices start at 0 for January, so i+1 is the calendar month.
				// The "%2d" format pads to width two with a space, so March becomes " 3" and
				// December becomes "12".
				months[i+1] = new SpinnerItem(DateUtils.getMonthString(i, DateUtils.LENGTH_LONG), String.format("%2d", i+1));
			}
			setSpinner(monthSpinner, getString(R.string.credit_card_expiration_month), months);
		}
		paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view,
					final int pos, final long id) {
				// Position 0 is the credit-card item because items are added in order. Any other
				// choice sets GONE, which hides the card fields and frees their space in the
				// layout.
				final boolean creditCardVisible = pos == 0;
				cardLayer.setVisibility(creditCardVisible ? View.VISIBLE : View.GONE);
			}
			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * ArrayAdapter uses each item's toString for its label. The prompt titles the spinner's
	 * chooser when it appears as a dialog.
	 */
	private void setSpinner(final Spinner spinner, final String prompt, final SpinnerItem ... items) {
		final ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(
				this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for(final SpinnerItem i : items) {
			adapter.add(i);
		}
		spinner.setPrompt(prompt);
		spinner.setAdapter(adapter);
	}
	
	/**
	 * Separates the text a user sees from the value submitted. toString returns the label, which
	 * is what the adapter displays.
	 */
	private static class SpinnerItem {
		public String show;
		public String sendToServer;
		public SpinnerItem(final String show, final String sendToServer) {
			this.show = show;
			this.sendToServer = sendToServer;
		}
		@Override
		public String toString() {
			return show;
		}
	}
}
