/*
 * Checks how a notice reaches the user depending on the screen's state. Notices are raised by
 * calling SendNotify directly, and the results are read from Robolectric's notification manager
 * and its latest alert dialog. Per-type notifications use the type's ordinal as their ID, and the
 * status notification uses -1; its actions are fired by sending or delivering their saved intents.
 * Pausing and resuming the activity controller stands in for the screen going to the background
 * and coming back.
 */
package com.qualcomm.qti.logkit;

import static com.qualcomm.qti.logkit.cScreenTest.Click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.List;

public class cNotifyTest extends cAppTest
{
    final Application mApp = RuntimeEnvironment.getApplication();

    // J12: a notice is a dialog while the screen is active, else a notification replayed as a
    // dialog when the screen opens; tapping the UpdatedConfig notification reloads the config; the
    // status notification's Start and Stop actions start and stop the session
    @Test
    public void Notices()
    {
        StartApp();
        ShadowNotificationManager notifications = Notifications();
        mService.SendNotify(cNotify.eNotificationTypes.CommandFailure, "Logcat");
        Idle();
        assertDialog("Command failure", "Unable to run the command of the log Logcat. The log was stopped.");
        // A notice shown as a dialog posts no notification under its type's ID.
        assertNull(notifications.getNotification(cNotify.eNotificationTypes.CommandFailure.ordinal()));

        mActivityController.pause();
        mService.SendNotify(cNotify.eNotificationTypes.ReadFailure, "/proc/x");
        // The notification text is shorter than the dialog's; the replay adds that the log was
        // stopped, and the notification is removed once the resumed screen takes it.
        assertEquals("Unable to read /proc/x", Text(notifications.getNotification(cNotify.eNotificationTypes.ReadFailure.ordinal())));
        mActivityController.resume();
        Idle();
        assertDialog("Read failure", "Unable to read /proc/x. The log was stopped.");
        assertNull(notifications.getNotification(cNotify.eNotificationTypes.ReadFailure.ordinal()));

        mActivityController.pause();
        mService.SendNotify(cNotify.eNotificationTypes.UpdatedConfig);
        // The tap intent is read from the notification's pending intent, and its data URI names
        // the notice type.
        Intent tap = shadowOf(notifications.getNotification(cNotify.eNotificationTypes.UpdatedConfig.ordinal())
                .contentIntent).getSavedIntent();
        assertTrue(tap.getDataString().startsWith("qti-logkit://clicknotify/UpdatedConfig/"));
        cConfig config = mService.mConfig;
        mActivityController.resume().newIntent(tap);
        // A new config object shows the tap reloaded the config rather than only opening the
        // screen.
        assertNotSame(config, mService.mConfig);

        Notification.Action start = notifications.getNotification(-1).actions[0];
        assertEquals("Start", start.title.toString());
        // Start is delivered as a broadcast, while Stop further down goes to the activity as a new
        // intent.
        mApp.sendBroadcast(shadowOf(start.actionIntent).getSavedIntent());
        Idle();
        WaitForService(120);
        assertTrue(mService.IsSessionRunning());
        Notification status = notifications.getNotification(-1);
        assertEquals("Logging running", status.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", status.actions[0].title.toString());
        mActivityController.newIntent(shadowOf(status.actions[0].actionIntent).getSavedIntent());
        WaitForService(120);
        // The stopped session leaves pre-package details pending.
        assertNotNull(mService.GetPrePackageDetails());
        assertEquals("Logging stopped", notifications.getNotification(-1).extras.getString(Notification.EXTRA_TITLE));
    }

    // notify-only types never make a dialog nor a replay; DiagTimeout shows only with Show warnings
    @Test
    public void NoticeRules()
    {
        StartApp();
        ShadowNotificationManager notifications = Notifications();
        mService.SendNotify(cNotify.eNotificationTypes.PackageError, "bad package");
        mActivityController.pause();
        mService.SendNotify(cNotify.eNotificationTypes.PackageError, "bad again");
        mService.SendNotify(cNotify.eNotificationTypes.DiagTimeout);
        mActivityController.resume();
        Idle();
        // For these types, resuming replays nothing: the activity's dialog list stays empty, and
        // both PackageError notices share one ID, so the later text replaced the earlier.
        assertTrue(mActivity.mDialogs.isEmpty());
        assertEquals("bad again", Text(notifications.getNotification(cNotify.eNotificationTypes.PackageError.ordinal())));
        assertNull(notifications.getNotification(cNotify.eNotificationTypes.DiagTimeout.ordinal()));

        // Once warnings are on, DiagTimeout shows as a dialog while the screen is active.
        Click(mActivity.mSettings, "Show warnings");
        mService.SendNotify(cNotify.eNotificationTypes.DiagTimeout);
        Idle();
        assertDialog("Diag timeout", "The diag service did not answer in time. Diag logs may be incomplete.");
    }

    // the storage ticker warns of low space once per session and tells the controller the active
    // logs and triggers on every tick
    @Test
    public void StorageTicker()
    {
        StartApp();
        // These clicks toggle the Diag option and the FileClose trigger; the report checked below
        // lists SystemInfo as the only active log and FileClose as the only trigger.
        Click(mActivity.mLogOptions, "Diag");
        Click(mActivity.mSettings, "FileClose");
        mActivity.mStartStop.performClick();
        WaitForService(30);
        int blocks = (1 << 20) / ShadowStatFs.BLOCK_SIZE;
        // 1 << 20 bytes worth of blocks makes LOGDATA report exactly 1 MB free, shown as 1.0 MB.
        ShadowStatFs.registerStats(LOGDATA, blocks, blocks, blocks);
        ShadowNotificationManager notifications = Notifications();
        Tick();
        assertEquals("Storage is low: 1.0 MB free", Text(notifications.getNotification(cNotify.eNotificationTypes.LowSpace.ordinal())));
        // Cancelled by hand so that a repeated warning would show up as a new notification.
        mApp.getSystemService(NotificationManager.class).cancel(cNotify.eNotificationTypes.LowSpace.ordinal());
        shadowOf(mApp).clearBroadcastIntents();
        Tick();
        // Still absent after another tick, because the low-space warning is given once per
        // session.
        assertNull(notifications.getNotification(cNotify.eNotificationTypes.LowSpace.ordinal()));

        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // The last broadcast after the tick is the report to the controller.
        Intent info = sent.get(sent.size() - 1);
        assertEquals("com.qualcomm.qti.logkit.controller.intent.action.Controller", info.getAction());
        assertEquals("LogkitInfo", info.getStringExtra("Action"));
        assertEquals("[SystemInfo]", info.getStringArrayListExtra("ActiveLogs").toString());
        assertEquals("[FileClose]", info.getStringArrayListExtra("ActiveTriggers").toString());
    }

    void Tick()
    {
        // Five simulated seconds are taken as one ticker period; WaitForService then lets the
        // service finish that tick's work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        WaitForService(1);
    }

    ShadowNotificationManager Notifications()
    {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static String Text(Notification notification)
    {
        // Throws NullPointerException when the notification has no text extra.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static void assertDialog(String title, String message)
    {
        // Checks the most recent dialog only, so it must follow right after the notice it checks.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }
}
