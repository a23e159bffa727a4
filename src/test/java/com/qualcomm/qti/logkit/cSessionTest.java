/*
 * Robolectric tests of a logging session's life: starting and stopping through the Start/Stop
 * control, packaging or discarding what a stop leaves pending, resuming after the service
 * restarts, and exiting. Other tests use cStreamingThread's chunking and cPackage's Package.xml
 * reading and deletion directly against the service that StartApp creates. Each action goes
 * through ClickStartStop or a dialog button, then waits on the service and the main looper. The
 * checks then read files under SHARED and LOGDATA, history.csv records, recorded broadcasts and
 * the screen's texts. Helpers fill the package dialog's fields, find controls by their text and
 * flatten view trees into text for regex matching.
 */
package com.qualcomm.qti.logkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

public class cSessionTest extends cAppTest
{
    // J2: the Start control starts the enabled OnStart logs; the screen and the status notification say running
    @Test
    public void StartControlStartsSession()
    {
        StartApp();
        ClickStartStop();
        assertEquals("Stop", Text(R.id.StartStop));
        assertTrue(Text(R.id.Status).startsWith(mActivity.getString(R.string.RunningTitle)));
        // Diag and SystemInfo are the enabled OnStart logs, so their first chunks must hold data.
        assertTrue(new File(SHARED, "Diag0.isf").length() > 0);
        assertTrue(new File(SHARED, "SystemInfo0.txt").length() > 0);
        String logs = Texts(mActivity.findViewById(R.id.ActiveLogs));
        assertTrue(logs, logs.contains("Diag ") && logs.contains("SystemInfo "));
        // The notification's title matches the screen's running title, not just any text.
        assertEquals(mActivity.getString(R.string.RunningTitle), StatusTitle());
    }

    // J3: the Stop control runs the OnStop commands (Mounts, DiagSend 1d), leaves a pending session and shows the dialog
    @Test
    public void StopControlStopsSession() throws Exception
    {
        StartApp();
        ClickStartStop();
        ClickStartStop();
        assertEquals("Start", Text(R.id.StartStop));
        assertEquals(mActivity.getString(R.string.StoppedTitle), StatusTitle());
        // The Mounts output lists /proc, showing the OnStop command ran and left its out- file.
        assertTrue(Read(new File(SHARED, "out-Mounts0.txt")).contains("/proc"));
        // the session start asks 1d once, the DiagTimestamp stop command once more
        assertEquals(2, CountDiagEchoes(new File(SHARED, "out-Diag0.isf"), new byte[] { 0x1d }));
        // The stop leaves a pending session listing the files it produced.
        cService.cSessionInfo info = mService.GetPrePackageDetails();
        assertNotNull(info);
        assertTrue(info.mSessionFiles.contains(new File(SHARED, "out-Mounts0.txt")));
        assertTrue(info.mSessionFiles.contains(new File(SHARED, "out-Diag0.isf")));
        assertTrue(PackageDialog().isShowing());
    }

    // J4: Package in the dialog makes <storage>logdata/<name>-<id>/ with Package.xml, the files zipped (AutoZip)
    @Test
    public void PackageDialogPackagesSession() throws Exception
    {
        StartApp();
        ClickStartStop();
        ClickStartStop();
        // The event ID names the folder and keys the broadcasts, history records and Package.xml.
        long id = mService.GetPrePackageDetails().mEventID;
        AlertDialog dialog = PackageDialog();
        // A name with a space; the folder and the row show it as Field_test.
        PackageAs("Field test", "walk to the lab");
        // The wait is for the last state; the earlier Packaged broadcast is checked afterwards.
        WaitFor(() -> Broadcast("PackageState", id + "-Zipped"), 60000);
        assertTrue(Broadcast("PackageState", id + "-Packaged"));
        assertFalse(dialog.isShowing());

        File dir = new File(LOGDATA, "Field_test-" + id);
        String xml = Read(new File(dir, "Package.xml"));
        assertTrue(xml, xml.contains("State=\"Zipped\""));
        // Each file is listed zipped with the MD5 of its zip, and no original is left in SHARED.
        for (String name : new String[] { "out-Diag0.isf", "out-Mounts0.txt", "out-SystemInfo0.txt", "Description.xml" })
        {
            File zip = new File(dir, name + ".zip");
            assertTrue(xml, xml.contains("Name=\"" + zip.getName() + "\"") && xml.contains("MD5=\"" + Md5(zip) + "\""));
            assertFalse(new File(SHARED, name).exists());
        }
        // The typed description is kept as a Description.xml entry in its own zip, read back as
        // UTF-8.
        ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(dir, "Description.xml.zip")));
        assertEquals("Description.xml", zis.getNextEntry().getName());
        assertEquals("walk to the lab", new String(zis.readAllBytes(), StandardCharsets.UTF_8));
        zis.close();
        String history = Read(new File(SHARED, "history.csv"));
        assertTrue(history, history.contains(",PackageCompleted," + id) && history.contains(",ZipCompleted," + id));
        String packages = Texts(mActivity.findViewById(R.id.Packages));
        // Name, state, details, then a zip count n/n; the back-reference \1 requires both numbers
        // equal, so every file is zipped.
        assertTrue(packages, packages.matches("Field_test  Zipped  [^\n]*  zip (\\d+)/\\1 Zip Delete \n"));
    }

    // J5: Discard in the dialog deletes the session's files and leaves no pending session
    @Test
    public void PackageDialogDiscardsSession() throws Exception
    {
        StartApp();
        ClickStartStop();
        ClickStartStop();
        cService.cSessionInfo info = mService.GetPrePackageDetails();
        AlertDialog dialog = PackageDialog();
        // The negative button is Discard.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click posts work to the service and its result comes back to the screen, hence idle,
        // wait, idle.
        Idle();
        WaitForService(10);
        Idle();
        assertFalse(dialog.isShowing());
        assertEquals(null, mService.GetPrePackageDetails());
        // Guards the loop below: the list is not empty and holds the Diag cut.
        assertTrue(info.mSessionFiles.contains(new File(SHARED, "out-Diag0.isf")));
        for (File f : info.mSessionFiles)
            assertFalse(f.getPath(), f.exists());
        assertTrue(Read(new File(SHARED, "history.csv")).contains(",SessionDiscarded," + info.mEventID));
        // Discarding made no package folder.
        assertEquals(0, new File(LOGDATA).list().length);
    }

    // J13: a service started on the history of one that ran a session restarts that session
    @Test
    public void RestartResumesRunningSession() throws Exception
    {
        StartApp();
        ClickStartStop();
        // Kept to prove the resumed session keeps its start time rather than starting anew.
        long start = mService.mSessionStartTime;
        // state records of running threads that lack a field: an analytics log's frequency, a command's
        // interval (its command holds a comma)
        Files.write(new File(SHARED, "history.csv").toPath(), ("1,StreamingThreadState,CPULoad,Running,.csv,CPU\n"
                + "2,StreamingThreadState,Procs,Running,.txt,ps -o pid,comm,0,0\n").getBytes(), StandardOpenOption.APPEND);
        // The records appended above come after the real ones, so the restart must read them
        // without failing.
        Restart();
        assertEquals(start, mService.mSessionStartTime);
        assertEquals("Stop", Text(R.id.StartStop));
        assertTrue(Text(R.id.Status).startsWith(mActivity.getString(R.string.RunningTitle)));
        assertTrue(mActivity.mSpinners.isEmpty());
        // Only the first active log is checked, and Diag is that one.
        assertEquals(cStreamingThread.eState.Running, mService.GetActiveLogs().get(0).GetState());
        assertEquals("Diag", mService.GetActiveLogs().get(0).GetName());
        // the restored session keeps its one start record
        assertEquals(1, Read(new File(SHARED, "history.csv")).split(",SessionStarted,").length - 1);
    }

    // J13: after a restart a stopped session's package dialog returns, and a package and a zip left failed resume
    @Test
    public void RestartRestoresPendingSessionAndPackages() throws Exception
    {
        StartApp();
        // Two packages left failed before the restart: one blocked while copying its description,
        // one while zipping its Mounts output.
        long copied = PackageBlocked("Copy", "Description.xml", "notes", "PackagingFailed");
        long zipped = PackageBlocked("Zip", "out-Mounts0.txt.zip", "", "ZippingFailed");
        ClickStartStop();
        ClickStartStop();
        // A third session is left pending across the restart.
        long pending = mService.GetPrePackageDetails().mEventID;

        Restart();
        assertEquals(pending, mService.GetPrePackageDetails().mEventID);
        assertTrue(mService.GetPrePackageDetails().mSessionFiles.contains(new File(SHARED, "out-Diag0.isf")));
        assertTrue(PackageDialog().isShowing());
        // Both failed packages are retried after the restart with no click.
        WaitFor(() -> Broadcast("PackageState", copied + "-Zipped") && Broadcast("PackageState", zipped + "-Zipped"), 60000);
        assertTrue(new File(LOGDATA, "Copy-" + copied + "/Description.xml.zip").isFile());
        // The retried copy moved the description out of SHARED.
        assertFalse(new File(SHARED, "Description.xml").exists());
        assertTrue(new File(LOGDATA, "Zip-" + zipped + "/out-Mounts0.txt.zip").isFile());
        for (String dir : new String[] { "Copy-" + copied, "Zip-" + zipped })
            assertTrue(Read(new File(LOGDATA, dir + "/Package.xml")).contains("State=\"Zipped\""));
    }

    // J14: Exit discards the running session and the boot logs, clears start-on-boot and stops the service
    @Test
    public void ExitControlStopsService() throws Exception
    {
        StartApp();
        ClickStartStop();
        // The boot logs exist at this point, so their absence below is caused by Exit.
        assertTrue(new File(SHARED, "Bootup-logcat0.txt").exists());
        mActivity.findViewById(R.id.Exit).performClick();
        Idle();
        assertTrue(shadowOf(mService).isStoppedBySelf());
        assertTrue(mActivity.isFinishing());
        for (String name : new String[] { "Diag0.isf", "SystemInfo0.txt", "Bootup-logcat0.txt", "Bootup-kmsg0.txt" })
            assertFalse(name, new File(SHARED, name).exists());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mService).getBoolean("bStartOnBoot", true));
        String history = Read(new File(SHARED, "history.csv"));
        // (?s) lets .* cross lines; \1 requires the discard record to follow directly with the
        // stopped session's event ID.
        assertTrue(history, history.matches("(?s).*,SessionStopped,(\\d+),0\n\\d+,SessionDiscarded,\\1\n.*"));
    }

    // cStreamingThread: a session cuts a continuous log at its start and stop tags, and the log runs on
    @Test
    public void SessionCutsContinuousLogAtTags() throws Exception
    {
        StartApp();
        Control(R.id.Settings, "Logcat").performClick();
        // Chunk 0 is written before the session and chunk 1 during it.
        File before = new File(SHARED, "Logcat0.txt"), during = new File(SHARED, "Logcat1.txt");
        WaitFor(() -> before.length() > 0, 10000);
        ClickStartStop();
        WaitFor(() -> during.length() > 0, 10000);
        ClickStartStop();
        File cut = new File(SHARED, "out-Logcat0.txt");
        assertTrue(mService.GetPrePackageDetails().mSessionFiles.contains(cut));
        // The cut equals the in-session chunk and holds none of the earlier one.
        assertEquals(Read(during), Read(cut));
        assertTrue(before.length() > 0 && !Read(cut).contains(Read(before)));
        // After the stop the log keeps running into chunk 2.
        File after = new File(SHARED, "Logcat2.txt");
        WaitFor(() -> after.length() > 0, 10000);
        assertEquals(cStreamingThread.eState.Running, mService.GetActiveLogs().get(0).GetState());
    }

    // cStreamingThread: a continuous log rolls its chunk at the log size and, with no session, keeps the log count
    @Test
    public void ContinuousLogRollsAndRotatesChunks() throws Exception
    {
        StartApp();
        // Index 0 for both gives the 1 MB size and the five-chunk count the checks below rely on.
        mService.SetSelectedLogSizeIndex(0);
        mService.SetSelectedLogCountIndex(0);
        // 7,500,000 bytes are about 7.15 MiB: chunks 0 to 6 fill to 1 MiB and chunk 7 holds the
        // rest, about 160,000 bytes.
        cStreamingThread thread = new cStreamingThread("head -c 7500000 /dev/zero", "Zeros", ".bin", mService, true, 0L);
        thread.StartLog();
        thread.WaitUntilDone();
        // 7 whole 1 MB chunks and the open one: the 5 newest whole ones are kept
        for (int i = 0; i < 8; i++)
            assertEquals("Zeros" + i, i >= 2, new File(SHARED, "Zeros" + i + ".bin").exists());
        for (int i = 2; i < 7; i++)
        {
            long size = new File(SHARED, "Zeros" + i + ".bin").length();
            // A chunk rolls on the first write past 1 MiB, so it may exceed 1 << 20 by up to a
            // write's size, checked as under 1 KB.
            assertTrue(size + "", size >= 1 << 20 && size < (1 << 20) + 1024);
        }
        // Each deleted chunk is logged with its full path.
        assertTrue(Read(new File(SHARED, "history.csv")).contains(",LogChunkDeleted,Zeros," + SHARED + "Zeros1.bin"));
    }

    // cStreamingThread: a command that cannot start ends the wait for it
    @Test
    public void CommandThatCannotStartEndsWait() throws Exception
    {
        StartApp();
        cStreamingThread thread = new cStreamingThread("no-such-command", "None", ".txt", mService, 0L);
        thread.StartLog();
        // WaitUntilDone runs on its own thread so a hang fails the check after the 10 s join
        // instead of blocking the test.
        Thread waiter = new Thread(thread::WaitUntilDone);
        waiter.start();
        waiter.join(10000);
        assertFalse(waiter.isAlive());
    }

    // cStreamingThread: a tagged log taken whole, as a stop takes a session's own logs, drops its
    // tags, so the screen's size from the start tag reads 0
    @Test
    public void LogTakenWholeDropsItsTags() throws Exception
    {
        StartApp();
        Control(R.id.Settings, "Logcat").performClick();
        WaitFor(() -> new File(SHARED, "Logcat0.txt").length() > 0, 10000);
        ClickStartStop();
        cStreamingThread logcat = null;
        for (cStreamingThread thread : mService.GetActiveLogs())
            if (thread.GetName().equals("Logcat"))
                logcat = thread;
        // Stopping takes the log whole, so the size from the start tag below reads 0.
        logcat.StopLog();
        assertEquals(2, logcat.GetLogs(null, null, false).size());
        assertEquals(0L, logcat.GetSizes("qti-logkit.StartLog", null));
    }

    // cPackage: Package.xml reads back (a changed date passes on its MD5, a changed size does not); a deleted
    // package's folder goes and the package is kept in the deleted list
    @Test
    public void PackageReadsBackAndDeletesToList() throws Exception
    {
        StartApp();
        Control(R.id.Settings, "ProcessList").performClick();
        WaitForService(10);
        Idle();
        long id = mService.GetPrePackageDetails().mEventID;
        PackageAs("Procs", "");
        WaitFor(() -> Broadcast("PackageState", id + "-Zipped"), 60000);
        File dir = new File(LOGDATA, "Procs-" + id);
        cPackage pkg = mService.GetAllPackageInfo().get(0);

        // A cPackage read fresh from the folder must match the one the service holds.
        cPackage read = new cPackage(dir.getPath(), mService);
        assertEquals("Procs", read.GetName());
        assertEquals(id, read.GetTimestamp());
        assertEquals(cPackage.eState.Zipped, read.GetState());
        assertEquals(pkg.GetFiles(), read.GetFiles());
        File zip = new File(dir, "out-ProcessList0.txt.zip");
        assertTrue(read.GetFiles().contains(zip));
        // An older modification time alone still reads Zipped, as the MD5 still matches.
        zip.setLastModified(zip.lastModified() - 60000);
        assertEquals(cPackage.eState.Zipped, new cPackage(dir.getPath(), mService).GetState());
        // One appended byte changes the size, and the package reads as Invalid.
        Files.write(zip.toPath(), new byte[] { 0 }, StandardOpenOption.APPEND);
        assertEquals(cPackage.eState.Invalid, new cPackage(dir.getPath(), mService).GetState());
        // a moved folder still scans, and no scan leaves its Package.xml open
        File moved = new File(LOGDATA, "Moved-" + id);
        assertTrue(dir.renameTo(moved));
        // Open descriptors are counted from /proc/self/fd; 100 scans adding fewer than 50 means a
        // scan does not leave Package.xml open.
        int fds = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++)
            assertEquals(id, cPackage.ScanForPackages(LOGDATA, mService).get(0).GetTimestamp());
        assertTrue(new File("/proc/self/fd").list().length < fds + 50);
        // Moved back so the deletion below finds the folder at its recorded path.
        assertTrue(moved.renameTo(dir));

        mService.DeletePackage(pkg);
        assertFalse(dir.exists());
        List<cPackage> deleted = cDeletedPackages.GetDeletedPackages(mService);
        assertEquals(1, deleted.size());
        assertEquals(id, deleted.get(0).GetTimestamp());
        assertEquals(cPackage.eState.Deleted, deleted.get(0).GetState());
        // The deleted entry keeps the file list as well as the timestamp.
        assertEquals(pkg.GetFiles(), deleted.get(0).GetFiles());
        assertTrue(Read(new File(SHARED, "history.csv")).contains(",PackageDeleted," + id));
    }

    private void ClickStartStop()
    {
        // After the click the test waits for the service, then idles so the screen shows the
        // outcome.
        mActivity.findViewById(R.id.StartStop).performClick();
        WaitForService(120);
        Idle();
    }

    private void Restart()
    {
        // The new start reads the same SHARED files, then waits so the restored state is on
        // screen.
        StopApp();
        StartApp();
        WaitForService(120);
        Idle();
    }

    // stops a session and packages it while a leftover folder stands where one of its files goes, till it fails
    private long PackageBlocked(String name, String file, String description, String failed)
    {
        ClickStartStop();
        ClickStartStop();
        long id = mService.GetPrePackageDetails().mEventID;
        // A folder named like the file, holding a child so it is not empty, stands where packaging
        // must write that file.
        File leftover = new File(LOGDATA, name + "-" + id + "/" + file);
        new File(leftover, "leftover").mkdirs();
        PackageAs(name, description);
        WaitFor(() -> Broadcast("PackageState", id + "-" + failed), 60000);
        // Removed after the failure so the retry after a restart can succeed.
        Delete(leftover);
        return id;
    }

    private AlertDialog PackageDialog()
    {
        AlertDialog dialog = (AlertDialog) mActivity.mPackageDialog;
        // The title proves the held dialog is the package dialog and not another one.
        assertEquals(mActivity.getString(R.string.Package), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private void PackageAs(String name, String description)
    {
        AlertDialog dialog = PackageDialog();
        // Child 0 is the name field and child 1 the description field.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText(description);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private View Control(int parent, String text)
    {
        ViewGroup group = mActivity.findViewById(parent);
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof TextView && ((TextView) group.getChildAt(i)).getText().toString().equals(text))
                return group.getChildAt(i);
        throw new AssertionError("no control " + text);
    }

    private String Text(int id)
    {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    // the texts of a view's TextViews, one a line, a row's on one line
    private static String Texts(View view)
    {
        if (view instanceof TextView)
            return ((TextView) view).getText() + " ";
        StringBuilder s = new StringBuilder();
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++)
            s.append(Texts(group.getChildAt(i))).append(view.getId() == View.NO_ID ? "" : "\n");
        return s.toString();
    }

    private String StatusTitle()
    {
        NotificationManager nm = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        // The recorded notification with id -1 is read for its title.
        return shadowOf(nm).getNotification(-1).extras.getString(Notification.EXTRA_TITLE);
    }

    static boolean Broadcast(String extra, String value)
    {
        // Every broadcast sent so far is scanned, so a state once broadcast stays seen, and the
        // whole extra value must match.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (value.equals(intent.getStringExtra(extra)))
                return true;
        return false;
    }

    static String Read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static String Md5(File f) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
        // %032x pads the positive BigInteger to 32 hex digits, keeping leading zeros.
        return String.format("%032x", new java.math.BigInteger(1, digest));
    }

    // counts the stored diag echoes (04 00 00 00 + request) of a request in an ISF store
    static int CountDiagEchoes(File isf, byte[] request) throws Exception
    {
        // A record starts with its little-endian int length, which covers the whole record; the
        // payload starts 12 bytes in.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(isf.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        byte[] echo = new byte[4 + request.length];
        echo[0] = 4;
        // For request 1d the echo is the five bytes 04 00 00 00 1d, so only a record of length 17
        // can match.
        System.arraycopy(request, 0, echo, 4, request.length);
        int count = 0;
        // A record's header needs 12 bytes, so fewer left ends the scan.
        while (b.remaining() >= 12)
        {
            int start = b.position(), len = b.getInt(start);
            byte[] item = Arrays.copyOfRange(b.array(), start + 12, start + len);
            if (Arrays.equals(item, echo))
                count++;
            // Jumps by the record's length to the next header.
            b.position(start + len);
        }
        return count;
    }
}
