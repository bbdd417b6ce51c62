package com.cyrotro.firstfantasy1super;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmService {

    private PendingIntent mAlarmSender;
    private Context context;
    public AlarmService(Context context){
        this.context = context;
    }
    /**
     * Schedules an AlarmReceiver broadcast, with msg under "Msg", second seconds from now.
     */
    public void startAlarm(int second, String msg){
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, second);
            long triggerTime = calendar.getTimeInMillis();
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("Msg", msg);
            //PendingIntent란 이벤트를 등록하고 시간대가 되면 이벤트를 실행하는 개념
            mAlarmSender =  PendingIntent.getBroadcast(context,0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
            //알람을 여기서 등록
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Each call reuses the same PendingIntent (request code 0, same intent), so it
            // replaces any earlier alarm; FLAG_UPDATE_CURRENT gives it this call's msg.
            am.set(AlarmManager.RTC_WAKEUP,triggerTime,mAlarmSender);
        } catch (Exception e) {

        }
    }
}
