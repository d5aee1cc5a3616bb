/*
 * Drives the alarm extension end to end inside Robolectric. It builds an activity and a context
 * from MyExtension, then calls AirCommand as the AIR side would: it sets two Alarm_SimpleDispatch
 * alarms and cancels the first. It then fires the next scheduled alarm through the shadow
 * AlarmManager and prints the status events and the DB rows that are left. The context must get
 * its activity before any call, because AirCommand opens the DB on that activity.
 */
package com.dravevel.alarmManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravevel.alarmManager.db.DB;
import com.dravevel.alarmManager.db.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * Plays AIR: creates the extension and its context, sets two alarms with messages, cancels one;
 * then plays the system: delivers the other one when its time comes.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FREContext context = new MyExtension().createContext("");
        context.setActivity(activity);
        FREFunction air = context.getFunctions().get("AirCommand");

        long now = System.currentTimeMillis();
        // The alarms are one and two minutes ahead of now; setAlarm returns the task id the
        // extension assigned, which cancelAlarm needs.
        int first = setAlarm(air, context, now + 60000, "Tea is ready");
        int second = setAlarm(air, context, now + 120000, "Time to play");
        System.out.println("AIR set alarms " + first + " and " + second);
        // Cancels by type and by the id returned for the first alarm, which leaves the second as
        // the next scheduled alarm.
        air.call(context, new FREObject[] {FREObject.newObject("cancelAlarm"),
                FREObject.newObject("Alarm_SimpleDispatch"), FREObject.newObject(first)});
        System.out.println("AIR cancelled alarm " + first);

        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // getNextScheduledAlarm takes the earliest alarm off the shadow's schedule, and send()
        // fires its PendingIntent as the system would at that time.
        alarms.getNextScheduledAlarm().operation.send();
        // Runs the work that send() queued on the main looper, so the events and rows read below
        // already reflect the fired alarm.
        shadowOf(Looper.getMainLooper()).idle();

        for (String[] event : context.getStatusEvents()) {
            System.out.println("AIR received status event " + event[0] + ": " + event[1]);
        }
        DB db = new DB(activity);
        db.open();
        List<Task> rows = db.getAllTasks();
        System.out.println("Rows left in the database: " + rows.size());
        for (Task task : rows) System.out.println("  " + task.getId() + " " + task.getTask());
        db.close();
    }

    /**
     * Builds a properties JSON array with one setMessage entry and passes -1 as the task id. The
     * message is pasted in unescaped, so a quote or backslash in it would change the JSON.
     */
    private static int setAlarm(FREFunction air, FREContext context, long time, String message) throws Exception {
        String properties = "[{\"name\":\"setMessage\",\"params\":[\"" + message + "\"]}]";
        return air.call(context, new FREObject[] {FREObject.newObject("setAlarm"),
                FREObject.newObject("Alarm_SimpleDispatch"), FREObject.newObject((double) time),
                FREObject.newObject(-1), FREObject.newObject(properties)}).getAsInt();
    }
}
