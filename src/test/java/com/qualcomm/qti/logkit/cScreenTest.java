/*
 * Robolectric tests of the main screen and the config behind it, driving cActivity and the
 * cService it binds through helpers inherited from cAppTest. A test first shapes its world on
 * disk: it rewrites the shared config XML with EditConfig or lays out package folders. It then
 * starts the app, clicks views found by their text, and waits on the service and the main looper.
 * Results are read from the screen, from files, or from a cConfig that Reloaded parses anew, so a
 * value it returns must have been persisted. Parse feeds one XML string straight to ParseConfig so
 * each rejection rule can be tested alone.
 */
package com.qualcomm.qti.logkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class cScreenTest extends cAppTest
{
    /**
     * The editable config under SHARED; EditConfig changes it before the service or Reloaded reads
     * it.
     */
    static final String CONFIG = SHARED + "qti_logkit_config.xml";

    // J1: opening the app binds the service, which reads the command resource and the config, gets
    // both diag client IDs and fills the screen; the dial code and the controller open it too
    @Test
    public void OpenApp() throws Exception
    {
        // Turning Logcat's Enable on in the XML before start is what makes its switch checked and
        // its row appear in the active logs checked below.
        EditConfig("Name=\"Logcat\" CommandName=\"Logcat\" Visible=\"true\" Enable=\"false\"",
                "Name=\"Logcat\" CommandName=\"Logcat\" Visible=\"true\" Enable=\"true\"");
        // A finished package made before the service starts, so its row shows that the startup
        // scan read LOGDATA; Package.xml is the only file in its folder, hence the expected size.
        new File(LOGDATA + "Old-1000").mkdirs();
        Write(LOGDATA + "Old-1000/Package.xml", "<Package Version=\"1.0\" Location=\"" + LOGDATA
                + "Old-1000/\" Name=\"Old\" Timestamp=\"1000\" State=\"Zipped\" UploadStatus=\"NotQueued\"><Files/></Package>");
        StartApp();
        Application app = RuntimeEnvironment.getApplication();
        // The default passed is false, so this passes only if opening the app wrote true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("bStartOnBoot", false));
        assertEquals(cService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(mService.mSocketClass.IsConnected() && mService.mSecondSocketClass.IsConnected());
        assertTrue(((CompoundButton) Find(mActivity.mLogOptions, "SystemInfo")).isChecked());
        assertTrue(((CompoundButton) Find(mActivity.mSettings, "Logcat")).isChecked());
        // Path, two spaces, a free-space figure and a unit; the leading [1-9] rejects a figure of
        // zero.
        assertTrue(Text(mActivity.mStorage).matches(LOGDATA + "  [1-9][0-9.]* [KMGT]B free"));
        assertEquals("Old  Zipped  " + new File(LOGDATA + "Old-1000/Package.xml").length() + " B",
                Text(Find(mActivity.mPackages, "Old")));
        assertTrue(Text(mActivity.mActiveLogs.getChildAt(0)).startsWith("Logcat  "));

        // Drops earlier recorded activity starts so each check below sees only the start its own
        // broadcast caused.
        shadowOf(app).clearNextStartedActivities();
        // Sent ordered, as outgoing-call intents are, carrying the dial code as the number.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "1*553"), null);
        Idle();
        assertEquals(cActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        app.sendBroadcast(new Intent("com.qualcomm.qti.logkit.intent.action.Controller").putExtra("Action", "LaunchUI"));
        Idle();
        assertEquals(cActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // J6: a package made by the app is listed with name, state and size, zipped on demand, deleted
    // into the deleted list (shown only while Show deleted packages is on); a package appearing in a
    // storage is listed and rescanned when it changes
    @Test
    public void ManagePackages() throws Exception
    {
        // With AutoZip off the new package stays Packaged, so that state can be checked before the
        // Zip button has work to do.
        EditConfig("<AutoZip bEnable=\"true\"/>", "<AutoZip bEnable=\"false\"/>");
        StartApp();
        // ProcessList is a one-shot command, so the click leaves a pending session and raises the
        // package dialog.
        Find(mActivity.mSettings, "ProcessList").performClick();
        WaitForService(30);
        Idle();
        ((AlertDialog) mActivity.mPackageDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row is found by the ProcessList_ prefix that the dialog's default name starts with.
        WaitFor(() -> Row("ProcessList_").contains("  Packaged  "), 20000);
        // The only package, so index 0 is the one just made; its folder is kept for the file
        // checks below.
        cPackage pkg = mService.GetAllPackageInfo().get(0);
        File dir = new File(pkg.GetLocation());
        assertTrue(Row("ProcessList_").matches(pkg.GetName() + "  Packaged  [0-9.]+ [KMG]?B"));

        Click(mActivity.mPackages, "Zip");
        WaitFor(() -> Row("ProcessList_").contains("  Zipped  "), 20000);
        assertTrue(Read(new File(dir, "Package.xml")).contains("State=\"Zipped\""));
        assertTrue(new File(dir, "out-ProcessList0.txt.zip").exists());

        // Show deleted packages starts on (one click in Settings leaves it off), so this click
        // hides deleted rows and the click after the delete brings them back as Deleted.
        Click(mActivity.mSettings, "Show deleted packages");
        Click(mActivity.mPackages, "Delete");
        assertFalse(dir.exists());
        assertNull(Find(mActivity.mPackages, "ProcessList_"));
        // The deleted list keeps the package's timestamp after its folder is gone.
        assertEquals(pkg.GetTimestamp(), cDeletedPackages.GetDeletedPackages(mService).get(0).GetTimestamp());
        Click(mActivity.mSettings, "Show deleted packages");
        assertTrue(Row("ProcessList_").contains("  Deleted  "));

        // The monitor at index 1 is called directly with this folder's path instead of waiting for
        // a file system event.
        String backup = ROOT + "backup/logdata/";
        new File(backup + "Laid-2000").mkdirs();
        String xml = "<Package Version=\"1.0\" Location=\"" + backup + "Laid-2000/\" Name=\"Laid\" Timestamp=\"2000\""
                + " State=\"Packaged\" UploadStatus=\"NotQueued\"><Files/></Package>";
        Write(backup + "Laid-2000/Package.xml", xml);
        // CREATE of a folder holding Package.xml lists the package; the MOVED_TO below, after the
        // state is rewritten, makes it rescan.
        mService.mPkgMonitor.mMonitors.get(1).onEvent(FileObserver.CREATE, backup, "Laid-2000");
        WaitFor(() -> Row("Laid").startsWith("Laid  Packaged  "), 20000);
        Write(backup + "Laid-2000/Package.xml", xml.replace("Packaged", "Zipped"));
        mService.mPkgMonitor.mMonitors.get(1).onEvent(FileObserver.MOVED_TO, backup, "Laid-2000");
        WaitFor(() -> Row("Laid").startsWith("Laid  Zipped  "), 20000);
        // a lock folder left without its lock (its move back failed) is read again a few times, then reported
        new File(backup + "locked_Laid-2000").mkdirs();
        Write(backup + "locked_Laid-2000/Package.xml", xml);
        mService.mPkgMonitor.mMonitors.get(1).onEvent(FileObserver.MOVED_TO, backup, "locked_Laid-2000");
        // The report arrives as a PackageState broadcast of timestamp-state, here 2000-Packaged
        // taken from the lock folder's XML.
        WaitFor(() -> cSessionTest.Broadcast("PackageState", "2000-Packaged"), 20000);
    }

    // J7: the log option switches persist; the Scenario view's scenario turns its items on and the
    // others off; the custom DMC path option makes the session's Diag log use the chosen file
    @Test
    public void ChooseWhatToLog() throws Exception
    {
        StartApp();
        Click(mActivity.mLogOptions, "CPULoad");
        // Reloaded re-reads the files, so the switch's new state must have been written, not only
        // set in memory.
        assertTrue(Option(Reloaded().GetConfigLogOptions(), "CPULoad").mbEnabled);

        Click(mActivity.mConfigViews, "ScenarioView");
        // In the Scenario view this click selects the Network scenario; the loop below shows
        // TCPDump and Diag become the only enabled options.
        Click(mActivity.mLogOptions, "Network");
        assertEquals("Network", Reloaded().GetSelectedScenario());
        for (cConfig.cConfigOption option : mService.GetConfigLogOptions())
            assertEquals(option.mName, option.mName.equals("TCPDump") || option.mName.equals("Diag"), option.mbEnabled);
        Click(mActivity.mConfigViews, "LogView");
        // Leaving the Scenario view clears the selection, but the options keep the states the
        // scenario gave them.
        assertNull(mService.GetSelectedScenario());
        assertTrue(((CompoundButton) Find(mActivity.mLogOptions, "TCPDump")).isChecked());
        assertFalse(((CompoundButton) Find(mActivity.mLogOptions, "SystemInfo")).isChecked());

        Click(mActivity.mLogOptions, "TCPDump");
        Click(mActivity.mLogOptions, "Diag");
        Click(mActivity.mLogOptions, "CustomDMC");
        // The path is typed into the view that directly follows the CustomDMC switch in the
        // layout.
        String dmc = SHARED + "qti_logkit_second.dmc";
        ((TextView) mActivity.mLogOptions.getChildAt(mActivity.mLogOptions.indexOfChild(
                Find(mActivity.mLogOptions, "CustomDMC")) + 1)).setText(dmc);
        mActivity.mStartStop.performClick();
        WaitForService(120);
        // The Diag thread's Running record ends with the chosen DMC path, tying the session's Diag
        // log to that file.
        assertTrue(Read(new File(SHARED, "history.csv")).contains(",StreamingThreadState,Diag,Running,.isf," + dmc + "\n"));
        assertTrue(new File(SHARED, "Diag0.isf").length() > 0);
    }

    // J8: a continuous log setting starts its log; a Button runs its one-shot command into a
    // pending session; the pickers and checks persist; Flush shows its spinner until the service ends it
    @Test
    public void Settings() throws Exception
    {
        StartApp();
        Click(mActivity.mSettings, "Logcat");
        WaitForService(30);
        // Logcat keeps writing, so the test waits for bytes in its first chunk and for its row in
        // the active logs.
        WaitFor(() -> new File(SHARED, "Logcat0.txt").length() > 0 && Find(mActivity.mActiveLogs, "Logcat  ") != null, 20000);

        Click(mActivity.mSettings, "ProcessList");
        WaitForService(30);
        // A one-shot setting runs into a pending session whose trigger is the setting's name and
        // whose first file holds the command's output.
        assertTrue(Read(mService.GetPrePackageDetails().mSessionFiles.get(0)).contains("self\n"));
        assertEquals("ProcessList", mService.GetPrePackageDetails().mTrigger);

        // Spinners are gathered in layout order, and picks pairs with them by index; the asserts
        // at the end read them back as storage, log size, log count and modem format.
        List<Spinner> pickers = new ArrayList<Spinner>();
        for (int i = 0; i < mActivity.mSettings.getChildCount(); i++)
            if (mActivity.mSettings.getChildAt(i) instanceof Spinner)
                pickers.add((Spinner) mActivity.mSettings.getChildAt(i));
        int[] picks = { 1, 2, 0, 1 };
        for (int i = 0; i < picks.length; i++)
        {
            pickers.get(i).setSelection(picks[i]);
            // Each selection's listener runs on the main looper, so it is idled before the next
            // pick.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Storage index 1 moves the storage line to the backup root.
        assertTrue(Text(mActivity.mStorage).startsWith(ROOT + "backup/  "));
        // Each click flips a check: the first two end off and the last two end on, as the final
        // asserts show.
        for (String check : new String[] { "Include QShrink DB", "Show deleted packages", "QSH circular buffer", "Show warnings" })
            Click(mActivity.mSettings, check);
        CountDownLatch busy = new CountDownLatch(1);
        // This task holds the service's handler until the latch opens, so the spinner can be seen
        // before the service gets to end it.
        mService.mHandler.post(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        Click(mActivity.mSettings, "Flush");
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        assertEquals("Flushing the QSH buffer", shadowOf(spinner).getTitle());
        // Once released the service finishes, and the spinner closes after the main looper runs.
        busy.countDown();
        WaitForService(30);
        Idle();
        assertFalse(spinner.isShowing());
        cConfig config = Reloaded();
        assertEquals("backup", config.GetSelectedStorageName());
        assertEquals(2, config.GetSelectedLogSizeIndex());
        assertEquals(0, config.GetSelectedLogCountIndex());
        assertEquals(1, config.GetSelectedModemFormatIndex());
        assertFalse(config.GetIncludeQshrinkDB() || config.GetShowDeletedPackages());
        assertTrue(config.GetQSHCircularBufferEnabled() && config.GetShowWarningsEnabled());
    }

    // a config that fails leaves the app without a config (a sticky restart too) and tells the user;
    // each parse error (bad version, missing attribute, unknown CommandName, duplicate element)
    // rejects a file; a missing shared folder falls back to the system file
    @Test
    public void ConfigThatFails() throws Exception
    {
        // Version 0.9 is rejected (the Parse check below), so the shared config fails and the
        // service falls back to the system file, absent on the host.
        EditConfig("Version=\"0.8\" Name=\"qti-logkit default\"", "Version=\"0.9\" Name=\"qti-logkit default\"");
        CreateService();
        // A failed load leaves no config at all rather than a partly filled one.
        assertNull(mService.mConfig);
        // A null intent is what a sticky restart passes; the config must still be absent
        // afterwards.
        mService.onStartCommand(null, 0, 1);
        mActivityController = Robolectric.buildActivity(cActivity.class).setup();
        mActivity = mActivityController.get();
        Idle();
        // The message names the last file tried, the system one, with its IO error.
        cNotifyTest.assertDialog("Unable to read the configuration", "Unable to read the configuration "
                + "/system/vendor/etc/qti-logkit/qti_logkit_config.xml (No such file or directory). Logging is not available.");

        // A minimal config with one valid SystemInfo element; %s marks where each bad element is
        // added.
        String config = "<LogKitConfiguration Version=\"0.8\" Name=\"t\"><ConfigureLogs><Submenu Name=\"S\" Enable=\"true\">"
                + "<UIElementCmd Name=\"A\" CommandName=\"SystemInfo\" Enable=\"true\"/>%s</Submenu></ConfigureLogs></LogKitConfiguration>";
        // The base must parse, so each failure below comes only from what is added.
        Parse(String.format(config, ""));
        // Only the version differs from the base here.
        assertThrows(Exception.class, () -> Parse(String.format(config, "").replace("0.8", "0.9")));
        // In order: no Enable attribute, an unknown CommandName, and a second element also named
        // A.
        for (String bad : new String[] { "<UIElementCmd Name=\"B\" CommandName=\"Mounts\"/>",
                "<UIElementCmd Name=\"B\" CommandName=\"Nothing\" Enable=\"true\"/>",
                "<UIElementCmd Name=\"A\" CommandName=\"Mounts\" Enable=\"true\"/>" })
            assertThrows(IllegalArgumentException.class, () -> Parse(String.format(config, bad)));

        // without the shared folder the system file is read
        Delete(new File(SHARED));
        // With SHARED gone the error names the system path, showing the fallback reached that
        // file.
        assertEquals("/system/vendor/etc/qti-logkit/qti_logkit_config.xml (No such file or directory)",
                assertThrows(Exception.class, () -> Reloaded()).getMessage());
    }

    // stored choices are keyed by their XML: a changed element or list starts again from the XML's
    // default; a stored scenario is applied on load over the options' own states, in the Scenario
    // view only
    @Test
    public void ConfigPersistence() throws Exception
    {
        // Changes go to the running service's config; each Reloaded reads back only what was
        // stored.
        CreateService();
        cConfig config = mService.mConfig;
        config.SetConfigLogOption(Index(config, "SystemInfo"), false);
        config.SetConfigLogOption(Index(config, "Mounts"), false);
        config.SetSelectedLogSizeIndex(2);
        // SystemInfo's element gains an attribute and the size list gains a value, so the choices
        // stored under their old XML no longer match.
        EditConfig("Name=\"SystemInfo\" CommandName=\"SystemInfo\" Visible=\"true\" Enable=\"true\"",
                "Name=\"SystemInfo\" CommandName=\"SystemInfo\" Visible=\"true\" Enable=\"true\" OnInterval=\"0\"");
        EditConfig("<Option Size=\"50\"/>", "<Option Size=\"100\"/>");
        config = Reloaded();
        // SystemInfo returns to its XML Enable of true, the unchanged Mounts keeps its stored
        // false, and the size index returns to 1.
        assertTrue(Option(config.GetConfigLogOptions(), "SystemInfo").mbEnabled);
        assertFalse(Option(config.GetConfigLogOptions(), "Mounts").mbEnabled);
        assertEquals(1, config.GetSelectedLogSizeIndex());

        config.SetSelectedConfigView(cConfig.eConfigViews.ScenarioView);
        config.SetSelectedScenario("Network");
        config.SetConfigLogOption(Index(config, "SystemInfo"), true);
        config = Reloaded();
        assertEquals("Network", config.GetSelectedScenario());
        // Network applied on load overrides the stored SystemInfo true: SystemInfo off, TCPDump
        // on.
        assertFalse(Option(config.GetConfigLogOptions(), "SystemInfo").mbEnabled);
        assertTrue(Option(config.GetConfigLogOptions(), "TCPDump").mbEnabled);
        // In the Log view the scenario is cleared, so the next load keeps SystemInfo's own state.
        config.SetSelectedConfigView(cConfig.eConfigViews.LogView);
        config.SetConfigLogOption(Index(config, "SystemInfo"), true);
        config = Reloaded();
        assertNull(config.GetSelectedScenario());
        assertTrue(Option(config.GetConfigLogOptions(), "SystemInfo").mbEnabled);

        // a scenario chosen after a load in the Log view is the one restored
        EditConfig("</ConfigureScenarios>", "<Scenario Name=\"Modem\" Icon=\"" + SHARED + "qti_logkit_network.png\">"
                + "<Item Submenu=\"Modem\" Name=\"Diag\"/></Scenario></ConfigureScenarios>");
        // Loaded in the Log view first and then switched, the new scenario must still be what is
        // stored.
        config = Reloaded();
        config.SetSelectedConfigView(cConfig.eConfigViews.ScenarioView);
        config.SetSelectedScenario("Modem");
        assertEquals("Modem", Reloaded().GetSelectedScenario());
    }

    /**
     * ParseCommands runs first, as in Reloaded, so CommandName values can be matched; any parse
     * error reaches the caller, where assertThrows catches it.
     */
    void Parse(String xml) throws Exception
    {
        cConfig config = new cConfig(mService);
        config.ParseCommands();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        config.ParseConfig(parser, "test.xml");
    }

    static int Index(cConfig config, String name)
    {
        // Option fails the test on an unknown name, so indexOf is never handed an option missing
        // from the list.
        return config.GetConfigLogOptions().indexOf(Option(config.GetConfigLogOptions(), name));
    }

    cConfig Reloaded() throws Exception
    {
        // A new cConfig over the same service sees only what was persisted; its parse errors
        // propagate, which ConfigThatFails relies on.
        cConfig config = new cConfig(mService);
        config.ParseCommands();
        config.ParseConfigs();
        return config;
    }

    static cConfig.cConfigOption Option(List<cConfig.cConfigOption> options, String name)
    {
        for (cConfig.cConfigOption option : options)
            if (option.mName.equals(name))
                return option;
        // The AssertionError carries the missing name so the failure says which option was looked
        // for.
        throw new AssertionError(name);
    }

    String Row(String prefix)
    {
        View row = Find(mActivity.mPackages, prefix);
        // Empty text when no row matches, so WaitFor predicates can call startsWith or contains
        // without a null check.
        return row == null ? "" : Text(row);
    }

    /**
     * What packaging needs of the host, which keeps one process for all tests: cPackage's static
     * handler is made again on this service's thread, as in a device's new process; no network
     * (Robolectric's has no type name for Package.xml); the package monitor's observers stop, as
     * Robolectric reports a rename as DELETE (a device: MOVED_FROM), and tests fire its events.
     */
    static void EditConfig(String from, String to) throws Exception
    {
        String text = Read(new File(CONFIG));
        // A pattern that is not present fails here rather than leaving the config silently
        // unchanged; replace changes every occurrence.
        assertTrue(text.contains(from));
        Write(CONFIG, text.replace(from, to));
    }

    static void Write(String path, String text) throws Exception
    {
        // The file is created or truncated and filled with the text's bytes in the platform
        // charset.
        Files.write(new File(path).toPath(), text.getBytes());
    }

    static String Read(File file)
    {
        try
        {
            return new String(Files.readAllBytes(file.toPath()));
        }
        catch (IOException e)
        {
            // IO errors become AssertionError, so callers inside lambdas need not handle a checked
            // exception.
            throw new AssertionError(e);
        }
    }

}
