/*
 * Form screen that creates a customer together with an opening transaction. saveCustomer checks
 * name, city, mobile, date and amount in that order and marks the first bad field with an error.
 * On success it inserts the customer, inserts a signed transaction for the new id, recomputes that
 * customer's balance and account_state, then opens Transactions for the customer and finishes.
 * Taps on the right-hand icons of the name and mobile fields open the contacts picker, asking for
 * READ_CONTACTS first on Android 6.0 and later, and the result fills those fields. The date field
 * opens a picker that writes dates in the settings pattern, which saveCustomer converts to
 * yyyy-MM-dd before storing.
 */
package com.obroren.studio.hishabbook.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputEditText;
import com.obroren.studio.hishabbook.AdHelper;
import com.obroren.studio.hishabbook.R;
import com.obroren.studio.hishabbook.database.customer.CustomerContract.CustomerTable;
import com.obroren.studio.hishabbook.database.transaction.TransactionContract.TransactionTable;
import com.obroren.studio.hishabbook.fragments.SettingsUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AddCustomer extends AppCompatActivity
{
	private TextInputEditText nameInput;
	private TextInputEditText cityInput;
	private TextInputEditText mobileInput;
	private TextInputEditText dateInput;
	private TextInputEditText descriptionInput;
	private TextInputEditText amountInput;
	private RadioGroup typeRadioGroup;
	private TextView currencySymbol;
	/**
	 * Filled by saveCustomer from the form; date ends up holding the converted yyyy-MM-dd text, or
	 * null if it failed to parse.
	 */
	String name, city, mobile, date, description, amount;
	/**
	 * -1 when the debit button is checked, otherwise 1; it also decides the sign of the stored
	 * amount.
	 */
	int transactionType;

	/**
	 * Runs once when the class loads, before any layout is inflated, so views in this screen can
	 * use vector drawable resources.
	 */
	static
	{
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	private void bindViews()
	{
		nameInput = findViewById(R.id.input_name);
		cityInput = findViewById(R.id.input_city);
		mobileInput = findViewById(R.id.input_mobile);
		dateInput = findViewById(R.id.input_date);
		descriptionInput = findViewById(R.id.input_description);
		typeRadioGroup = findViewById(R.id.radio_group);
		amountInput = findViewById(R.id.input_amount);

		currencySymbol = findViewById(R.id.currency_symbol);
	}

	/**
	 * Inserts one transaction row through the content resolver and toasts success or failure.
	 * Returns the new row's Uri, or null when the provider refused the insert; the caller has
	 * already signed amount.
	 */
	public Uri insertTransaction(long customerId, double amount, String date, String description, int transactionType)
	{
		ContentValues values = new ContentValues();
		values.put("customer_id", customerId);
		values.put("transaction_date", date);
		values.put("transaction_desc", description);
		values.put("transaction_amount", amount);
		values.put("transaction_type", transactionType);

		Uri newRow = getContentResolver().insert(TransactionTable.contentUri, values);

		Toast.makeText(this, getString(newRow == null ? R.string.unable_to_add_transaction : R.string.transaction_added), Toast.LENGTH_SHORT).show();

		return newRow;
	}

	/**
	 * Inserts only name, city and mobile. saveCustomer reads the new id from the last segment of
	 * the returned Uri; null means failure, after the failure toast has been shown.
	 */
	public Uri insertCustomer(String name, String city, String mobile)
	{
		ContentValues values = new ContentValues();

		values.put("name", name);
		values.put("city", city);
		values.put("mobile_no", mobile);

		Uri newRow = getContentResolver().insert(CustomerTable.contentUri, values);

		if (newRow == null)
		{
			Toast.makeText(this, getString(
					R.string.failed_to_add_customer
			), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(this, getString(
					R.string.customer_added
			), Toast.LENGTH_SHORT).show();
		}

		return newRow;
	}

	/**
	 * Recomputes the balance as the sum of all transaction amounts for customerId, queried through
	 * the Uri of the transaction just inserted. It then writes the balance and a sign flag to that
	 * customer's row.
	 */
	public void updateBalance(Uri newRow, long customerId)
	{
		Double balance;
		int account_state;

		String[] columns = {
				" sum(transaction_amount) as totalBalance "
		};

		String[] args = {
				String.valueOf(customerId)
		};

		Cursor c = getContentResolver().query(newRow, columns, "customer_id=?", args, null);
		// The sum query yields a single row, so the total is read from the first row.
		c.moveToFirst();
		balance = c.getDouble(0);
		c.close();

		// account_state is the sign of the balance. For a new customer with one debit of 50 the
		// sum is -50, giving -1; a credit of 50 gives 1; a sum of 0 gives 0.
		if (balance < 0)
		{
			account_state = -1;
		}
		else if (balance > 0)
		{
			account_state = 1;
		}
		else
		{
			account_state = 0;
		}

		ContentValues data = new ContentValues();
		data.put("balance", balance);
		data.put("account_state", account_state);

		// Targets the customer's own row Uri and also filters by _id with the same argument.
		Uri where = Uri.withAppendedPath(CustomerTable.contentUri, String.valueOf(customerId));

		getContentResolver().update(where, data, "_id=?", args);
	}

	/**
	 * Parses inputDate with FORMAT_FROM and rewrites it in FORMAT_TO. If the text does not parse,
	 * for example an empty field, the exception is printed and null is returned, which
	 * saveCustomer then reports as a missing date.
	 */
	String formatDate(String inputDate, String FORMAT_FROM, String FORMAT_TO)
	{
		SimpleDateFormat simpleDateFrom = new SimpleDateFormat(FORMAT_FROM);
		SimpleDateFormat simpleDateTo = new SimpleDateFormat(FORMAT_TO);

		String finalDate = null;

		try
		{
			finalDate = simpleDateTo.format(simpleDateFrom.parse(inputDate));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return finalDate;
	}

	public void saveCustomer()
	{
		// Values are trimmed, so a field holding only spaces counts as empty.
		name = nameInput.getText().toString().trim();
		city = cityInput.getText().toString().trim();
		mobile = mobileInput.getText().toString().trim();
		EditText editText;

		int stringResId;

		// Checks run in order and stop at the first failure. editText and stringResId carry that
		// failure to the single setError call at the end.
		if (TextUtils.isEmpty(name))
		{
			editText = nameInput;
			stringResId = R.string.input_name_warning;
		}
		else if (TextUtils.isEmpty(city))
		{
			editText = cityInput;
			stringResId = R.string.input_city_warning;
		}
		else if (TextUtils.isEmpty(mobile))
		{
			editText = mobileInput;
			stringResId = R.string.input_mobile_warning;
		}
		else
		{
			date = dateInput.getText().toString();
			description = descriptionInput.getText().toString();
			amount = amountInput.getText().toString();
			// Converts from the display pattern chosen in settings to yyyy-MM-dd, the form stored
			// in the transaction.
			date = formatDate(date, SettingsUtils.getDatePattern(this), "yyyy-MM-dd");

			// Any choice other than the debit button, including no button checked, counts as
			// credit.
			if (typeRadioGroup.getCheckedRadioButtonId() == R.id.radio_debit)
			{
				transactionType = -1;
			}
			else
			{
				transactionType = 1;
			}

			if (TextUtils.isEmpty(date))
			{
				editText = dateInput;
				stringResId = R.string.input_date_warning;
			}
			else if (TextUtils.isEmpty(amount))
			{
				editText = amountInput;
				stringResId = R.string.input_amount_warning;
			}
			else
			{
				try
				{
					// A negative entry is rejected here, because a debit is entered as a positive
					// number and negated below.
					if (Double.parseDouble(amount) < 0)
					{
						amountInput.setError(getString(R.string.input_amount_enter_positive_number));
						return;
					}

					Double finalAmount = Double.parseDouble(amount);

					// Debits are stored negative, so a debit of 50 is saved as -50 and summing a
					// customer's transactions gives a net balance.
					if (transactionType == -1)
					{
						finalAmount = -finalAmount;
					}

					Uri newRow = insertCustomer(name, city, mobile);
					// insertCustomer has already shown the failure toast.
					if (newRow == null)
					{
						return;
					}
					// The new customer's id is the last path segment of the inserted row's Uri,
					// parsed as an int and widened to long.
					long customerId = Integer.parseInt(newRow.getLastPathSegment());

					newRow = insertTransaction(customerId, finalAmount, date, description, transactionType);
					// A failed insert has shown its toast; the customer then keeps its zero balance.
					if (newRow != null)
					{
						updateBalance(newRow, customerId);
					}

					// Passes the id as a long extra named customer_id; this screen then finishes,
					// so going back does not return to the filled form.
					Intent intent = new Intent(this, Transactions.class);
					intent.putExtra("customer_id", customerId);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);

					AddCustomer.this.finish();
					return;
				}
				catch (NumberFormatException e)
				{
					// Reached when the amount text is not a number, such as 12a; the first
					// parseDouble throws before anything is inserted.
					editText = amountInput;
					stringResId = R.string.input_amount_invalid_number;
				}
			}
		}

		// Only validation failures reach here, because a successful save returns early.
		editText.setError(getString(stringResId));
	}

	/**
	 * Request code 1 marks this pick for onActivityResult, which then fills both the name and the
	 * number.
	 */
	public void pickContact()
	{
		Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactIntent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled picks are ignored. data.getData() is the picked contact's Uri, and its last
		// segment is the contact id.
		if (resultCode == Activity.RESULT_OK)
		{
			Uri contactUri;
			Cursor cursor = null;

			try
			{
				contactUri = data.getData();
				String condition = ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
						"=?";
				String[] condition_args = {
						contactUri.getLastPathSegment()
				};
				// Queries the phone rows for that contact id, and the first row supplies the
				// values. For a contact with no phone row, reading from the cursor throws
				// CursorIndexOutOfBoundsException, which is caught below.
				cursor = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, condition, condition_args, null
				);
				cursor.moveToFirst();

				switch (requestCode)
				{
					case 1:
						String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
						String mobile = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						nameInput.setText(name);
						mobileInput.setText(mobile);
						Toast.makeText(this, getString(R.string.contact_picker_success), Toast.LENGTH_SHORT).show();
						break;

					// Request code 644 comes from pickPhoneNumber and fills only the mobile field.
					case 644:
						String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						mobileInput.setText(number);
						Toast.makeText(this, getString(R.string.number_picker_success), Toast.LENGTH_SHORT).show();
						break;

				}
			}
			catch (CursorIndexOutOfBoundsException e)
			{
				Toast.makeText(this, getString(R.string.contact_picker_failed), Toast.LENGTH_SHORT).show();
				Toast.makeText(this, getString(R.string.contact_picker_failed), Toast.LENGTH_SHORT).show();
			}
			finally
			{
				// The cursor is closed on every path, including a failed read.
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_customer);

		bindViews();

		// The touch listeners detect taps on the right-hand icons of these fields; the date field
		// opens a picker on click.
		nameInput.setOnTouchListener(new ContactTouchListener());
		mobileInput.setOnTouchListener(new PhoneContactTouchListener());
		dateInput.setOnClickListener(new DateFieldClickListener());
		currencySymbol.setText(SettingsUtils.getCurrencySymbol(this));
		// Pressing done on the keyboard in the amount field saves the form.
		amountInput.setOnEditorActionListener(new EditorActionListener());

		//Enabling actionbar back arrow
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		final AdView bannerAdView = findViewById(R.id.bannerAdView1);
		AdHelper.loadBannerAd(bannerAdView);

		final View rootView = findViewById(R.id.rootView1);

		// Same keyboard check as the main screen: the banner hides when the area below the visible
		// frame is more than 15% of the root height.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);

				int screenHeight = rootView.getRootView().getHeight();
				int keypadHeight = screenHeight - r.bottom;

				bannerAdView.setVisibility(keypadHeight > screenHeight * 0.15 ? View.GONE : View.VISIBLE);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//getting the action menu xml
		getMenuInflater().inflate(R.menu.save_tick_action_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The up arrow in the action bar behaves like the back button.
				onBackPressed();
				break;

			case R.id.action_save:
				saveCustomer();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Request code shared by both contact-icon listeners and matched in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_CONTACTS = 667;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CONTACTS:

				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(contactIntent, 1);
				}
				else
				{
					Toast.makeText(this, getString(R.string.contact_permission_denied_message), Toast.LENGTH_LONG).show();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Request code 644 marks this pick, so onActivityResult fills only the mobile field.
	 */
	public void pickPhoneNumber()
	{
		Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactIntent, 644);
	}

	class ContactTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// Index 2 of getCompoundDrawables is the right-hand drawable; the order is left,
				// top, right, bottom.
				final int DRAWABLE_RIGHT = 2;

				// Bounds of the name field's right drawable decide whether the icon was tapped
				if (event.getRawX() >= (nameInput.getRight() - nameInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()))
				{
					// Runtime permission checks exist only on Android 6.0 and later; older
					// versions grant the permission at install.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
						{
							pickContact();
						}
						else
						{
							requestPermissions(new String[]
									{
											Manifest.permission.READ_CONTACTS
									}, REQUEST_CONTACTS);
						}
					}
					else
					{
						pickContact();
					}

					// Consumes a release on the icon; any other touch returns false, so normal
					// editing of the field continues.
					return true;
				}
			}
			return false;
		}
	}

	class PhoneContactTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				final int DRAWABLE_RIGHT = 2;

				// Same icon test as ContactTouchListener, applied to the mobile field.
				if (event.getRawX() >= (mobileInput.getRight() - mobileInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()))
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
						{
							pickPhoneNumber();
						}
						else
						{
							requestPermissions(new String[]
									{
											Manifest.permission.READ_CONTACTS
									}, REQUEST_CONTACTS);
						}
					}
					else
					{
						pickPhoneNumber();
					}

					return true;
				}
			}
			return false;
		}
	}


	public void showDatePicker()
	{
		// The dialog opens on today's date, and the chosen date goes to DateSetListener.
		Calendar c = Calendar.getInstance();

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog datePickerDialog = new DatePickerDialog(
				this,
				new DateSetListener(),
				year, month, day
		);

		datePickerDialog.setTitle(getString(R.string.select_date));
		datePickerDialog.show();
	}

	class EditorActionListener implements TextView.OnEditorActionListener
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			switch (actionId)
			{
				case EditorInfo.IME_ACTION_DONE:
					saveCustomer();
			}

			// Returns true for every action, so the keyboard's own handling is skipped even for
			// actions other than done.
			return true;
		}
	}

	class DateFieldClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			showDatePicker();
		}
	}

	class DateSetListener implements DatePickerDialog.OnDateSetListener
	{
		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
		{
			// Formats with the same SettingsUtils pattern that saveCustomer parses with, so the
			// text converts back to yyyy-MM-dd.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SettingsUtils.getDatePattern(
					getApplicationContext()
			));
			Calendar calendar = Calendar.getInstance();
			// The picker's month is zero-based, which matches Calendar, so it is set unchanged;
			// the time of day stays at the current time.
			calendar.set(year, month, dayOfMonth);

			dateInput.setText(simpleDateFormat.format(calendar.getTime()));
		}
	}
}
