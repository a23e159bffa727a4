/*
 * Dispatches the app's broadcasts by their action string. Boot completion starts cService when the
 * bStartOnBoot preference is set. An outgoing call to the trigger number opens cActivity and
 * cancels the call. A START_SERVICE action is handed to cSocketThread, and Controller actions
 * refresh configs, toggle controlled mode or open the UI. A clock change records a boot timestamp
 * and the system process PID in the default shared preferences. Every branch returns once its
 * action is handled, so any other action does nothing.
 */
package com.qualcomm.qti.logkit;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

/*
 * This is the main receiver for the LogKit application
 *
 * This one handles:
 * - Phone dialer to trigger startup of the UI
 * - Startup on boot
 * - Triggering the core service if it needs to
 * - Reading commands from the controller
 */

public class cBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = new String("qti-logkit."+cBroadcastReceiver.class.getSimpleName());

    // dialed number that triggers the UI, can be overridden by the dial file
    protected final String DEF_DIAL_SEQ = "1*553";
    /**
     * Only the first line of this file is used as the trigger number; when the file is absent the
     * default sequence applies.
     */
    protected final File DIAL_FILE = new File("/system/vendor/etc/qti-logkit/startup.txt");
    /**
     * Cached override read from DIAL_FILE; it stays null while the file is missing or unreadable,
     * so the file is checked again on the next outgoing call.
     */
    protected String mDialSeq = null;
    /**
     * Static so a value set by a SetControlledMode command is seen by other code in the process;
     * false until such a command arrives.
     */
    public static boolean mbControlled = false;

    // this is called for any of the broadcasts we receive
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG,"onReceive() intent "+intent.getAction());

        String action = intent.getAction();

        if (action == null) return;

        // For the ordered outgoing-call broadcast, the result data holds the number as left by
        // earlier receivers; the extra is the fallback when no result data is set.
        String phone = getResultData();
        if (phone == null) phone = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        // start on boot
        if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                // Defaults to false, so the service starts on boot only after the option has been
                // saved as true.
                boolean bStartOnBoot = preferences.getBoolean("bStartOnBoot", false);
                if (bStartOnBoot) {
                    // start if that option set
                    Intent i = new Intent(context, cService.class);
                    // The BOOT_COMPLETED action lets cService tell a boot start apart from its
                    // other start requests.
                    i.setAction("BOOT_COMPLETED");
                    context.startService(i);
                }
            } catch (Exception e) {
                Log.i(TAG,"exception "+e);
            }

            return;
        }

        // dialer to trigger the UI
        if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            if (phone == null) return;
            String dialSeq = DEF_DIAL_SEQ;
            if (mDialSeq == null) {
                try {
                    // read this once to allow overriding the trigger number
                    if (DIAL_FILE.exists()) {
                        FileInputStream is = new FileInputStream(DIAL_FILE);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        mDialSeq = reader.readLine();
                        Log.i(TAG, "Read dial file, value " + mDialSeq);
                        reader.close();
                        is.close();
                    }
                } catch (Exception e) {
                    Log.i(TAG, "Could not read dial file exception " + e);
                }
            }
            if (mDialSeq != null) dialSeq = mDialSeq;
            // Exact string match, e.g. dialing 1*553 with no override file launches the UI, while
            // 1*5530 goes through as a normal call.
            if (phone.equals(dialSeq)) {
                Log.i(TAG, "Launch LogKit dialed");
                // this will launch the UI
                Intent i = new Intent(context, cActivity.class);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK is needed because the activity is started from a receiver context,
                // which has no task of its own.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                // swallow the dial sequence
                setResultData(null);
            }
            return;
        }

        // this will start the core service
        if (action.equals("com.qualcomm.qti.logkit.START_SERVICE")) {
            Log.i(TAG, "starting LKCore");
            cSocketThread.StartService(context);
            return;
        }

        // controller command
        if (action.equals("com.qualcomm.qti.logkit.intent.action.Controller")) {
            String cmd = intent.getStringExtra("Action");
            if (cmd == null) return;
            if (cmd.equals("RefreshConfigs")) {
                // will have it refresh the configs
                Intent i = new Intent(context, cService.class);
                i.setAction(cmd);
                context.startService(i);
            } else if (cmd.equals("SetControlledMode")) {
                // A missing extra reads as false, so a command without Controlled turns controlled
                // mode off.
                mbControlled = intent.getBooleanExtra("Controlled", false);
                Log.i(TAG, "controlled mode "+mbControlled);
            } else if (cmd.equals("LaunchUI")) {
                // will launch the UI
                Intent i = new Intent(context, cActivity.class);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            return;
        }

        // update the boot time since the FWR has updated the time
        if (action.equals(Intent.ACTION_TIME_CHANGED)) {
            // boot time derived from the updated wall clock
            Log.i(TAG,"FWR time updated");
            // Wall clock minus time since boot gives the boot moment on the corrected clock, e.g.
            // 1,000,000 ms now with 60,000 ms elapsed gives 940,000.
            long bootTimeFWR = System.currentTimeMillis() - SystemClock.elapsedRealtime();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // record it specifically for later
            preferences.edit().putLong("FWRBootTime", bootTimeFWR).commit();
            // The old PID is removed first, so if no system process is found below, no stale PID
            // is left paired with the new boot time.
            preferences.edit().remove("FWRSystemPID").commit();

            // remember the PID of the system process
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service, so no count limit can hide the
            // system process.
            final List<ActivityManager.RunningServiceInfo> rsi = am.getRunningServices(Integer.MAX_VALUE);

            for (int i = 0; i < rsi.size(); i++) {
                // find PID of system
                ActivityManager.RunningServiceInfo info = rsi.get(i);
                // Putting the constant first tolerates a null process name; the loop stops at the
                // first match.
                if ("system".equals(info.process)) {
                    Log.i(TAG,"system pid "+info.pid);
                    preferences.edit().putLong("FWRSystemPID", info.pid).commit();
                    break;
                }
            }

            return;
        }
    }
}
