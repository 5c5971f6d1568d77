/*
 * Builds and posts the dialer's status-bar notifications through one shared instance: an ongoing
 * "connected" notification that puts a service in the foreground, plus incoming-call and
 * missed-call alerts that open RootActivity when tapped. Each public show or start method first
 * loads the icon, title, text and optional photo into the instance fields through updateContent.
 * One of the two builders then reads those fields, so they always describe the notification most
 * recently requested. The three kinds use the fixed IDs 10001, 10002 and 10003, which the cancel
 * methods reuse. On Android 8.0 and later every notification goes to one channel created in the
 * constructor.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

public class CallNotification {

    /**
     * Created lazily by getInstance; the first caller's context is the one kept for every later
     * call.
     */
    private static CallNotification instance = null;
    private Context context;
    private Bitmap defaultPhoto;
    private NotificationManager notificationManager;

    private Bitmap largeIcon = null;
    private int smallIcon;
    private String title;
    private Spannable content;
    /**
     * Shared by the channel created on Android 8.0 and later and by both builders, so changing it
     * here changes all three.
     */
    private final String channelId = "com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.CHANNEL_ID";

    private CallNotification(Context context) {
        this.context = context;
        // Decoded once and used as the large icon whenever a contact has no photo.
        this.defaultPhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.pic_phonebook_no_image);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(context);
    }
    private void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26. On those versions the sound comes from the
        // channel, and this channel has its sound set to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String name = context.getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel(
                    channelId,
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            mChannel.setSound(null, null);
            final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);

        }
    }
    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static CallNotification getInstance(Context context){
        if(instance == null){
            instance = new CallNotification(context);
        }

        return instance;
    }

    /**
     * Reads smallIcon, title and content, so updateContent must run first; largeIcon is not used
     * here.
     */
    private Notification createConnectedNotification() {
        Intent intent = new Intent(context, RootActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(content)
                .setLights(Color.RED, 500, 500);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }
        Notification notification = builder.build();
        // FLAG_ONGOING_EVENT stops the user from swiping the notification away while the service
        // runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * Uses the fields last set by updateContent. A code of 0 marks the intent as incoming; any
     * other code marks it as missed. The code is also the PendingIntent's request code, so each
     * kind keeps its own extras.
     */
    private Notification buildNotification(int code) {
        Intent intent = new Intent(context, RootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if(code == 0){
            intent.putExtra("hi", "im");
        }else{
            intent.putExtra("missed", "missed");
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, code, intent, 0);
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);

        // The two branches differ only in setLargeIcon. The else branch is reached only when both
        // the contact photo and defaultPhoto are null.
        if (largeIcon != null) {
            notifBuilder
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setTicker(title + " : " + content)
                    .setLights(Color.RED, 500, 500);
        } else {
            notifBuilder
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setTicker(title + " : " + content)
                    .setLights(Color.RED, 500, 500);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifBuilder.setChannelId(channelId);
        }
        Notification notification = notifBuilder.build();

        // Sound and vibration use the system defaults. FLAG_AUTO_CANCEL removes the notification
        // once it is tapped, and FLAG_SHOW_LIGHTS turns on the red light set above, 500 ms on and
        // 500 ms off.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        return notification;
    }

    public void startForegroundNotification(Service service) {
        // Devices before Lollipop get R.drawable.icon and later ones get R.drawable.favicon. Both
        // show the app name and the text "connected" with no large icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            updateContent(R.drawable.icon, context.getString(R.string.app_name), "connected");
        } else {
            updateContent(R.drawable.favicon,context.getString(R.string.app_name), "connected");
        }

        // startForeground posts notification 10001 and marks the service as foreground; the ID
        // passed to it must be nonzero.
        service.startForeground(10001, createConnectedNotification());

    }

    public void showIncomingCall(String dest, String toConvert)  {
        String name = ContactLookup.getContactName(context, dest);
        Bitmap photo = ContactLookup.getContactPhoto(context, dest);
        // The message goes through EmoticonList and back to a plain String, and updateContent
        // converts it once more into the Spannable content.
        String newMsg =  EmoticonList.toSpannable(context,toConvert).toString();
        // The title falls back from the contact name to the raw number, and the photo falls back
        // to defaultPhoto.
        updateContent(R.drawable.icon, (null != name) ? name : dest,newMsg , (null != photo) ? photo : defaultPhoto);
        // Because the ID 10002 is fixed, a second incoming call replaces this notification instead
        // of adding another.
        notificationManager.notify(10002, buildNotification(0));
    }

    public void cancelIncomingCall() {
        notificationManager.cancel(10002);
    }

    public void showMissedCall(String dest)  {
        String name = ContactLookup.getContactName(context, dest);
        Bitmap photo = ContactLookup.getContactPhoto(context, dest);
        // Here the title is the fixed missed-call string, and the contact name or number becomes
        // the text.
        updateContent(R.drawable.icon, context.getString(R.string.missed_call), (null != name) ? name : dest, (null != photo) ? photo : defaultPhoto);
        // The ID differs from the incoming call's, so both can be shown at once; a newer missed
        // call replaces the older one.
        notificationManager.notify(10003, buildNotification(1));
    }

    public void cancelMissedCall() {
        notificationManager.cancel(10003);
    }

    private void updateContent(int smallIcon, String title, String text) {
        this.smallIcon = smallIcon;
        this.title = title;
        // Clearing largeIcon keeps a photo from an earlier call from appearing on a later
        // notification.
        this.largeIcon = null;
        this.content = EmoticonList.toSpannable(context, text);
    }

    private void updateContent(int smallIcon, String title, String text, Bitmap largeIcon) {
        this.smallIcon = smallIcon;
        this.title = title;
        this.largeIcon = largeIcon;
        this.content = EmoticonList.toSpannable(context, text);
    }
}
