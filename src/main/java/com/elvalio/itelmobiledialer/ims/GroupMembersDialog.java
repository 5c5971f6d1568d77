/*
 * Builds an AlertDialog from the member numbers in the fragment arguments. Each row shows the
 * contact name, or the number when no name is found, with a 40dp avatar on its left. Avatars are
 * fetched from ImageUploader once per number and stay in a process-wide synchronized map until
 * evict removes them. Tapping a row broadcasts a local start-call intent for that member's number.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.DurationFormatter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the members of a group chat, each with name and avatar; picking one calls that member.
 * Avatars are cached for the process (null meaning "none"); evict drops one when a new picture
 * has been downloaded.
 */
public class GroupMembersDialog extends DialogFragment {
	/**
	 * Static so the cache outlives the dialog. A null value marks a number with no picture, which
	 * is why getAvatar tests containsKey rather than null.
	 */
	private static final Map<String, Bitmap> avatars = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	/**
	 * groupId is not needed to list or call the members.
	 */
	public static GroupMembersDialog newInstance(String[] members, String groupName, String groupId) {
		GroupMembersDialog fragment = new GroupMembersDialog();
		Bundle args = new Bundle();
		args.putStringArray("members", members);
		args.putString("groupName", groupName);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * After eviction, the next getView for that number fetches the picture again.
	 */
	public static void evict(String number) {
		avatars.remove(number);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();
		final String[] members = getArguments().getStringArray("members");
		// Converted once so every avatar is scaled to the same 40dp square in pixels.
		final int size = DurationFormatter.dpToPx(40, context);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, members) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				String number = members[position];
				// The name lookup runs for every bound row and is not cached like the avatar.
				String name = ContactLookup.getContactName(context, number);
				view.setText(name == null ? number : name);
				Bitmap avatar = getAvatar(context, number, size);
				// Passing null clears any drawable left on a recycled view.
				view.setCompoundDrawablesWithIntrinsicBounds(
						avatar == null ? null : new BitmapDrawable(context.getResources(), avatar), null, null, null);
				return view;
			}
		};
		return new AlertDialog.Builder(context)
				.setTitle(getArguments().getString("groupName"))
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same request the call button sends for a one-to-one chat.
						Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
						i.putExtra("startcall", members[which]);
						LocalBroadcastManager.getInstance(context).sendBroadcast(i);
					}
				}).create();
	}

	/**
	 * Example: the first call for a number with no picture stores null, and later calls return
	 * null without calling ImageUploader again.
	 */
	private static Bitmap getAvatar(Context context, String number, int size) {
		if (!avatars.containsKey(number)) {
			avatars.put(number, ImageUploader.getProfilePicture(context, number, size, size));
		}
		return avatars.get(number);
	}
}
