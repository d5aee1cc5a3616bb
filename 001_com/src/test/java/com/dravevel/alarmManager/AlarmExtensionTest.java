/*
 * Checks AirCommand and BootReceiver through the AIR-facing function under Robolectric. Each test
 * gets a fresh activity, a context from MyExtension that also becomes MyExtension.AS3_CONTEXT, and
 * the shadow AlarmManager. The helpers set alarms with task id -1, read all DB rows, fire the
 * earliest scheduled alarm and read the first status event. The tests cover storing, cancelling,
 * firing, rescheduling after boot, waking the screen, skipped properties and an unknown type.
 */
package com.dravevel.alarmManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.os.PowerManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.dravevel.alarmManager.db.DB;
import com.dravevel.alarmManager.db.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmExtensionTest {
    /**
     * The simple class name that AirCommand.createAlarm looks up in the alarmTypes package.
     */
    private static final String SD = "Alarm_SimpleDispatch";
    private Activity activity;
    private FREContext ctx;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ctx = new MyExtension().createContext("");
        ctx.setActivity(activity);
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    }

    private FREObject call(FREObject... args) {
        return ctx.getFunctions().get("AirCommand").call(ctx, args);
    }

    /**
     * Sends setAlarm with -1 as the task id, so a new row is stored. The result is null when
     * AirCommand catches a failure.
     */
    private FREObject set(String type, double time, String props) {
        return call(FREObject.newObject("setAlarm"), FREObject.newObject(type), FREObject.newObject(time),
                FREObject.newObject(-1), FREObject.newObject(props));
    }

    private static String msg(String m) {
        return "[{\"name\":\"setMessage\",\"params\":[\"" + m + "\"]}]";
    }

    private List<Task> rows() {
        DB db = new DB(activity);
        db.open();
        List<Task> t = db.getAllTasks();
        db.close();
        return t;
    }

    /**
     * getNextScheduledAlarm takes the earliest alarm off the schedule. Idling the main looper lets
     * what send() queued there run before events or rows are checked.
     */
    private void fire() throws Exception {
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reads only the first event of the static context, joining its two fields with a colon, as in
     * Alarm_SimpleDispatch:hi.
     */
    private String event() {
        String[] e = MyExtension.AS3_CONTEXT.getStatusEvents().get(0);
        return e[0] + ":" + e[1];
    }

    @Test
    public void setAlarmStoresAndSchedules() throws Exception {
        // The first row in a fresh database gets id 1, which setAlarm returns.
        assertEquals(1, set(SD, 5000, msg("hi")).getAsInt());
        // The time argument is used as the absolute trigger time, not as a delay from now.
        assertEquals(5000, alarms.peekNextScheduledAlarm().triggerAtTime);
        // The stored description holds the type, the time and the given properties, with a
        // toWakeUp false entry appended after them.
        assertEquals("{\"type\":\"Alarm_SimpleDispatch\",\"time\":5000,\"values\":[{\"name\":\"setMessage\","
                + "\"params\":[\"hi\"]},{\"name\":\"toWakeUp\",\"params\":[false]}]}", rows().get(0).getTask());
    }

    @Test
    public void cancelAlarmUnschedulesAndDeletesRow() {
        set(SD, 1000, msg("a"));
        set(SD, 2000, msg("b"));
        // Cancels id 1, the 1000 ms alarm; the 2000 ms alarm, row 2, must stay both scheduled and
        // stored.
        call(FREObject.newObject("cancelAlarm"), FREObject.newObject(SD), FREObject.newObject(1));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(2000, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(2, rows().get(0).getId());
        assertEquals(1, rows().size());
    }

    @Test
    public void firedAlarmDispatchesMessageAndDeletesRow() throws Exception {
        set(SD, 1000, msg("hi"));
        fire();
        // Firing delivers the message as the event's second field and removes that alarm's row.
        assertEquals(SD + ":hi", event());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void bootReschedulesStoredAlarmsUnderTheirIds() throws Exception {
        set(SD, 7000, msg("boot"));
        set(SD, 8000, "[]");
        alarms.getNextScheduledAlarm(); // the restart loses the scheduled alarms, the rows stay
        alarms.getNextScheduledAlarm();
        // Both alarms are off the schedule at this point, so any alarm scheduled afterwards must
        // come from BootReceiver replaying the rows.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(7000, alarms.peekNextScheduledAlarm().triggerAtTime);
        fire();
        assertEquals(SD + ":boot", event());
        // Firing the 7000 ms alarm deleted row 1, so the row left is the 8000 ms alarm, still
        // under its original id 2.
        assertEquals(2, rows().get(0).getId());
    }

    @Test
    public void wakeUpWithScreenOffStartsWakeActivity() throws Exception {
        // With the screen reported off, an alarm with toWakeUp true is expected to start
        // WakeActivity when it fires.
        shadowOf(activity.getSystemService(PowerManager.class)).setIsScreenOn(false);
        set(SD, 1000, "[{\"name\":\"toWakeUp\",\"params\":[true]}]");
        fire();
        // The start is recorded on the application, not on the test activity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WakeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void propertyWithoutParamsIsSkipped() throws Exception {
        set(SD, 1000, "[{\"name\":\"toWakeUp\"},{\"name\":\"setMessage\",\"params\":[\"ok\"]}]");
        fire();
        // The toWakeUp entry without params is passed over, and the setMessage entry after it
        // still applies.
        assertEquals(SD + ":ok", event());
    }

    @Test
    public void unknownTypeIsLoggedAndStoresNothing() {
        // createAlarm fails on the unknown class name before any row is written; AirCommand logs
        // the failure under its TAG and returns null.
        assertNull(set("Alarm_Nope", 1000, "[]"));
        assertFalse(ShadowLog.getLogsForTag(AirCommand.TAG).isEmpty());
        assertTrue(rows().isEmpty());
    }
}
