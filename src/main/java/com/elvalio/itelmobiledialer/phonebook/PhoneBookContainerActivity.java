/*
 * Hosts the Contacts tab's fragments and routes contact selection. onCreate adds a ListsFragment
 * and, when the layout has a details container, a ShowDetailsFragment. A list reports a selection
 * through onContactSelected, which stores the contact's bundle; its click then reaches showDetails
 * through ListsFragment. In one pane the details replace the lists on the back stack, and the
 * stack's size decides what Back and a reselected tab do. refreshContacts restarts loader 0 of the
 * list shown inside ListsFragment.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

/**
 * The Contacts tab. A ListsFragment switches between the address book, the favourites and the IM
 * friends. In one pane a selected contact's details replace the lists until Back or a reselect of
 * the tab; two-pane layouts (with showdetails_fragment) show the details beside the lists.
 */
public class PhoneBookContainerActivity extends FragmentActivity implements OnContactSelectedListener
{
	private Bundle selectedContact;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonebook_container);
		// After recreation the fragment manager restores the fragments itself; adding them again
		// would stack duplicates.
		if (savedInstanceState == null)
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
					.add(R.id.phonebook_content, new ListsFragment());
			if (isTwoPane())
				transaction.add(R.id.showdetails_fragment, new ShowDetailsFragment());
			transaction.commit();
		}
	}

	private boolean isTwoPane()
	{
		// The pane count comes from the inflated layout, so it follows whichever layout was chosen
		// for the screen.
		return findViewById(R.id.showdetails_fragment) != null;
	}

	public void onContactSelected(Bundle contactInfo)
	{
		// onContactSelected must come before the click that calls showDetails, or the details show
		// the previous contact or nothing.
		selectedContact = contactInfo;
		if (isTwoPane())
			((ShowDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment)).showContact(contactInfo);
	}

	/**
	 * In one pane, the selected contact's details take the lists' place.
	 */
	void showDetails()
	{
		if (isTwoPane() || selectedContact == null)
			return;
		ShowDetailsFragment details = new ShowDetailsFragment();
		details.setArguments(selectedContact);
		// Putting this on the back stack lets Back return to the lists; the ListsFragment instance
		// stays, keeping shownList.
		getSupportFragmentManager().beginTransaction().replace(R.id.phonebook_content, details)
				.addToBackStack(null).commit();
	}

	/**
	 * The Contacts tab was tapped while shown: back from the details to the lists.
	 */
	public void onTabReselected()
	{
		// With a null name and INCLUSIVE, every back stack entry is popped; with an empty stack
		// nothing changes.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Reloads the shown list, so unread badges and names are current.
	 */
	@SuppressWarnings("unchecked")
	public void refreshContacts()
	{
		Fragment lists = getSupportFragmentManager().findFragmentById(R.id.phonebook_content);
		if (lists instanceof ListsFragment)
		{
			Fragment list = lists.getChildFragmentManager().findFragmentById(R.id.phonebook_list);
			// Restarting loader 0 assumes the shown list loads with that id.
			if (list instanceof LoaderManager.LoaderCallbacks)
				list.getLoaderManager().restartLoader(0, null, (LoaderManager.LoaderCallbacks<Cursor>) list);
		}
	}

	/**
	 * Back leaves the details first; from the lists it goes to the keypad tab, like the other tabs.
	 */
	@Override
	public void onBackPressed()
	{
		// Only with an empty back stack and a RootActivity parent; otherwise the default Back pops
		// the details or finishes.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0 && getParent() instanceof RootActivity)
			((RootActivity) getParent()).showKeypadTab();
		else
			super.onBackPressed();
	}

	/**
	 * Parent of the list fragments: tabs for contacts (fragmentState 1), favourites (2) and IM
	 * friends, and the switch to the details when a contact is clicked.
	 */
	public static class ListsFragment extends Fragment implements OnContactClickedListener, View.OnClickListener
	{
		private TextView[] tabs;
		/**
		 * Index of the shown list, kept while the details are shown; -1 before the first.
		 */
		private int shownList = -1;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.phonebook_lists, container, false);
			tabs = new TextView[] { (TextView) rootView.findViewById(R.id.contacts_tab),
					(TextView) rootView.findViewById(R.id.favorites_tab), (TextView) rootView.findViewById(R.id.friends_tab) };
			for (TextView tab : tabs)
				tab.setOnClickListener(this);
			// The saved index wins over the field's value.
			if (savedInstanceState != null)
				shownList = savedInstanceState.getInt("shownList");
			// On first creation the contacts list is shown; when returning from the details the
			// child list is kept and only the tab colours are reapplied.
			if (shownList < 0)
				showList(0);
			else
				markTab(shownList);
			return rootView;
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putInt("shownList", shownList);
		}

		public void onClick(View view)
		{
			for (int i = 0; i < tabs.length; i++)
				if (tabs[i] == view)
					showList(i);
		}

		private void showList(int index)
		{
			// Any index other than 0 or 1 shows the IM friends list.
			Fragment list = index == 0 ? new ContactsFragment() : index == 1 ? new FavoriteFragment() : new ImsFriendsFragment();
			// Not added to the back stack, so Back never undoes a tab switch.
			getChildFragmentManager().beginTransaction().replace(R.id.phonebook_list, list).commit();
			markTab(index);
		}

		private void markTab(int index)
		{
			shownList = index;
			for (int i = 0; i < tabs.length; i++)
			{
				// ARGB colours: the shown tab is blue with white text, the others grey with dark
				// text.
				tabs[i].setBackgroundColor(i == index ? 0xFF1565C0 : 0xFFE0E0E0);
				tabs[i].setTextColor(i == index ? 0xFFFFFFFF : 0xFF212121);
			}
		}

		/**
		 * fragmentState is not used; every click opens the details of the contact last selected.
		 */
		public void onContactClicked(int fragmentState)
		{
			((PhoneBookContainerActivity) getActivity()).showDetails();
		}
	}
}
