/*
 * Exercises the app's broadcast interfaces end to end on the hosted device. These are the
 * automation action, whose single extra names what to do and whose value names the target, the
 * controller action, and the system's boot and time broadcasts. The Automation helper sends one
 * broadcast, lets the main looper deliver it and then drains the service's handler thread, so each
 * call's effect is visible to the next assertion. State reads the logging state back through an
 * ordered broadcast. Results are checked in the service's getters, the shared preferences, files
 * under LOGDATA, dialogs and the log lines under cAutomation.TAG.
 */
package com.qualcomm.qti.logkit;

import static com.qualcomm.qti.logkit.cScreenTest.Find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class cAutomationTest extends cAppTest
{
    static final String AUTOMATION = "com.qualcomm.qti.logkit.intent.action.cAutomation.Automation";
    static final String CONTROLLER = "com.qualcomm.qti.logkit.intent.action.Controller";
    final Application mApp = RuntimeEnvironment.getApplication();

    // J10: each automation extra acts: switches, logging start/stop, GetState, Package, Button,
    // Discard, pickers; AutomationList logs the IDs
    @Test
    public void AutomationByBroadcast() throws Exception
    {
        StartApp();
        Automation("SwitchOff", "Configs/Modem/Diag");
        Automation("SwitchOff", "Configs/Modem/DiagTimestamp");
        Automation("SwitchOn", "Settings/Continuous/Logcat");
        // Diag's option is found by name among the config's log options; once Logcat is switched
        // on, it is the first active log.
        assertFalse(cScreenTest.Option(mService.GetConfigLogOptions(), "Diag").mbEnabled);
        assertEquals("Logcat", mService.GetActiveLogs().get(0).GetName());

        Automation("Logging", "Start");
        assertEquals("Running", State());
        Automation("Logging", "Stop");
        assertEquals("Stopped", State());
        // The event ID is read before packaging because the package directory is named Auto- plus
        // that ID; for example, event 7 gives LOGDATA/Auto-7/Package.xml.
        long id = mService.GetPrePackageDetails().mEventID;
        Automation("Package", "Auto-internal");
        File pkg = new File(LOGDATA + "Auto-" + id, "Package.xml");
        // Zipping finishes off the test thread, so this polls for up to 20 s until the manifest
        // exists and reports the Zipped state.
        WaitFor(() -> pkg.exists() && cScreenTest.Read(pkg).contains("State=\"Zipped\""), 20000);
        assertTrue(cScreenTest.Read(pkg).contains("SystemInfo0.txt.zip\""));

        Automation("Button", "Settings/Actions/ProcessList");
        // The button's output is the first session file of the pending package; it must exist
        // before the second press and be gone after Discard.
        File out = mService.GetPrePackageDetails().mSessionFiles.get(0);
        assertTrue(out.exists());
        // a second press while that session waits starts nothing
        Automation("Button", "Settings/Actions/ProcessList");
        assertEquals("Stopped", State());
        Automation("Discard", "");
        assertNull(mService.GetPrePackageDetails());
        assertFalse(out.exists());

        // A Picker value is the picker ID, a hyphen, then the choice. Here 50 is expected to land
        // at index 2, the third entry of the size list, and the storage choice is matched by its
        // name.
        Automation("Picker", "Settings/Log size-50");
        Automation("Picker", "Settings/Storage location-backup");
        assertEquals(2, mService.GetSelectedLogSizeIndex());
        assertEquals("backup", mService.GetSelectedStorageInfo().mName);

        // Sent directly rather than through Automation, with only one Idle, because the list is
        // written to the log as the receiver handles it.
        mApp.sendBroadcast(new Intent("com.qualcomm.qti.logkit.intent.action.cAutomation.AutomationList"));
        Idle();
        List<String> logged = new ArrayList<String>();
        // Each ID is logged on its own line with a three-space indent and its kind as a prefix;
        // the checks look for one switch, one button and one picker.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(cAutomation.TAG))
            logged.add(item.msg);
        assertTrue(logged.contains("   automation-SwitchID: Configs/System/SystemInfo"));
        assertTrue(logged.contains("   automation-ButtonID: Settings/Actions/ProcessList"));
        assertTrue(logged.contains("   automation-PickerID: Settings/Log size"));
    }

    // J11: boot starts the service while bStartOnBoot is set and the service opens the screen;
    // RefreshConfigs raises UpdatedConfig whose OK reloads the config (one that fails to parse
    // keeps the config in use); controlled mode disables the screen's controls; TIME_SET stores
    // the boot time and the system PID
    @Test
    public void SystemBroadcasts() throws Exception
    {
        // Sent before any service exists; with the app not yet started, the boot broadcast must
        // start no service.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Idle();
        assertNull(shadowOf(mApp).getNextStartedService());
        StartApp();
        // Clears the start that StartApp recorded, so the next started service is the one the boot
        // broadcast asked for.
        shadowOf(mApp).clearStartedServices();
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Idle();
        Intent boot = shadowOf(mApp).getNextStartedService();
        assertEquals("BOOT_COMPLETED", boot.getAction());
        shadowOf(mApp).clearNextStartedActivities();
        // Robolectric records started services without running them, so each recorded intent is
        // handed to onStartCommand by hand, with a new start ID for every delivery.
        mService.onStartCommand(boot, 0, 2);
        assertEquals(cActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // The CPULoad option's Enable attribute is flipped in the shared config, so a successful
        // reload shows its box checked on screen.
        cScreenTest.EditConfig("Name=\"CPULoad\" CommandName=\"CPULoad\" Visible=\"true\" Enable=\"false\"",
                "Name=\"CPULoad\" CommandName=\"CPULoad\" Visible=\"true\" Enable=\"true\"");
        mApp.sendBroadcast(new Intent(CONTROLLER).putExtra("Action", "RefreshConfigs"));
        Idle();
        Intent refresh = shadowOf(mApp).getNextStartedService();
        assertEquals("RefreshConfigs", refresh.getAction());
        mService.onStartCommand(refresh, 0, 3);
        Idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Configuration updated", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle();
        assertTrue(((CompoundButton) Find(mActivity.mLogOptions, "CPULoad")).isChecked());
        // an update that fails to parse keeps the config in use
        cScreenTest.EditConfig("Version=\"0.8\"", "Version=\"0.9\"");
        mService.onStartCommand(refresh, 0, 4);
        Idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle();
        assertTrue(((CompoundButton) Find(mActivity.mLogOptions, "CPULoad")).isChecked());

        mApp.sendBroadcast(new Intent(CONTROLLER).putExtra("Action", "SetControlledMode").putExtra("Controlled", true));
        // The clock is moved a second instead of only idling, so work the app delays by up to that
        // long also runs before the controls are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(mActivity.mStartStop.isEnabled() || Find(mActivity.mLogOptions, "SystemInfo").isEnabled());
        mApp.sendBroadcast(new Intent(CONTROLLER).putExtra("Action", "SetControlledMode").putExtra("Controlled", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(mActivity.mStartStop.isEnabled() && Find(mActivity.mLogOptions, "SystemInfo").isEnabled());

        ActivityManager.RunningServiceInfo system = new ActivityManager.RunningServiceInfo();
        system.process = "system";
        system.pid = 1000;
        // The activity manager reports only this one service in process system with PID 1000, so
        // that PID is the one expected in the preferences.
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(system));
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Boot time is expected as wall-clock now minus time elapsed since boot; the 2000 ms
        // tolerance covers the gap between the app's computation and this one.
        assertEquals(System.currentTimeMillis() - SystemClock.elapsedRealtime(), prefs.getLong("FWRBootTime", 0), 2000);
        assertEquals(1000, prefs.getLong("FWRSystemPID", 0));
    }

    // harmless mistakes: a Picker without a hyphen and an unknown SwitchID change nothing (every
    // choice the app makes is stored in the preferences), nor does another app's broadcast
    @Test
    public void MistakesChangeNothing() throws Exception
    {
        StartApp();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Copied so the snapshot stays fixed while the app runs; equality afterwards shows no
        // preference was added, removed or changed.
        Map<String, ?> before = new HashMap<String, Object>(prefs.getAll());
        Automation("Picker", "Settings/Log size50");
        Automation("SwitchOn", "Configs/System/Nothing");
        assertEquals(before, prefs.getAll());

        // another app, not holding the automation permission, reaches nothing
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        shadowOf(mApp.getPackageManager()).installPackage(info);
        // A context for the installed package sends as that package, so these broadcasts come from
        // outside the app.
        Context other = mApp.createPackageContext(info.packageName, 0);
        other.sendBroadcast(new Intent(AUTOMATION).putExtra("SwitchOff", "Configs/Modem/Diag"));
        other.sendBroadcast(new Intent(AUTOMATION).putExtra("Logging", "Start"));
        Idle();
        // Drains the service so that any work these broadcasts could have queued has run before
        // the checks.
        WaitForService(30);
        assertEquals(before, prefs.getAll());
        assertFalse(mService.IsSessionRunning());
    }

    void Automation(String key, String value)
    {
        mApp.sendBroadcast(new Intent(AUTOMATION).putExtra(key, value));
        // Idle delivers the broadcast to the app's receiver on the main looper; WaitForService
        // then lets the service finish what the receiver handed to it.
        Idle();
        WaitForService(30);
    }

    // GetState, answered through the ordered broadcast's result extras
    String State()
    {
        // A one-element array, because the anonymous receiver can only write through an
        // effectively final reference.
        String[] state = new String[1];
        mApp.sendOrderedBroadcast(new Intent(AUTOMATION).putExtra("GetState", ""), null, new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // getResultExtras(true) returns an empty bundle when no result extras were set, so
                // the result is null rather than a failure if the app did not answer.
                state[0] = getResultExtras(true).getString("State");
            }
        }, null, 0, null, null);
        // The ordered broadcast, including this final receiver, is delivered on the main looper,
        // so the value is set only after Idle.
        Idle();
        return state[0];
    }
}
