/*
 * Plays the host app's part under Robolectric and prints what happens instead of asserting. It
 * schedules a reminder, fires it at once and prints the notification. It then opens the payment
 * dialog, prints what was posted and cancels it through the back key.
 */
package example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrotro.firstfantasy1super.AlarmService;
import com.kt.olleh.inapp.KTInAppActivity;
import com.kt.olleh.inapp.Purchase;
import com.kt.olleh.inapp.dialog.DialogWebPay;
import com.kt.olleh.inapp.dialog.ShadowPostWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The example: plays the host's part under Robolectric, as the game schedules a reminder and as a
 * purchase screen opens the payment dialog and then cancels it. Run: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostWebView.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Ten seconds ahead, but the alarm is not waited for: sending its PendingIntent below
        // delivers it immediately.
        new AlarmService(context).startAlarm(10, "Your stamina is full again!");
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        // Idling the main looper runs AlarmReceiver, so the notification exists before it is read;
        // get(0) throws if none was posted.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        KTInAppActivity activity = Robolectric.buildActivity(KTInAppActivity.class).setup().get();
        // Prints each result code; after the cancel below that is 1009.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("Purchase handler got: " + msg.what);
            }
        };
        DialogWebPay dialog = new DialogWebPay(activity, activity, new Purchase(handler));
        dialog.setUrl("https://pay.example/ web pay");
        dialog.setPostData("item=gold100&price=1100");
        dialog.show();
        // Shadow.extract gives the ShadowPostWebView because of the @Config shadows entry, which
        // holds the URL and bytes that show() posted.
        ShadowPostWebView webView = Shadow.extract(dialog.getWebView());
        System.out.println("WebView posted to: " + webView.postedUrl + " (" + new String(webView.postedData, UTF_8) + ")");

        dialog.onBackPressed();
        // Confirming the back-key question dismisses the dialog, and idling delivers the 1009
        // message to the handler.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
