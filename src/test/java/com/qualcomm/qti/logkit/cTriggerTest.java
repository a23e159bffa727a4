/*
 * Robolectric tests that enable triggers on the settings screen and then raise each trigger's
 * platform event. File events are passed straight to the trigger's observer, because the shadow
 * observer reports nothing. Dropbox entries and clock changes arrive as broadcasts, and a
 * framework restart is staged by changing the system PID. After each event, Discard waits for the
 * package dialog, checks that the service's pending session names the trigger and holds the
 * expected files, and dismisses it, so the checks run one session at a time in the order the test
 * lists them.
 */
package com.qualcomm.qti.logkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.DropBoxManager;
import android.os.FileObserver;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class cTriggerTest extends cAppTest
{
    // J9: each enabled trigger makes a pending session named after it, holding the trigger's files,
    // and the screen offers it for packaging
    @Test
    public void TriggersMakeSessions() throws Exception
    {
        // StartApp must come first, because mActivity.mSettings and mService come from the started
        // app.
        StartApp();
        // Each click turns on the named option; options not listed stay as they start.
        for (String name : new String[] { "FileClose", "SSRNotification", "CrashNotification",
                "CrashCollection", "FWRNotification", "DropboxCrash" })
            Find(mActivity.mSettings, name).performClick();
        // Lets the service apply the new settings before any event is raised, so Monitor finds
        // their observers.
        WaitForService(5);

        // a numbered crash folder on the removable volume, picked up when the pending session ends
        File crash = new File(mService.GetSDCardPath(false), "7");
        crash.mkdirs();
        Write(new File(crash, "dump.txt"));

        Write(new File(ROOT + "monitor/a.log"));
        // The name is relative to the monitored folder, as the platform passes it; the file must
        // already exist.
        Monitor("FileClose").onEvent(FileObserver.CLOSE_WRITE, "a.log");
        Discard("FileClose", ROOT + "monitor/a.log");
        // These crash sessions appear only once the FileClose session above has been dismissed.
        Discard("CrashNotification", SHARED + "7-CrashCounted.txt");
        Discard("CrashCollection", SHARED + "out-7-dump.txt");

        Write(new File(ROOT + "dropbox/system_app_crash.txt"));
        // The tag matches the file written above: tag "system_app_crash" pairs with
        // dropbox/system_app_crash.txt.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED)
                .putExtra(DropBoxManager.EXTRA_TAG, "system_app_crash"));
        Discard("DropboxCrash", ROOT + "dropbox/system_app_crash.txt");

        // SSR files are batched: one session from the SSR ticker 20 s after the last file
        for (String name : new String[] { "modem.dmp", "adsp.dmp" })
        {
            Write(new File(ROOT + "ssr/" + name));
            Monitor("SSRNotification").onEvent(FileObserver.MOVED_TO, name);
        }
        // Straight after both files no session exists yet, which shows the two dumps are held for
        // one batch rather than opening a session each.
        WaitForService(5);
        assertNull(mService.GetPrePackageDetails());
        AdvanceUntil(() -> mService.GetPrePackageDetails() != null, 30);
        // The session is named SubsystemReset, not after the option SSRNotification, and holds
        // both dumps plus SSRFiles.txt.
        Discard("SubsystemReset", SHARED + "SSRFiles.txt", ROOT + "ssr/modem.dmp", ROOT + "ssr/adsp.dmp");

        // framework restart: TIME_SET stores the boot time and the system PID (as after a clock
        // change); the app starts again and finds another system PID with the same boot time.
        // The device's uptime runs with the wall clock meanwhile, as on a device.
        AtomicBoolean bDone = new AtomicBoolean();
        // Every pass advances Robolectric's clock by the wall time that has passed, so the device
        // uptime keeps moving while the app stops and starts.
        Thread clock = new Thread(() -> {
            // Carrying now into last counts each stretch once: passes at 1000 ms and 1012 ms
            // advance the clock by 12 ms.
            for (long last = System.currentTimeMillis(), now; !bDone.get(); last = now)
            {
                Sleep(10);
                now = System.currentTimeMillis();
                SystemClock.sleep(now - last);
            }
        });
        clock.start();
        StopApp();
        SetSystemPid(1000);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // Idle lets the broadcast be handled while the system PID is still 1000, so 1000 is the
        // PID that gets stored.
        Idle();
        // A different PID with the same boot time is the case the test expects the app to report
        // as a framework restart.
        SetSystemPid(2000);
        StartApp();
        bDone.set(true);
        // Joining stops the clock before Discard, so uptime no longer moves during its waits.
        clock.join();
        // Only the trigger and name prefix are checked here; no files are listed.
        Discard("FrameworkReboot");
    }

    // J9: a crash folder found while a restored session waits is reported once that session ends
    @Test
    public void CrashWaitsForPendingSession() throws Exception
    {
        // Enables only FileClose and CrashNotification, so the crash can only reach a session
        // through CrashNotification.
        StartApp();
        for (String name : new String[] { "FileClose", "CrashNotification" })
            Find(mActivity.mSettings, name).performClick();
        WaitForService(5);
        Write(new File(ROOT + "monitor/a.log"));
        Monitor("FileClose").onEvent(FileObserver.CLOSE_WRITE, "a.log");
        WaitForService(5);
        // The crash folder is made while the FileClose session is still pending and before the
        // restart.
        File crash = new File(mService.GetSDCardPath(false), "8");
        crash.mkdirs();
        Write(new File(crash, "dump.txt"));
        StopApp();
        StartApp();
        WaitForService(5);
        // After the restart, the restored FileClose session is offered first, not the crash found
        // meanwhile.
        assertEquals("FileClose", mService.GetPrePackageDetails().mTrigger);
        ((AlertDialog) mActivity.mPackageDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The crash session for folder 8 is expected only after this dismissal.
        WaitForService(5);
        Discard("CrashNotification", SHARED + "8-CrashCounted.txt");
    }

    /** Checks the pending session shown in the screen's package dialog, then discards it there. */
    private void Discard(String trigger, String... files)
    {
        // Waits until the dialog both exists and is showing; the service may still be settling, so
        // it is also waited on before its details are read.
        WaitFor(() -> mActivity.mPackageDialog != null && mActivity.mPackageDialog.isShowing(), 10000);
        WaitForService(5);
        cService.cSessionInfo info = mService.GetPrePackageDetails();
        assertEquals(trigger, info.mTrigger);
        // Session names take the form "<trigger>: ..."; the name is the failure message.
        assertTrue(info.mName, info.mName.startsWith(trigger + ": "));
        for (String file : files)
            assertTrue(file, info.mSessionFiles.contains(new File(file)));
        ((AlertDialog) mActivity.mPackageDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the service act on the dismissal before the caller raises the next event or checks
        // the next session.
        WaitForService(5);
    }

    /**
     * Returns the observer held by the monitor command of the option with this name. An unknown
     * name fails with that name; an option that is not a monitor command fails with a
     * ClassCastException.
     */
    private FileObserver Monitor(String name)
    {
        for (cConfig.cConfigOption option : mService.GetConfigSettings())
            if (option.mName.equals(name))
                return ((cConfig.cMonitorForEvent) ((cConfig.cConfigCmd) option).GetCommand()).mObserve;
        throw new AssertionError(name);
    }

    /**
     * Sets Robolectric's ActivityManager to report one running service, of process "system", with
     * this PID. This is how the test sets the system PID that the app reads.
     */
    private static void SetSystemPid(int pid)
    {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.process = "system";
        info.pid = pid;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(info));
    }

    private static void Write(File f) throws Exception
    {
        // The content names the file ("data of a.log\n"), so no file is empty and each differs; an
        // existing file is overwritten.
        Files.write(f.toPath(), ("data of " + f.getName() + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
