/*
 * Builds a multi-select list of people and returns the checked numbers to the caller. onCreate
 * fills the parallel numbers and names lists through addPerson, taking either the existing numbers
 * or the subscribed contacts that are not already in the chat. An ArrayAdapter over numbers draws
 * each row with its name and photo. The static shownInstance lets refresh re-bind the rows when a
 * picture arrives. onDone reads the list's checked positions back into numbers.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Multi-select list of app users. Extras: "showgroupname" shows the group name field,
 * "existingnumbers" are the numbers already in the chat and "showonlygroupmembers" lists only
 * those, for removal. Otherwise the subscribed contacts are listed without the existing numbers.
 * Done returns RESULT_OK with "selectednumbers" and "groupname"; Back returns RESULT_CANCELED.
 */
public class IMSPeopleSelectionActivity extends Activity
{
	/**
	 * The shown instance, so refresh can re-bind its rows; null while none is shown.
	 */
	private static IMSPeopleSelectionActivity shownInstance;

	/**
	 * numbers and names are parallel: index i of each describes row i, and numbers is the
	 * adapter's backing list, so rows must be added only through addPerson to keep both the same
	 * length.
	 */
	private final ArrayList<String> numbers = new ArrayList<String>();
	private final ArrayList<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private ListView peopleList;
	private EditText groupNameField;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_people_selection);
		Intent intent = getIntent();
		String[] existing = intent.getStringArrayExtra("existingnumbers");
		// A missing extra becomes an empty list, so no contact is excluded; the Arrays.asList view
		// is only searched, never changed.
		List<String> existingNumbers = existing == null ? new ArrayList<String>() : Arrays.asList(existing);

		if (intent.getBooleanExtra("showonlygroupmembers", false))
		{
			for (String number : existingNumbers)
				addPerson(number, ContactLookup.getContactName(this, number));
		}
		else
		{
			Cursor cursor = CallLogDatabase.getInstance(this).getSubscribedContacts();
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					String number = cursor.getString(cursor.getColumnIndex("number"));
					// The exclusion is an exact string match, so the same number written another
					// way is still listed.
					if (!existingNumbers.contains(number))
						addPerson(number, cursor.getString(cursor.getColumnIndex("name")));
				}
				// The rows have already been copied into the lists, so the cursor is not needed
				// after the loop.
				cursor.close();
			}
		}

		groupNameField = (EditText) findViewById(R.id.group_name);
		groupNameField.setVisibility(intent.getBooleanExtra("showgroupname", false) ? View.VISIBLE : View.GONE);

		peopleList = (ListView) findViewById(R.id.people_list);
		peopleList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, numbers)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// simple_list_item_multiple_choice is a CheckedTextView, so the cast to TextView
				// holds and the check mark is kept while the text is replaced by the name.
				TextView row = (TextView) super.getView(position, convertView, parent);
				row.setText(names.get(position));
				// setCompoundDrawables draws nothing without bounds, which loadPhoto sets; the
				// photo is decoded again each time a row is bound.
				row.setCompoundDrawables(loadPhoto(numbers.get(position)), null, null, null);
				row.setCompoundDrawablePadding(row.getPaddingLeft());
				return row;
			}
		};
		peopleList.setAdapter(adapter);
		// Set only after the adapter exists, so refresh never reaches a null adapter.
		shownInstance = this;
	}

	@Override
	protected void onDestroy()
	{
		// Cleared only when it still points here, so a newer screen created before this one is
		// destroyed keeps its reference.
		if (shownInstance == this)
			shownInstance = null;
		super.onDestroy();
	}

	/**
	 * A person without a name is shown by number.
	 */
	private void addPerson(String number, String name)
	{
		numbers.add(number);
		names.add(name == null || name.length() == 0 ? number : name);
	}

	/**
	 * The downloaded app picture of the number, else its address-book photo, else the placeholder.
	 */
	private Drawable loadPhoto(String number)
	{
		// 48 dp in pixels: at density 2.0 the photo is 96 by 96.
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		Bitmap bitmap = null;
		File file = ImageUploader.getMediaFile(this, number);
		if (file != null && file.exists())
			bitmap = ImageUploader.decodeSampledBitmap(file.getAbsolutePath(), size, size);
		if (bitmap == null)
			bitmap = ContactLookup.getContactPhoto(this, number);
		Drawable photo = bitmap == null ? getResources().getDrawable(R.drawable.pic_phonebook_no_image)
				: new BitmapDrawable(getResources(), bitmap);
		photo.setBounds(0, 0, size, size);
		return photo;
	}

	/**
	 * Re-binds the shown rows after a new picture of the number was downloaded. Runs on the UI
	 * thread; does nothing when no selection screen is shown.
	 */
	public static void refresh(String number)
	{
		if (shownInstance != null && shownInstance.numbers.contains(number))
			shownInstance.adapter.notifyDataSetChanged();
	}

	public void onDone(View view)
	{
		ArrayList<String> selectedNumbers = new ArrayList<String>();
		// Positions never checked read as false.
		SparseBooleanArray checked = peopleList.getCheckedItemPositions();
		for (int i = 0; i < numbers.size(); i++)
		{
			if (checked.get(i))
				selectedNumbers.add(numbers.get(i));
		}
		// With nothing checked, the screen stays open and no result is set.
		if (selectedNumbers.isEmpty())
		{
			Toast.makeText(this, "No contacts selected.", Toast.LENGTH_SHORT).show();
			return;
		}
		// groupname is always sent, as an empty string when the field was hidden or left blank.
		setResult(RESULT_OK, new Intent().putStringArrayListExtra("selectednumbers", selectedNumbers)
				.putExtra("groupname", groupNameField.getText().toString()));
		finish();
	}
}
