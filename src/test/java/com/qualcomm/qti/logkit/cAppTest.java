/*
 * Builds a fresh simulated device for each test and hosts the app on it under Robolectric.
 * LayDevice wipes the tree under ROOT, recreates its directories and copies the config files in. A
 * test then calls StartApp, or CreateService alone, which creates the service, registers its
 * binder for the activity's bindService and builds the activity. WaitFor, WaitForService and
 * AdvanceUntil step the main looper, the simulated clock and real time together so the app's own
 * threads can catch up. StopApp drains the service before tearing both down, so no work spills
 * into the next test's tree.
 */
package com.qualcomm.qti.logkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Hosts the app as Android would: a clean device tree under /data/misc/qti-logkit/ with the
 * shipped configuration, cService created for startService, its binder handed to the activity's
 * bindService, and cActivity built as the launcher. The LKCore stand-in must be listening.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = cShadowFileObserver.class)
public abstract class cAppTest
{
    static final String ROOT = "/data/misc/qti-logkit/";
    static final String SHARED = ROOT + "shared-privileged/";
    static final String LOGDATA = ROOT + "logdata/";

    /**
     * Destroyed services are added here and never removed, so this static list keeps them
     * reachable and the System.gc() in LayDevice never finalizes them or their threads.
     */
    static final List<cService> sRetired = new ArrayList<>();

    protected ServiceController<cService> mServiceController;
    protected cService mService;
    protected ActivityController<cActivity> mActivityController;
    protected cActivity mActivity;

    @Before
    public void LayDevice() throws Exception
    {
        // Setting the LOGKIT_LOG environment variable, to any value, sends Robolectric's log
        // output to standard output.
        if (System.getenv("LOGKIT_LOG") != null)
            org.robolectric.shadows.ShadowLog.stream = System.out;
        // a device's process ends with its service: let the last one's threads finalize first
        // (cStreamingThread's finalizer deletes its chunk files by name)
        System.gc();
        System.runFinalization();
        Delete(new File(ROOT));
        new File(SHARED).mkdirs();
        for (String dir : new String[] { "logdata", "backup", "monitor", "ssr", "dropbox" })
            new File(ROOT + dir).mkdirs();
        // src/main/config is resolved against the working directory, so the tests must run from
        // the module root; anywhere else listFiles returns null and the loop throws
        // NullPointerException.
        for (File f : new File("src/main/config").listFiles())
            Files.copy(f.toPath(), new File(SHARED, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // This static controlled-mode flag outlives a test, since SetControlledMode sets it, so it
        // is reset before each one.
        cBroadcastReceiver.mbControlled = false;
    }

    @After
    public void StopApp()
    {
        // let the service finish what it is doing, so that nothing reaches the next test's tree
        if (mServiceController != null)
            WaitForService(120);
        // The activity goes through pause, stop and destroy before the service it is bound to is
        // destroyed.
        if (mActivityController != null)
            mActivityController.pause().stop().destroy();
        if (mServiceController != null)
        {
            mServiceController.destroy();
            // as the process dies with it on a device, nothing of this service is finalized later
            sRetired.add(mService);
        }
        mActivityController = null;
        mServiceController = null;
    }

    /** Creates the service and the screen, and runs until Initialize() has filled the screen. */
    protected void StartApp()
    {
        // The service must exist first, because its binder is registered here and the activity's
        // bindService during setup() receives that binder.
        CreateService();
        mActivityController = Robolectric.buildActivity(cActivity.class).setup();
        mActivity = mActivityController.get();
        // Both flags are set on other threads, so this polls for up to 20 s of real time; the
        // final Idle runs whatever those threads posted to the main looper meanwhile.
        WaitFor(() -> mActivity.mbInitialized && mService.mPkgMonitor != null, 20000);
        Idle();
    }

    protected void CreateService()
    {
        // Robolectric's StatFs knows no file system: give it this machine's free space
        for (String path : new String[] { LOGDATA, ROOT + "backup/" })
        {
            // Usable bytes divided by the block size gives a block count, registered as total,
            // free and available alike, so the app sees the host disk's real free space for both
            // LOGDATA and backup.
            int blocks = (int) (new File(path).getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
            ShadowStatFs.registerStats(path, blocks, blocks, blocks);
        }
        Application app = RuntimeEnvironment.getApplication();
        mServiceController = Robolectric.buildService(cService.class).create();
        mService = mServiceController.get();
        // a device's active network always has a type name; Robolectric's default has none
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ReflectionHelpers.setField(cm.getActiveNetworkInfo(), "mTypeName", "WIFI");
        Intent intent = new Intent(app, cService.class);
        // ... and a new process per service: cPackage's static handler belongs to the thread that
        // first used the class, the handler thread of a service that an earlier test ended
        mService.mHandler.post(() -> cPackage.mHandler = ReflectionHelpers.callConstructor(cPackage.mHandler.getClass()));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cService.class),
                mService.onBind(intent));
    }

    /** Runs the main looper and waits for the app's threads until cond holds. */
    protected static void WaitFor(BooleanSupplier cond, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            Idle();
            // The condition is tested before the deadline, so a condition that becomes true right
            // at the end still passes; each 50 ms pause gives the real threads time to run.
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Sleep(50);
        }
    }

    /** Waits, letting the clock run, until the service's handler thread has done all that is queued. */
    protected void WaitForService(int maxSeconds)
    {
        AtomicBoolean done = new AtomicBoolean();
        // The marker runs only after the messages queued ahead of it, so done turning true means
        // the handler thread has worked through everything queued when this was called.
        mService.mHandler.post(() -> done.set(true));
        AdvanceUntil(done::get, maxSeconds);
    }

    /** Lets the device clock run a second at a time (the diag extractor's timeouts) until cond holds. */
    protected static void AdvanceUntil(BooleanSupplier cond, int maxSeconds)
    {
        // Each step moves the shared simulated clock by one second, so delayed work falls due, and
        // then sleeps 20 ms of real time; WaitForService(120) therefore advances the clock by at
        // most 120 s.
        for (int i = 0; i < maxSeconds && !cond.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Sleep(20);
        }
        // the app's own threads may need more real time on a loaded machine
        WaitFor(cond, 60000);
    }

    protected static void Sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // An interrupt becomes a test failure instead of ending the wait early unnoticed.
            throw new AssertionError(e);
        }
    }

    protected static String Text(View view)
    {
        // Throws ClassCastException for a view that is not a TextView; Find calls it only after
        // its instanceof check.
        return ((TextView) view).getText().toString();
    }

    /** The first text view under root whose text starts with prefix, or null. */
    protected static View Find(View root, String prefix)
    {
        // The search is depth-first: root is tested before its children, and children in index
        // order, so the first match in layout order wins.
        if (root instanceof TextView && Text(root).startsWith(prefix))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                View found = Find(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null)
                    return found;
            }
        return null;
    }

    protected static void Click(View root, String prefix)
    {
        // Find returns null when no text view matches, so the prefix must be on screen or this
        // throws NullPointerException; Idle then runs what the click posted.
        Find(root, prefix).performClick();
        Idle();
    }

    protected static void Idle()
    {
        // Runs only tasks that are already due; unlike idleFor in AdvanceUntil, it never moves the
        // simulated clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void Delete(File f)
    {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children go first because a directory is deleted only once empty. delete's result is
        // ignored, so a missing tree is not an error.
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                Delete(child);
        f.delete();
    }
}
