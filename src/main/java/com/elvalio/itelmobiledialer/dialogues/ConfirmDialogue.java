/*
 * Shows the numbers after the first entry of the passed list in a plain ListView. It returns the
 * tapped number with the caller's action echoed back, so one caller can tell several pickers
 * apart.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Asks which of several numbers to use (the phone's own lines at sign-up, a contact's numbers).
 * In: "Action", and the Bundle "ListOfNumbers" whose "PhoneList" starts with a placeholder entry.
 * The pick returns RESULT_OK with "Return Action" (the Action) and "NumberPicked"; Back returns no
 * data.
 */
public class ConfirmDialogue extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		@SuppressWarnings("unchecked")
		final ArrayList<String> numbers = (ArrayList<String>) getIntent().getBundleExtra("ListOfNumbers").getSerializable("PhoneList");
		ListView list = new ListView(this);
		// subList(1, size) hides the placeholder, so each row position is one less than its list
		// index.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, numbers.subList(1, numbers.size())));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				result.putExtra("Return Action", getIntent().getStringExtra("Action"));
				// position + 1 maps the tapped row back to its entry in the full list.
				result.putExtra("NumberPicked", numbers.get(position + 1));
				setResult(RESULT_OK, result);
				finish();
			}
		});
		setContentView(list);
	}
}
