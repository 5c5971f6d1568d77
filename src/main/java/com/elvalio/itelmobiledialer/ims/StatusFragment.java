/*
 * Lets the user pick one of four presence states, edit a free-text status note, and change the
 * profile picture. A state click or the note dialog's OK button sets presenceStatus and the note
 * text, then postStatus commits both to the "MobileDialer" preferences and sends a local
 * "changestatus" broadcast. For the picture, pickImageSource creates a camera target file in
 * imageUri and opens a chooser of camera and gallery apps. onActivityResult resolves the chosen
 * image to a file path and hands it to ImageUploader. imageUri is saved in the instance state so
 * the result can still be matched to its file after the fragment is recreated.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.afilechooser.FileUtils;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.itelmobiledialer.util.EmoticonList;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One click handler serves the note layout and all four status checks, told apart by view id.
 */
public class StatusFragment extends Fragment implements View.OnClickListener {

	private CheckedTextView availableCheck;
	private CheckedTextView busyCheck;
	private CheckedTextView awayCheck;
	private CheckedTextView offlineCheck;

	private ViewGroup rootView = null;
	private TextView statusTextView;
	private TextView currentStateTextView;
	/**
	 * Holds "available", "busy", "away" or "closed" once updateStatusSelection has run; postStatus
	 * stores it under "presence_status".
	 */
	private String presenceStatus = "";
	private String presenceNote = "";
	private SharedPreferences prefs;
	/**
	 * The check currently ticked, so updateStatusSelection does not toggle an already-selected
	 * view back off.
	 */
	private CheckedTextView selectedStatusView = null;
	private LinearLayout statusLayout;
	private ImageView profileImage;
	/**
	 * Camera output target, replaced on every pickImageSource call and read back in
	 * onActivityResult.
	 */
	private Uri imageUri;
	private String imagePath;
	private BroadcastReceiver uploadReceiver;
	private String username;
	private String password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera may outlive this fragment, so the file it writes to is kept across recreation.
		if (savedInstanceState != null)
			imageUri = savedInstanceState.getParcelable("imageUri");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("imageUri", imageUri);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = (ViewGroup) inflater.inflate(
				R.layout.ims_status_change_new_layout, null);
		prefs = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

		// These credentials are only passed to the uploader in onActivityResult.
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");

		statusTextView = (TextView) rootView
				.findViewById(R.id.ims_status_textview);
		currentStateTextView = (TextView) rootView
				.findViewById(R.id.ims_status_current_state);

		// Must run after currentStateTextView is found, because updateStatusSelection writes the
		// state label and icon into it.
		initStatusViews();

		statusLayout = (LinearLayout) rootView
				.findViewById(R.id.ims_status_layout);
		statusLayout.setOnClickListener(this);

		statusTextView.setText(EmoticonList.toSpannable(getActivity(),
				prefs.getString("presence_note", "")));

		profileImage = (ImageView) rootView.findViewById(R.id.ownerImage);
		loadProfileImage();

		ImageView upload = (ImageView) rootView.findViewById(R.id.upload_image);
		// With no base URL configured the upload button is hidden, because onActivityResult
		// uploads to that URL.
		if(SIPProvider.getStunInfo().profilePictureBaseUrl.isEmpty()){
			upload.setVisibility(View.GONE);
		}
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				pickImageSource();
			}

		});

		// This registration is paired with the unregister call in onDestroyView().
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				uploadReceiver, new IntentFilter("uploadComplete"));

		return rootView;
	}

	@Override
	public void onDestroyView() {

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				uploadReceiver);

		super.onDestroyView();
	}

	public void postStatus() {

		// The note is read back from the text view, so callers set the text first, as the dialog's
		// OK handler does.
		presenceNote = statusTextView.getText().toString();

		// commit() writes synchronously, so both values are stored before the broadcast below is
		// sent.
		prefs.edit().putString("presence_note", presenceNote)
				.putString("presence_status", presenceStatus).commit();

		Intent broadcastIntent = new Intent(
				"com.elvalio.itelmobiledialer.dialerguiintent");
		broadcastIntent.putExtra("changestatus", new String[] {});
		LocalBroadcastManager.getInstance(getActivity())
				.sendBroadcast(broadcastIntent);

		// Re-renders the note with emoticon spans, since the dialog set it as a plain string.
		statusTextView.setTextKeepState(EmoticonList.toSpannable(getActivity(),
				presenceNote));

		Toast.makeText(getActivity(), R.string.status_posted, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ims_status_layout:

			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_status);
			final EditText editText = new EditText(getActivity());

			editText.setText(statusTextView.getText().toString());
			// Caps the note at 500 characters; longer pasted text is cut by the filter.
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
			// Puts the cursor after the existing note so typing appends to it.
			editText.setSelection(editText.getText().toString().length());
			builder.setView(editText);

			builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							statusTextView.setText(editText.getText()
									.toString());
							postStatus();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			final AlertDialog alert = builder.create();

			alert.show();

			break;

		// Any other clicked view is one of the status checks; an unknown id makes
		// updateStatusSelection return at once, but postStatus still posts the unchanged values.
		default:
			updateStatusSelection(v.getId());

			postStatus();
			break;
		}
	}

	private void initStatusViews() {

		// Defaults to "available" when nothing is saved; a stored value matching none of the four
		// leaves every check unticked and keeps that value in presenceStatus.
		presenceStatus = prefs.getString("presence_status", "available");

		availableCheck = (CheckedTextView) rootView
				.findViewById(R.id.ims_status_available_chek);
		availableCheck.setOnClickListener(this);
		busyCheck = (CheckedTextView) rootView
				.findViewById(R.id.ims_status_busy_chek);
		busyCheck.setOnClickListener(this);
		awayCheck = (CheckedTextView) rootView
				.findViewById(R.id.ims_status_away_chek);
		awayCheck.setOnClickListener(this);
		offlineCheck = (CheckedTextView) rootView
				.findViewById(R.id.ims_status_offline_chek);
		offlineCheck.setOnClickListener(this);

		if (presenceStatus.equals("available"))
			updateStatusSelection(R.id.ims_status_available_chek);
		else if (presenceStatus.equals("busy"))
			updateStatusSelection(R.id.ims_status_busy_chek);
		else if (presenceStatus.equals("away"))
			updateStatusSelection(R.id.ims_status_away_chek);
		else if (presenceStatus.equals("closed"))
			updateStatusSelection(R.id.ims_status_offline_chek);
	}

	private void updateStatusSelection(int id) {

		CheckedTextView[] ctvList = { availableCheck, busyCheck, awayCheck,
				offlineCheck };
		// Starts on the available view and online icon, so the available case only has to set the
		// status string.
		CheckedTextView v = availableCheck;
		int iconResid = android.R.drawable.presence_online;

		switch (id) {
		case R.id.ims_status_available_chek:
			presenceStatus = "available";
			break;
		case R.id.ims_status_busy_chek:
			presenceStatus = "busy";
			iconResid = android.R.drawable.presence_busy;
			v = busyCheck;
			break;
		case R.id.ims_status_away_chek:
			presenceStatus = "away";
			iconResid = android.R.drawable.presence_away;
			v = awayCheck;
			break;
		case R.id.ims_status_offline_chek:
			presenceStatus = "closed";
			iconResid = android.R.drawable.presence_offline;
			v = offlineCheck;
			break;
		default:
			return;
		}

		// Unticks every other check so at most one stays ticked; going from busy to away, busy is
		// toggled off here and away toggled on below.
		for (int i = 0; i < ctvList.length; i++) {
			if (ctvList[i] != v) {
				if (v.getId() != ctvList[i].getId()) {
					if (ctvList[i].isChecked()) {
						ctvList[i].toggle();
					}
				}
			}
		}

		// toggle() flips the state, so it runs only when the selection changes; a second click on
		// the ticked item keeps it ticked.
		if (selectedStatusView != v) {
			v.toggle();
			selectedStatusView = v;
		}

		// Copies the chosen label and its presence icon into the header line.
		currentStateTextView.setText(v.getText().toString());
		currentStateTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				iconResid, 0);
	}

	@Override
	public void onPause() {

		super.onPause();
		hideKeyboard();
	}

	private void hideKeyboard() {

		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in the window supplies a usable token; this closes a keyboard left open when
		// the fragment pauses.
		inputManager.hideSoftInputFromWindow(statusTextView.getWindowToken(), 0);
	}

	private void pickImageSource() {

		// If the file cannot be created, imageUri keeps its previous value, possibly null, and
		// that is what the camera intents receive.
		try {
			imageUri = Uri
					.fromFile(DurationFormatter.createImageFile());
		} catch (IOException e) {

			Log.e("ProfilePicture",
					"Expetion creating Image File " + e);
			e.printStackTrace();
		}

		List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = getActivity().getPackageManager();
		final List<ResolveInfo> listcam = packageManager
				.queryIntentActivities(captureIntent, 0);

		// One explicit intent per camera app, each told to write to the same prepared file.
		for (ResolveInfo res : listcam) {
			final String packageName = res.activityInfo.packageName;
			Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName,
					res.activityInfo.name));
			intent.setPackage(packageName);

			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			cameraIntents.add(intent);
		}

		// filesystem
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent,
				"Select Source");

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				cameraIntents.toArray(new Parcelable[] {}));

		// Request code 100 is the one onActivityResult checks for.
		startActivityForResult(chooserIntent, 100);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 100) {

			if (resultCode == Activity.RESULT_OK) {

				Log.d("ProfilePicture",
						"On activity result");

				final boolean isCamera;

				// A camera app may return no Intent at all, having written to EXTRA_OUTPUT, so
				// null data counts as a camera result; otherwise only the capture action marks
				// one.
				if (data == null) {
					isCamera = true;
				} else {
					final String action = data.getAction();
					if (action == null) {
						isCamera = false;
					} else {
						isCamera = action
								.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}

				Uri selectedImageUri;
				if (isCamera) {

					selectedImageUri = imageUri;
				} else {

					// Gallery apps return the picked image's Uri as the intent data.
					selectedImageUri = data == null ? null : data.getData();

					// The camera file prepared in advance is not needed
					deleteFile(FileUtils.getFilePathFromUri(getActivity(),
							imageUri));
				}

				Log.d("ProfilePicture",
						"Image uri " + selectedImageUri);

				if (selectedImageUri != null) {

					imagePath = FileUtils.getFilePathFromUri(getActivity(),
							selectedImageUri);

					// The upload needs a real file; after a camera result the file exists only if
					// the camera wrote to it.
					if (imagePath != null && new File(imagePath).exists()) {

						// Passes the configured base URL, the image view, the stored credentials
						// and the resolved path.
						new ImageUploader(getActivity()).uploadImage(SIPProvider
								.getStunInfo().profilePictureBaseUrl.toString(),
								profileImage, username, password, imagePath);
					} else {

						Toast.makeText(
								getActivity(),
								R.string.selected_file_path_could_not_be_resolved,
								Toast.LENGTH_SHORT).show();
					}
				} else {

					Toast.makeText(getActivity(), R.string.no_image_was_selected,
							Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {

				Toast.makeText(getActivity(), R.string.no_image_was_selected,
						Toast.LENGTH_SHORT).show();

				// On cancel the empty camera file is removed; a path that cannot be resolved gives
				// null, which deleteFile ignores.
				deleteFile(FileUtils.getFilePathFromUri(getActivity(),
						imageUri));
			}
		}
	}

	/**
	 * Returns false for a null path or a failed delete; neither caller uses the result.
	 */
	private boolean deleteFile(String filepath) {

		if (filepath == null)
			return false;
		File file = new File(filepath);
		return file.delete();
	}
	
	private void loadProfileImage() {

		// Tries a locally stored picture first, then the contact photo, then a placeholder image.
		File imageFile = ImageUploader.getMediaFile(getActivity(), null);
		String path = imageFile == null ? null : imageFile.getAbsolutePath();
		// Called from onCreateView before layout, so the view's height and width are both still 0
		// here.
		Bitmap bmp = ImageUploader.decodeSampledBitmap(path,
				profileImage.getHeight(), profileImage.getWidth());
		if (bmp != null) {
			profileImage.setImageBitmap(bmp);
		} else {

			Uri uri = ContactLookup.getContactPhotoUri(getActivity());
			if (uri != null)
				profileImage.setImageURI(uri);
			else {
				profileImage.setImageResource(R.drawable.pic_phonebook_no_image);
			}
		}
	}

}
