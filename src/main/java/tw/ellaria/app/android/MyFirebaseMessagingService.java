/*
 * Handles FCM data messages according to their "Type" value. "Number" sets the launcher badge to
 * the given count, or removes it at zero, and plays the default notification sound unless "Sound"
 * is "N". "Notify" builds a notification from "Title" and "Msg", adds a high-importance channel on
 * Android O and later, and posts it only while Act_LogIn.Running is true. Any exception in the
 * handler is logged and the message is dropped.
 */
package tw.ellaria.app.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Counts messages received in this process; it is also used as the notification id, so each
     * notification gets its own slot.
     */
    static int SN = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try{
            SN++;
            Log.d(All.tag, "Got Msg Type =>" + remoteMessage.getData().get("Type") + " SN:" + SN);

            // Messages without a "Type" field are only logged.
            if (remoteMessage.getData().get("Type") != null) {
                String Type = remoteMessage.getData().get("Type");
                if (Type.equals("Number")) {
                    Log.d(All.tag, "Got icon Number =>" + remoteMessage.getData().get("Number"));
                    // A missing or non-numeric "Number" throws here and is caught by the outer
                    // handler before the badge changes. For example, "3" shows 3 and "0" removes
                    // the badge.
                    int number = Integer.parseInt(remoteMessage.getData().get("Number"));
                    String Sound = remoteMessage.getData().get("Sound");
                    if (number == 0) {
                        ShortcutBadger.removeCount(this);
                    } else {
                        ShortcutBadger.applyCount(this, number);
                    }

                    try {

                    // A missing "Sound" throws inside this inner try, so the badge update above
                    // still stands and only the sound is skipped.
                    if (!Sound.equals("N")) {
                        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
                        r.play();

                    }
                    }catch (Exception ex){ex.printStackTrace();}

                }
                if (Type.equals("Notify")) {

                    Log.d(All.tag, "Got Msg Notify =>" + remoteMessage.getData().toString());
                    String Title = remoteMessage.getData().get("Title");
                    String Msg = remoteMessage.getData().get("Msg");
                    // A missing "Sound" throws here, so unlike "Number" messages a "Notify"
                    // message needs this field or no notification is built.
                    boolean noSound = remoteMessage.getData().get("Sound").equals("N");
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.borg3_512)
                            .setAutoCancel(true)
                            .setContentTitle(Title)
                            .setContentText(Msg);
                    if (!noSound) {
                        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                    }
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // Android O and later require a channel for the notification to appear;
                    // creating channel "L" again on each message reuses the same id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String CHANNEL_ID = "L";
                        String CHANNEL_NAME = "Channel Acme";
                        int importance = NotificationManager.IMPORTANCE_HIGH;

                        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                        notificationChannel.setDescription("AcmeEIP");
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.enableVibration(true);
                        notificationChannel.setShowBadge(true);

                        mNotificationManager.createNotificationChannel(notificationChannel);

                        mBuilder.setChannelId(CHANNEL_ID);

                        mBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);

                    }

                    // Only post the notification while the app has been in the foreground
                    if (Act_LogIn.Running) {
                        Log.d(All.tag, "FG");
                        // SN keeps ids distinct, so a new notification does not replace an earlier
                        // one still showing.
                        mNotificationManager.notify(SN, mBuilder.build());
                    } else {
                        Log.d(All.tag, "BG");
                    }

                }

            }

        }
        catch (Exception err){
            Log.d(All.tag, "08290101_1=>" + err.toString());
        }
    }



}
