/*
 * Feeds data-only push messages straight into MyFirebaseMessagingService.onMessageReceived and
 * checks what comes out. A "Number" message should send a badge broadcast carrying the count. A
 * "Notify" message should post a notification only after the log-in activity has been set up.
 * Messages are built from flat key and value pairs by push.
 */
package tw.ellaria.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * This is the action the test launcher's receiver filters on, and the action expected on the
     * service's broadcast.
     */
    static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    static void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read in pairs, so ("Type", "Number", "Number", "7") gives {Type=Number,
        // Number=7}. An odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        // Each push creates a new service through Robolectric, so it has a context and onCreate
        // has run before the message arrives.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void numberSetsAndRemovesBadge() {
        // The home launcher, with a receiver for the badge broadcast.
        Application app = RuntimeEnvironment.getApplication();
        // Installs a launcher package with a receiver whose filter matches BADGE.
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "home.launcher";
        shadowOf(app.getPackageManager()).installPackage(launcher);
        ComponentName receiver = new ComponentName("home.launcher", "home.launcher.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(BADGE));

        push("Type", "Number", "Number", "7", "Sound", "N");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(BADGE, sent.get(sent.size() - 1).getAction());
        // A default of -1 tells a missing extra apart from a real count.
        assertEquals(7, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));

        // A count of 0 is still expected to send a broadcast, with badge_count 0.
        push("Type", "Number", "Number", "0", "Sound", "N");
        assertEquals(0, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
    }

    @Test
    public void notifyPostsOnceInForeground() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // With the static Running flag false, the same push is expected to post nothing.
        Act_LogIn.Running = false;
        push("Type", "Notify", "Title", "Form 12", "Msg", "Awaiting approval", "Sound", "Y");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // Setting up the activity is expected to make the next push post a notification.
        Robolectric.buildActivity(Act_LogIn.class).setup();
        push("Type", "Notify", "Title", "Form 12", "Msg", "Awaiting approval", "Sound", "Y");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Form 12", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Awaiting approval", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification is expected on channel "L".
        assertEquals("L", n.getChannelId());
    }
}
