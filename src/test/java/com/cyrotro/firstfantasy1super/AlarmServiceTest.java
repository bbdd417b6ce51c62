/*
 * Checks under Robolectric that a second startAlarm replaces the first alarm, and that firing the
 * survivor posts a notification with its message, the app name as title and the push icon.
 */
package com.cyrotro.firstfantasy1super;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

    @Test
    public void laterAlarmReplacesEarlierAndFiresNotificationWithItsMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlarmService service = new AlarmService(context);
        // The two clock reads bracket the calls, so a 5-second delay must put the trigger between
        // before + 5000 and after + 5000 ms.
        long before = System.currentTimeMillis();
        service.startAlarm(60, "first");
        service.startAlarm(5, "second");
        long after = System.currentTimeMillis();

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // One alarm left means the 60-second "first" alarm was replaced, not kept beside the new
        // one.
        assertEquals(1, alarms.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 5000 && alarm.getTriggerAtMs() <= after + 5000);

        // Sending the PendingIntent delivers the broadcast at once, and idling the main looper
        // lets AlarmReceiver run before the notifications are read.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("second", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Security", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.push_icon, notification.getSmallIcon().getResId());
    }
}
