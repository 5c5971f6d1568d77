/*
 * Uploads and downloads profile pictures over multipart HTTP POSTs and reads them back from local
 * storage as scaled bitmaps. Every exchange first asks the server for a nonce with requestNonce.
 * The password is then hashed with that nonce by md5Digest, and the server's comma-separated
 * key=value replies are read by parseResponse. UploadTask and DownloadTask run the network steps
 * off the main thread, then update the ImageView and local files in their post-execute callbacks.
 * Own and other users' pictures live under a media folder chosen by getMediaFile, and the getters
 * fall back to ContactLookup when no such file can be decoded.
 */
package com.elvalio.itelmobiledialer.ims;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageUploader {
	private Context context;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Scratch copy of the downscaled image that is sent to the server; every upload reuses the
	 * same path.
	 */
	private File imageTempFile;

	private String lastNonce = null;

	public ImageUploader(Context c) {
		this.context = c;
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Empty or null URLs do nothing. Otherwise the source is downscaled into the scratch file, and
	 * UploadTask receives url, username, password and path in that order.
	 */
	public void uploadImage(String url, ImageView imageView, String username, String password, String file) {
		if (url == null || url.length() == 0)
			return;

		// The file sits at the root of external storage under a fixed name, so each call
		// overwrites the previous one.
		imageTempFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		saveScaledBitmap(file, imageTempFile.getAbsolutePath(), 200, 200);

		new UploadTask(imageView).execute(url, username, password, imageTempFile.getAbsolutePath());

	}

	/**
	 * The task's arguments are url, username, password and destUsername, in that order.
	 * destUsername also names the user whose listeners are notified when the task finishes.
	 */
	public void downloadImage(File targetFile, ImageView imageView, String url, String username, String password, String destUsername) {

		if (url == null || url.length() == 0 || targetFile == null)
			return;

		new DownloadTask(targetFile, imageView).execute(url, username, password, destUsername);
	}

	/**
	 * Picks the power-free integer divisor for BitmapFactory. For example, a 100x4000 image
	 * (height x width) with a 200x200 request enters because the width is too large. The height
	 * ratio round(0.5) is 1 and the width ratio is 20, so the start is 1. The loop then raises it
	 * to 3, because 400000/9 is about 44444, which is within the 80000 cap.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) 
		{
			inSampleSize = Math.round((float)height / (float)reqHeight);			
			int inSampleSizeW = Math.round((float)width / (float)reqWidth);
			
			// Starting from the smaller ratio means the first guess never shrinks either side
			// below what was asked.
			if(inSampleSize>inSampleSizeW) inSampleSize = inSampleSizeW;
			

			// Keep increasing the sample size until the decoded pixel count
			// is no more than twice the requested area.
			float factor = 2.0f;
			final float totalPixels = width * height;
			final float totalReqPixelsCap = reqWidth * reqHeight * factor;
			// With a 1200x1600 image and a 200x200 request the start is 6, and 1920000/36 is about
			// 53333, which is under 80000, so no increment happens.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

	/**
	 * Two passes: the first reads only the dimensions into options, and the second decodes pixels
	 * at the computed sample size. A null return means the file could not be decoded.
	 */
	public static Bitmap decodeSampledBitmap(String file, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file, options);
	}

	/**
	 * The result is only sampled down, not resized to exactly reqWidth x reqHeight, and it is
	 * written as JPEG at quality 100. If the destination cannot be opened, nothing is written.
	 */
	public static void saveScaledBitmap(String srcFile, String destFile, int reqWidth, int reqHeight) {
		Bitmap thumbBitmap = decodeSampledBitmap(srcFile, reqWidth, reqHeight);

		FileOutputStream out = null;

		try {
			File f = new File(destFile);
			out = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	}

	/**
	 * Reads in 1024-byte chunks. A read error is logged and the bytes gathered so far are
	 * returned, and the stream is closed in finally either way.
	 */
	public static byte[] readFileBytes(String source) throws IOException {
		File srcFile = new File(source);
		FileInputStream fin = new FileInputStream(srcFile);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		byte[] b = new byte[1024];
		int i;

		try {
			while ((i = fin.read(b)) != -1) {
				bos.write(b, 0, i);
			}
		} catch (IOException e) {
			Log.d("error", "error");
		} finally {
			fin.close();
		}

		return bos.toByteArray();
	}

	/**
	 * One upload: shows a progress dialog, gets a nonce for the image checksum, and posts the file
	 * only when the server asks for it. On the UI thread it then stores the hash and installs the
	 * image as the user's own picture.
	 */
	@SuppressLint("InlinedApi")
	private class UploadTask extends AsyncTask<String, Void, Integer> {

		public ImageView imageView;
		public ProgressDialog progressDialog;

		/**
		 * Set in the background and read by applyUploadedImage on the UI thread, which AsyncTask
		 * runs only after doInBackground returns.
		 */
		private String imageHash;
		private String filePath;

		/**
		 * On Honeycomb and later the dialog uses the app's borderless style. It is cancelable, but
		 * cancelling it does not stop the task.
		 */
		@SuppressWarnings("deprecation")
		private UploadTask(ImageView imgView) {
			imageView = imgView;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progressDialog = new ProgressDialog(context, R.style.Dialog_No_Border);
			} else {
				progressDialog = new ProgressDialog(context);
			}

			progressDialog.setMessage("Uploading File...");
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);

			lastNonce = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		/**
		 * Runs only on result 0. It saves the checksum under "mypichash" before copying, then
		 * copies the uploaded scaled file to the own-picture path, which getMediaFile gives for a
		 * null user. A copy failure is only logged, and the later exists check then decides
		 * whether the view is updated.
		 */
		private void applyUploadedImage() {
			SharedPreferences sp = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
			sp.edit().putString("mypichash", imageHash).commit();

			File file = getMediaFile(context, null);
			if (file == null) {
				return;
			}

			try {
				DurationFormatter.copyFile(new File(filePath), file);
			} catch (IOException e) {

				e.printStackTrace();
			}

			if (file.exists() == false) {
				return;
			}

			if (imageView == null) {
				return;
			}

			// The view's current size drives the sampling. A view that has not been laid out
			// reports zero here.
			Bitmap bm = ImageUploader.decodeSampledBitmap(file.getAbsolutePath(), this.imageView.getHeight(), this.imageView.getWidth());
			this.imageView.setImageBitmap(bm);
		}

		// Status codes are the ones named in responseTypeName
		protected void showUploadResult(Integer result) {

			// Dismisses the dialog before anything else, so it closes for every result. Codes are
			// mapped to messages; codes not listed, such as 110 or 115, show nothing.
			progressDialog.dismiss();

			switch (result) {
			case 0: {
				applyUploadedImage();
				Toast.makeText(context, R.string.upload_successfull, Toast.LENGTH_SHORT).show();
			}
			break;
			
			case 106: {
				Toast.makeText(context, R.string.failed_invalid_nonce, Toast.LENGTH_SHORT).show();
			}
			break;
			
			case 109: {
				Toast.makeText(context, R.string.failed_invalid_user, Toast.LENGTH_SHORT).show();
			}
			break;

			case 108: {
				Toast.makeText(context, R.string.failed_invalid_password, Toast.LENGTH_SHORT).show();
			}
			break;

			case 113: {
				Toast.makeText(context, R.string.failed_insufficient_parameters, Toast.LENGTH_SHORT).show();
			}
			break;

			case 101: {
				Toast.makeText(context, R.string.failed_internal_server_error, Toast.LENGTH_SHORT).show();
			}
			break;

			case 114: {
				Toast.makeText(context, R.string.failed_invalid_parameter, Toast.LENGTH_SHORT).show();
			}
			break;

			case -1:
				Toast.makeText(context, R.string.uploading_failed, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}

		/**
		 * Needs all four arguments non-null, or it logs and returns -1. Any exception, including a
		 * null nonce response, is caught and turned into -1. Only statuses 112 and 111 from the
		 * nonce request lead to an upload post.
		 */
		protected Integer uploadInBackground(String... arg) {
			int result = -1;
			ServerResponse sr = null;

			try {
				String serverUrl = arg[0];
				String username = arg[1];
				String md5 = arg[2];
				filePath = arg[3];

				if ((serverUrl != null) && (username != null) && (md5 != null) && (filePath != null)) {
					// The decimal form of the 32-bit checksum is what the nonce and upload
					// requests send as the hash and what is stored after success.
					imageHash = String.valueOf(computeChecksum(readFileBytes(filePath)));
					Log.d("Rlane", "Image Hash " + imageHash);
					sr = requestNonce(serverUrl, username, imageHash);

					if (sr.description != null) {
						md5 = md5Digest(sr.description, username, md5);

						// 112 means the server found no image with this hash, so the file goes
						// with the request. 111 means a match exists, so the request is sent
						// without a file part.
						if (sr.statusCode == 112) {
							result = uploadIfFileExists(serverUrl, username, md5, sr.description, imageHash, filePath);

						} else if (sr.statusCode == 111) {
							result = uploadIfFileExists(serverUrl, username, md5, sr.description, imageHash, null);
						}

					} else {
						Log.d("Rlane", "Nonce was not properly recieved");
					}
				} else {
					Log.d("Rlane", "ImageUploader params not properly set");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Rlane", "Exeption inside do in background");
				return -1;
			}

			return result;
		}

		@Override
		protected Integer doInBackground(String... arg) {
			return uploadInBackground(arg);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showUploadResult(result);
		}

		/**
		 * A null path skips the file checks and posts without an image. A path that is not a
		 * regular file dismisses the dialog and leaves -1.
		 */
		private int uploadIfFileExists(String serverUrl, String username, String md5, String nonce, String imageHash, String filePath) {
			int result = -1;
			if (filePath != null) {
				File uploadFile = new File(filePath);

				boolean ok = true;

				if (!uploadFile.isFile()) {
					ok = false;
					progressDialog.dismiss();
					Log.e("Rlane", "Source File not exist :" + filePath);
				} else if (uploadFile.exists() == false) {
					ok = false;
				}

				if (ok) {
					result = postUploadRequest(serverUrl, username, md5, nonce, imageHash, uploadFile.getAbsolutePath());
				}
			} else {
				result = postUploadRequest(serverUrl, username, md5, nonce, imageHash, null);
			}

			return result;
		}

		/**
		 * Posts uploadImage with username, digested password, nonce and hash, and adds the JPEG
		 * part only when filePath is non-null. The result is the first value of the reply, or -1
		 * if the reply can't be read.
		 */
		private int postUploadRequest(String serverUrl, String username, String md5, String nonce, String imageHash, String filePath) {
			int result = -1;
			HttpResponse res = null;
			Log.d("Rlane", "*******Inside uploadfile*******");

			try {
				Log.d("Rlane", "Username : " + username + "  Md5 : " + md5);

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(serverUrl);

				MultipartEntity entityBuilder = new MultipartEntity();

				entityBuilder.addPart("requesttype", new StringBody("uploadImage"));
				entityBuilder.addPart("username", new StringBody(username));
				entityBuilder.addPart("password", new StringBody(md5));
				entityBuilder.addPart("nonce", new StringBody(nonce));
				entityBuilder.addPart("hash", new StringBody(imageHash));

				if (filePath != null) {
					File uploadFile = new File(filePath);
					entityBuilder.addPart("imageFile", new FileBody(uploadFile, "image/jpeg"));
				}

				httppost.setEntity(entityBuilder);
				res = httpclient.execute(httppost);

			} catch (Exception ex) {
				Log.d("Rlane", "Exeption during httpExecute " + ex);
			}

			HttpEntity responseEntity = res.getEntity();

			if (responseEntity == null) {
				Log.d("Rlane", "responseEntity is null");
			} else {
				try {
					String serverResponse = EntityUtils.toString(res.getEntity());
					Log.d("Rlane", "Response before parsing " + serverResponse.trim());

					String[] parsedInfo = parseResponse(serverResponse.trim());
					if (parsedInfo != null) {
						// The first field is the status. A non-numeric value throws here, the
						// generic catch absorbs it, and result stays -1.
						result = Integer.parseInt(parsedInfo[0]);
					}
				} catch (ParseException e1) {
					e1.printStackTrace();

				} catch (IOException e1) {
					e1.printStackTrace();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return result;
		}
	}

	/**
	 * Fetches another user's picture into targetFile. Afterwards it refreshes the view and
	 * notifies listeners that this user's image changed.
	 */
	@SuppressLint("InlinedApi")
	private class DownloadTask extends AsyncTask<String, Void, Integer> {
		private ImageView imageView;
		private File targetFile;
		private String targetUsername;

		/**
		 * Creates an empty target file when none exists, so the file is present before any data
		 * arrives.
		 */
		private DownloadTask(File target, ImageView imageView) {
			this.imageView = imageView;
			this.targetFile = target;

			if (targetFile.exists() == false)
				try {
					targetFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		/**
		 * Runs whatever the result, -1 included. It redraws from targetFile, broadcasts the
		 * "image_updated" extra with the target name, and passes the same name to
		 * GroupMembersDialog.evict and IMSPeopleSelectionActivity.refresh.
		 */
		protected void onDownloadFinished(Integer result) {
			super.onPostExecute(result);

			if (targetFile.exists() && (imageView != null)) {
				Bitmap bm = ImageUploader.decodeSampledBitmap(targetFile.getAbsolutePath(), this.imageView.getHeight(), this.imageView.getWidth());
				this.imageView.setImageBitmap(bm);
			}

			// Notify
			Intent i = new Intent("com.elvalio.itelmobiledialer.messageintent");
			i.putExtra("image_updated",targetUsername);
			broadcastManager.sendBroadcast(i);

			GroupMembersDialog.evict(targetUsername);
			IMSPeopleSelectionActivity.refresh(targetUsername);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onDownloadFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... arg) {
			return downloadInBackground(arg);
		}

		/**
		 * The nonce request carries no hash, unlike the upload. The digest of nonce, username and
		 * password then goes to postDownloadRequest with the target name.
		 */
		protected Integer downloadInBackground(String... arg) {
			int result = -1;

			try {
				String serverUrl = arg[0];
				String username = arg[1];
				String md5 = arg[2];
				targetUsername = arg[3];

				if ((serverUrl != null) && (username != null) && (md5 != null)) {
					ServerResponse sr = requestNonce(serverUrl, username, null);
					if (sr.description != null) {
						md5 = md5Digest(sr.description, username, md5);
						result = postDownloadRequest(serverUrl, username, md5, targetUsername, sr.description, targetFile.getAbsolutePath());
					} else {
						Log.d("Rlane", "Nonce was not properly recieved");
					}
				} else {
					Log.d("Rlane", "ImageUploader params not properly set");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Rlane", "Exeption inside do in background");
				return -1;
			}
			return result;
		}

		/**
		 * A reply that parses as key=value pairs is a status and returns its first value. Any
		 * other body is taken as image bytes, written over targetFile, and reported as 0.
		 */
		private int postDownloadRequest(String serverUrl, String username, String md5, String targetUsername, String nonce, String filePath) {
			int result = -1;
			HttpResponse res = null;
			Log.d("Rlane", "*******Inside download file*******");

			try {
				Log.d("Rlane", "Username : " + username + " Target User " + targetUsername + "  Md5 : " + md5);

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(serverUrl);

				MultipartEntity entityBuilder = new MultipartEntity();

				entityBuilder.addPart("requesttype", new StringBody("downloadImage"));
				entityBuilder.addPart("username", new StringBody(username));
				entityBuilder.addPart("nonce", new StringBody(nonce));
				entityBuilder.addPart("password", new StringBody(md5));

				if (targetUsername != null) {
					entityBuilder.addPart("targetUsername", new StringBody(targetUsername));
				}

				httppost.setEntity(entityBuilder);
				res = httpclient.execute(httppost);

			} catch (Exception ex) {
				Log.d("Rlane", "Exeption during httpExecute " + ex);
			}

			HttpEntity responseEntity = res.getEntity();

			if (responseEntity == null) {
				Log.d("Rlane", "responseEntity is null");
			} else {
				try {

					byte[] buff = EntityUtils.toByteArray(responseEntity);
					// Decoded with the platform default charset only to test for a status reply.
					// The raw buff, not this string, is what gets written.
					String s = new String(buff);
					String[] parsedInfo = parseResponse(s.trim());

					if (parsedInfo != null) {
						result = Integer.parseInt(parsedInfo[0]);
					} else {
						Log.d("Rlane", "Write image data");

						FileOutputStream fout;
						fout = new FileOutputStream(targetFile);
						fout.write(buff);
						fout.close();
						result = 0;
					}
				} catch (ParseException e1) {
					e1.printStackTrace();

				} catch (IOException e1) {
					e1.printStackTrace();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return result;
		}
	}

	/**
	 * Holds the nonce reply. statusCode is the first field and description the second, which
	 * callers use as the nonce.
	 */
	private static class ServerResponse {
		public int statusCode;
		public String description;
	}

	/**
	 * Returns each pair's value in order, so "status=112,nonce=abc" gives {"112","abc"}. Any field
	 * without exactly one '=' makes the whole reply null. That includes a field with an empty
	 * value such as "k=", since split drops the trailing empty part.
	 */
	private String[] parseResponse(String rawResponse) {
		Log.d("Rlane", "Trying to parse server response");
		String[] fields = rawResponse.split(",");
		String[] rt = new String[fields.length];

		for (int i = 0; i < fields.length; ++i) {
			String[] temp = fields[i].split("=");

			if (temp.length != 2) {
				return null;
			}

			Log.d("Rlane", fields[i].trim());
			rt[i] = temp[1];
		}

		return rt;
	}

	/**
	 * Sums big-endian 16-bit words into two running totals and returns them as one 32-bit value.
	 * An odd length gets a zero pad byte. For {1,2,3}, the words are 0x0102 and 0x0300; sum folds
	 * to 1026 and lowerSum to 1284, giving (1284<<16)|1026 = 84149250.
	 */
	public static long computeChecksum(byte[] buf) {
		long sum = 0xFFFFL;
		long lowerSum = 0xFFFFL;

		if (buf.length % 2 == 1) {
			ByteBuffer temp = ByteBuffer.allocate(buf.length + 1);
			temp.put(buf);
			temp.put((byte) 0);
			buf = temp.array();
		}

		int len = buf.length / 2;
		int i = 0;

		while (len > 0) {
			// Words are taken in blocks of at most 359, and both totals are folded after each
			// block to keep them small.
			int tlen = len > 359 ? 359 : len;
			len -= tlen;

			do {
				int b1 = (buf[i] & 0xFF) << 8;
				int b = (b1 | (buf[i + 1] & 0xFF));
				sum += b;
				lowerSum = lowerSum + sum;
				i += 2;
			} while (--tlen > 0);

			// Folding adds the carry above bit 16 back into the low 16 bits. For example, 66561
			// becomes 1025 + 1 = 1026.
			sum = (sum & 0xFFFF) + (sum >> 16);
			lowerSum = (lowerSum & 0xFFFF) + (lowerSum >> 16);
		}

		sum = (sum & 0xFFFF) + (sum >> 16);
		lowerSum = (lowerSum & 0xFFFF) + (lowerSum >> 16);

		// lowerSum fills the high half and sum the low half. After the final folds both fit in 16
		// bits, unless a fold carries again.
		return (lowerSum << 16) | sum;
	}

	/**
	 * Digests nonce + username + password as UTF-8 and returns lowercase hex. The password here is
	 * the third task argument as passed by the caller.
	 */
	private String md5Digest(String nonce, String username, String password) {
		String in = nonce + username + password;
		Log.d("Rlane", "String to be md5 for user " + username);
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(in.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] messageDigest = md.digest();
		StringBuffer hexString = new StringBuffer();
		// Adding 0x100 forces three hex digits, and dropping the first keeps a leading zero. Byte
		// 0x0A gives "10a", which becomes "0a".
		for (int i = 0; i < messageDigest.length; i++)
			hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
		return hexString.toString();
	}

	/**
	 * Posts getNonce with the username and, for uploads, the image hash. Returns null when the
	 * reply cannot be parsed, and otherwise the first two values as status and nonce.
	 */
	private ServerResponse requestNonce(String serverUrl, String username, String hash) {
		HttpResponse res = null;
		String[] parsedInfo = null;
		ServerResponse sr = null;

		Log.d("Rlane", "**********Inside get nonce new************");

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(serverUrl);

			MultipartEntity entityBuilder = new MultipartEntity();

			entityBuilder.addPart("requesttype", new StringBody("getNonce"));
			entityBuilder.addPart("username", new StringBody(username));
			if (hash != null)
				entityBuilder.addPart("hash", new StringBody(hash));

			httppost.setEntity(entityBuilder);

			res = httpclient.execute(httppost);
		} catch (Exception ex) {
			Log.d("Rlane", "Exeption while http execute of get nonce" + ex);
			ex.printStackTrace();
		}

		HttpEntity responseEntity = res.getEntity();

		if (responseEntity == null) {
			Log.d("Rlane", "responseEntity is null");
		} else {
			try {
				String serverResponse = EntityUtils.toString(res.getEntity());
				Log.d("Rlane", "Response before parsing " + serverResponse.trim());

				parsedInfo = parseResponse(serverResponse.trim());

				if (parsedInfo != null) {
					int statusCode = Integer.parseInt(parsedInfo[0]);
					Log.d("Rlane", "Status code :" + statusCode + " Description :" + responseTypeName(statusCode));
					String description = parsedInfo[1];
					sr = new ServerResponse();
					sr.description = description;
					sr.statusCode = statusCode;
				} else {
					Log.d("Rlane", "Response can not be parsed properly");
				}
			} catch (ParseException e1) {
				e1.printStackTrace();

			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		return sr;
	}

	/**
	 * Used only to log a readable name for a status. Unknown codes give null.
	 */
	private String responseTypeName(int typeCode) {
		String name = null;
		switch (typeCode) {
		case 0:
			name = "RESPONSE_TYPE_UPLOAD_SUCCESSFULL";
			break;
		case 101:
			name = "RESPONSE_TYPE_INTERNAL_SERVER_ERROR";
			break;
		case 106:
			name = "RESPONSE_TYPE_INVALID_NONCE";
			break;
		case 108:
			name = "RESPONSE_TYPE_INVALID_PASSWORD";
			break;
		case 109:
			name = "RESPONSE_TYPE_INVALID_USER";
			break;
		case 110:
			name = "RESPONSE_TYPE_NEW_NONCE_CREATED";
			break;

		case 111:
			name = "RESPONSE_TYPE_HASH_MATCH_FOUND";
			break;

		case 112:
			name = "RESPONSE_TYPE_HASH_MATCH_NOT_FOUND";
			break;

		case 113:
			name = "RESPONSE_TYPE_INSUFFICIENT_PARAM";
			break;

		case 114:
			name = "RESPONSE_TYPE_INVALID_PARAM";
			break;

		case 115:
			name = "RESPONSE_TYPE_PRO_PIC_NOT_YET_SET";
			break;

		default:
			break;
		}

		return name;
	}

	/**
	 * Resolves external storage/<app_name>/media, creating it if needed, with OwnPropic.jpg for a
	 * null user or <user>.jpg otherwise. Returns null if the folder is not a directory or if the
	 * name leads outside the folder.
	 */
	public static File getMediaFile(Context context,
			String targetUserName) {
		String rootFolderName = context.getResources().getString(R.string.app_name);

		if (rootFolderName == null) {
			rootFolderName = "ItelMobileDialer";
		}

		String myPictureFolderPath = rootFolderName + File.separator + "media";

		File myPictureFolder = new File(Environment.getExternalStorageDirectory(), myPictureFolderPath);

		if (myPictureFolder.exists() == false)
			myPictureFolder.mkdirs();

		File thumbFile = null;

		if (myPictureFolder.isDirectory()) {
			String fileName = null;

			if (targetUserName == null)
				fileName = "OwnPropic.jpg";
			else
				fileName = targetUserName+".jpg";

			thumbFile = new File(myPictureFolder, fileName);

			// Canonical paths resolve names such as "../x", so a user name that would place the
			// file outside the media folder gives null.
			if (!isInsideFolder(myPictureFolder, thumbFile))
				thumbFile = null;
		}

		return thumbFile;
	}

	/**
	 * The trailing separator stops a sibling such as "media2" from matching the "media" prefix. A
	 * canonicalization error counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Prefers the stored file and falls back to the contact photo when the file is missing or
	 * cannot be decoded. A decoded file is also scaled so its longer side equals the larger
	 * requested dimension.
	 */
	public static Bitmap getProfilePicture(Context context,String targetUser,int width,int height)
	{
		File file = getMediaFile(context, targetUser);
		Bitmap bm = null;

		if (file == null || file.exists()==false) {
			return ContactLookup.getContactPhoto(context, targetUser);
		}
		
		bm = decodeSampledBitmap(file.getAbsolutePath(), width, height);
		
		if(bm==null)
			return ContactLookup.getContactPhoto(context, targetUser);
		else
			bm = scaleBitmap(bm, width, height);
		
		return bm;
	}

	/**
	 * Tries the stored own picture first, then the contact photo URI. Returns null when there is
	 * no URI, and also when the stream cannot be opened.
	 */
	public static Bitmap getOwnProfilePicture(Context context, int width, int height) {
		Bitmap bm = null;
		File file = getMediaFile(context, null);

		if (file != null && file.exists()) {
			bm = decodeSampledBitmap(file.getAbsolutePath(), width, height);

			if (bm != null) {
				return scaleBitmap(bm, width, height);
			}
		}

		Uri uri = ContactLookup.getContactPhotoUri(context);

		if (uri != null) {
			bm = loadBitmapFromUri(context, uri, width, height);
		} else {
			return null;
		}

		bm = scaleBitmap(bm, width, height);

		return bm;
	}

	/**
	 * Decodes the whole stream without sampling and then scales it. A missing stream leaves bitmap
	 * null, which scaleBitmap passes through as null.
	 */
	public static Bitmap loadBitmapFromUri(Context context, Uri uri, int width, int height) {
		Bitmap bitmap = null;

		try {
			InputStream inputStream = context.getContentResolver().openInputStream(uri);

			bitmap = BitmapFactory.decodeStream(inputStream);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return scaleBitmap(bitmap, width, height);
	}

	/**
	 * Keeps the aspect ratio and sets the longer side to the larger of width and height. For
	 * example, 400x300 with a 100x80 request gives maxDim 100 and 100x75. Smaller images are
	 * scaled up.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null)
			return null;

		int maxDim = width > height ? width : height;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		if (w > h) {
			h = h * maxDim / w;
			w = maxDim;
		} else {
			w = w * maxDim / h;
			h = maxDim;
		}

		return Bitmap.createScaledBitmap(bitmap, w, h, false);
	}
}
