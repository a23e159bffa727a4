/*
 * Drives the logging service from one screen: it starts and binds cService, then mirrors and
 * changes the session state, log options, settings, storage and packages only through the
 * service's calls. Binding is asynchronous, so a notification link that arrives before the
 * connection is parked and handled once the service is bound. The service calls the public
 * callbacks from its own thread, and each callback posts its view work to mUIHandler so views are
 * touched only on the UI thread. Nothing is drawn until Initialize has set mbInitialized. Every
 * rebuild removes its old views from mControls before adding new ones, so that list tracks only
 * live widgets, and all of them are disabled together while cBroadcastReceiver.mbControlled is
 * set.
 */
package com.qualcomm.qti.logkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's screen. It starts and binds cService, then shows and drives it only through the
 * service's own calls. cService calls back from its handler thread, so every callback posts its
 * view work to the UI thread.
 */
public class cActivity extends Activity
{
    /**
     * Log tag for the activity, also used by cDiskStats when free space cannot be read.
     */
    public static final String TAG = new String("qti-logkit." + cActivity.class.getSimpleName());

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; UI callbacks that touch
     * it from the connection or Refresh check it first.
     */
    protected cService mService = null;
    /**
     * True between onResume and onPause, reported to the service through IsActive.
     */
    protected boolean mbActive = false;
    /**
     * Set only on the UI thread by the runnable Initialize posts; Refresh and UpdateSessionState
     * draw nothing before it.
     */
    protected boolean mbInitialized = false;
    // set while the service runs a session's stop commands
    protected boolean mbStopping = false;
    /**
     * The latest clicknotify link received while unbound; a newer link replaces an older one, and
     * it is cleared once handled.
     */
    protected Uri mPendingData = null;
    /**
     * Bound to the main looper, so runnables posted from the service's thread run on the UI
     * thread, in the order they were posted.
     */
    protected final Handler mUIHandler = new Handler(Looper.getMainLooper());
    /**
     * The one open package dialog; SessionStopped opens a new one only while this is null.
     */
    protected Dialog mPackageDialog = null;
    /**
     * Error dialogs kept so ShowHome can dismiss them all; entries stay here until ShowHome clears
     * the list.
     */
    protected final List<Dialog> mDialogs = new ArrayList<Dialog>();
    /**
     * Progress dialogs keyed by their title, so a second GenProgressSpinner with the same title
     * updates the open dialog instead of stacking another.
     */
    protected final Map<String, ProgressDialog> mSpinners = new HashMap<String, ProgressDialog>();
    /**
     * Zip progress text keyed by package timestamp, appended to the matching package row by
     * RefreshPackages.
     */
    protected final Map<Long, String> mZipProgress = new HashMap<Long, String>();
    // the user's controls, disabled while the controller drives the app
    protected final List<View> mControls = new ArrayList<View>();

    protected Button mStartStop;
    protected TextView mStatus;
    protected TextView mStorage;
    protected LinearLayout mActiveLogs;
    protected RadioGroup mConfigViews;
    protected LinearLayout mLogOptions;
    protected LinearLayout mSettings;
    protected LinearLayout mPackages;

    protected ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            Log.i(TAG, "service connected");
            // The binder is the service's local binder, so the service object is used directly in
            // this process.
            mService = ((cService.cServiceBinder) binder).getService();
            // Registers this screen to receive the service's callbacks.
            mService.RegisterClient(cActivity.this);
            if (mPendingData != null)
            {
                // Handles a link that came in before the binding completed.
                HandleData(mPendingData);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.i(TAG, "service disconnected");
            // Later clicks and callbacks that check mService become no-ops until a new connection
            // arrives.
            mService = null;
        }
    };

    // refreshes the running state and duration every second while the screen is in front
    protected Runnable mDurationTicker = new Runnable()
    {
        @Override
        public void run()
        {
            UpdateSessionState();
            // Reposts itself; onPause removes the pending run, so only one chain runs while the
            // screen is in front.
            mUIHandler.postDelayed(mDurationTicker, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.main);
        mStartStop = (Button) findViewById(R.id.StartStop);
        mStatus = (TextView) findViewById(R.id.Status);
        mStorage = (TextView) findViewById(R.id.Storage);
        mActiveLogs = (LinearLayout) findViewById(R.id.ActiveLogs);
        mConfigViews = (RadioGroup) findViewById(R.id.ConfigViews);
        mLogOptions = (LinearLayout) findViewById(R.id.LogOptions);
        mSettings = (LinearLayout) findViewById(R.id.Settings);
        mPackages = (LinearLayout) findViewById(R.id.Packages);
        Button exit = (Button) findViewById(R.id.Exit);
        // Start/Stop and Exit are in mControls, so they are disabled while the controller drives
        // the app.
        AddControl(mStartStop);
        AddControl(exit);

        mStartStop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks before the service is bound do nothing.
                if (mService == null)
                    return;
                if (mService.IsSessionRunning())
                    mService.StopLoggingSession();
                else
                    mService.StartLoggingSession();
            }
        });
        exit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Asks the service to exit before the screen closes; without a bound service only
                // the screen closes.
                if (mService != null)
                    mService.ExitService();
                finish();
            }
        });

        // ExitService clears this, and cBroadcastReceiver starts the service at boot while it is set
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("bStartOnBoot", true).commit();

        // Started as well as bound, so the service keeps running after onDestroy unbinds it.
        Intent intent = new Intent(this, cService.class);
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // At this point mService is still null because binding completes later, so a launch link
        // is always parked in mPendingData.
        HandleData(getIntent().getData());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Makes getIntent return this newer intent from now on.
        setIntent(intent);
        HandleData(intent.getData());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mbActive = true;
        // Starts the one-second ticker at once, which also shows the current duration right away.
        mUIHandler.post(mDurationTicker);
        // Before Initialize has run, the replay is left to Initialize itself.
        if (mService != null && mbInitialized)
            mService.ReplayUINotifications();
    }

    @Override
    protected void onPause()
    {
        mbActive = false;
        // Stops the ticker so it does not run while the screen is hidden.
        mUIHandler.removeCallbacks(mDurationTicker);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy");
        // Only unbinds; the started service keeps running.
        unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * qti-logkit://clicknotify/<type>/<text>: the status notification's Stop stops the session, an
     * UpdatedConfig notice reloads the configuration, the others only bring the screen up.
     */
    protected void HandleData(Uri data)
    {
        // Links to any other host are ignored.
        if (data == null || !"clicknotify".equals(data.getHost()))
            return;
        if (mService == null)
        {
            // Parked until onServiceConnected; a second early link overwrites the first.
            mPendingData = data;
            return;
        }
        mPendingData = null;
        List<String> parts = data.getPathSegments();
        Log.i(TAG, "notification clicked " + parts);
        if (parts.size() >= 2 && parts.get(0).equals("status") && parts.get(1).equals("Stop"))
            mService.StopLoggingSession();
        else if (parts.size() >= 1 && parts.get(0).equals(cNotify.eNotificationTypes.UpdatedConfig.name()))
            mService.ReloadConfig();
    }

    /**
     * True only while the screen is in the foreground.
     */
    public boolean IsActive()
    {
        return mbActive;
    }

    public void Initialize()
    {
        Log.i(TAG, "Initialize");
        // The flag and the full refresh happen on the UI thread, because this is called from
        // outside it.
        mUIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mbInitialized = true;
                Refresh();
            }
        });
        // Runs on the caller's thread after the post above, so any callback it triggers through
        // this class is queued behind the refresh and finds mbInitialized set.
        mService.ReplayUINotifications();
    }

    public void ShowHome()
    {
        mUIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Drops every error dialog, spinner and the package dialog so the screen is back
                // to its plain state before redrawing.
                for (Dialog dialog : mDialogs)
                    dialog.dismiss();
                mDialogs.clear();
                for (ProgressDialog spinner : mSpinners.values())
                    spinner.dismiss();
                mSpinners.clear();
                if (mPackageDialog != null)
                    mPackageDialog.dismiss();
                mPackageDialog = null;
                Refresh();
            }
        });
    }

    public void PackageStatusChanged()
    {
        mUIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Storage is redrawn too, since a package change can change free space.
                RefreshPackages();
                RefreshStorage();
            }
        });
    }

    public void ZipProgress(final long timestamp, final int progress, final int total)
    {
        mUIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A progress of 0 out of 0 removes the entry; otherwise 3 out of 10 is shown as
                // "zip 3/10" beside the package.
                if (progress == 0 && total == 0)
                    mZipProgress.remove(timestamp);
                else
                    mZipProgress.put(timestamp, "zip " + progress + "/" + total);
                // Redraws the package list so the new text appears at once.
                RefreshPackages();
            }
        });
    }

    /**
     * Shows or updates a spinner titled message with append as its body; one spinner exists per
     * title.
     */
    public void GenProgressSpinner(final String message, final String append)
    {
        mUIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ProgressDialog spinner = mSpinners.get(message);
                if (spinner == null)
                {
                    // Indeterminate and not cancelable, so only ClearProgressSpinner or ShowHome
                    // closes it.
                    spinner = new ProgressDialog(cActivity.this);
                    spinner.setTitle(message);
                    spinner.setIndeterminate(true);
                    spinner.setCancelable(false);
                    mSpinners.put(message, spinner);
                }
                spinner.setMessage(append);
                // Not shown while the activity is finishing, since its window is going away.
                if (!isFinishing())
                    spinner.show();
            }
        });
    }

    /**
     * Closes the spinner with this title; an unknown title does nothing.
     */
    public void ClearProgressSpinner(final String message)
    {
        mUIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ProgressDialog spinner = mSpinners.remove(message);
                if (spinner != null)
                    spinner.dismiss();
            }
        });
    }

    public void SessionStarted()
    {
        // a restored session has started: end the spinner ReStartLogging showed
        ClearProgressSpinner(getString(R.string.Restoring));
        // Posted after the spinner clear, so both run on the UI thread in that order.
        mUIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ShowSessionState();
            }
        });
    }

    // the session has started or stopped: the control is usable again
    protected void ShowSessionState()
    {
        // Lets UpdateSessionState enable Start/Stop again after SessionStopping disabled it.
        mbStopping = false;
        UpdateSessionState();
        RefreshActiveLogs();
    }

    /**
     * Start/Stop stays disabled from here until SessionStarted or SessionStopped.
     */
    public void SessionStopping()
    {
        mUIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Keeps the ticker's UpdateSessionState from re-enabling the button while stop
                // commands run.
                mbStopping = true;
                mStartStop.setEnabled(false);
            }
        });
    }

    /**
     * After a stop the screen redraws and then offers to package the session.
     */
    public void SessionStopped()
    {
        mUIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ShowSessionState();
                // Opens the package dialog only when the service has details for the stopped
                // session and no package dialog is already set.
                if (mPackageDialog == null && mService.GetPrePackageDetails() != null)
                    ShowPackageDialog();
            }
        });
    }

    /**
     * Closes the package dialog from outside its buttons and clears the field so a later stop can
     * open a new one.
     */
    public void DismissPackageDialog()
    {
        mUIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mPackageDialog != null)
                    mPackageDialog.dismiss();
                mPackageDialog = null;
            }
        });
    }

    /**
     * Shows path with its free space, without asking the service again.
     */
    public void UpdateSelectedStorage(final String path)
    {
        mUIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ShowStorage(path);
            }
        });
    }

    public void ActiveLogsChanged()
    {
        mUIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                RefreshActiveLogs();
            }
        });
    }

    /**
     * Shows an alert for a service notice; for UpdatedConfig, OK reloads the configuration and
     * Cancel keeps the current one, and every other type gets a plain OK.
     */
    public void ShowErrorDialog(final cNotify.eNotificationTypes type, final String title, final String message)
    {
        mUIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(cActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                if (type == cNotify.eNotificationTypes.UpdatedConfig)
                {
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mService.ReloadConfig();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                }
                else
                {
                    builder.setPositiveButton(android.R.string.ok, null);
                }
                Dialog dialog = builder.create();
                // Kept so ShowHome can close it.
                mDialogs.add(dialog);
                dialog.show();
            }
        });
    }

    // fills the whole screen from the service
    protected void Refresh()
    {
        // Nothing is drawn before binding and Initialize; once both have happened every section is
        // rebuilt in turn.
        if (mService == null || !mbInitialized)
            return;
        UpdateSessionState();
        RefreshActiveLogs();
        RefreshStorage();
        RefreshLogOptions();
        RefreshSettings();
        RefreshPackages();
    }

    protected void UpdateSessionState()
    {
        if (mService == null || !mbInitialized)
            return;
        boolean bRunning = mService.IsSessionRunning();
        // The duration is in milliseconds; 3725000 ms gives 3725 s, shown as 01:02:05.
        long seconds = mService.GetSessionDuration() / 1000;
        mStartStop.setText(bRunning ? R.string.Stop : R.string.Start);
        // Locale.US keeps the digits ASCII whatever the device language.
        mStatus.setText(bRunning ? String.format(Locale.US, "%s %02d:%02d:%02d",
                getString(R.string.RunningTitle), seconds / 3600, (seconds / 60) % 60, seconds % 60)
                : getString(R.string.StoppedTitle));
        // Recomputed every second by the ticker, so a change to cBroadcastReceiver.mbControlled
        // shows within a second.
        for (View control : mControls)
            control.setEnabled(!cBroadcastReceiver.mbControlled);
        // Start/Stop is disabled either while controlled or while a stop is in progress.
        mStartStop.setEnabled(!cBroadcastReceiver.mbControlled && !mbStopping);
    }

    protected void RefreshActiveLogs()
    {
        // Cleared first, so an unbound service leaves the list empty.
        mActiveLogs.removeAllViews();
        if (mService == null)
            return;
        // The tag is passed to GetSizes only while a session runs; when stopped it is null.
        String startTag = mService.IsSessionRunning() ? "qti-logkit.StartLog" : null;
        // Iterates over a copy of the service's list taken at this point, not the live list.
        for (cStreamingThread thread : new ArrayList<cStreamingThread>(mService.GetActiveLogs()))
            AddText(mActiveLogs, thread.GetName() + "  " + BytesToString(thread.GetSizes(startTag, null)));
    }

    protected void RefreshStorage()
    {
        // With no selected storage, the previous storage text stays.
        cConfig.cPath info = mService == null ? null : mService.GetSelectedStorageInfo();
        if (info != null)
            ShowStorage(info.mPath);
    }

    protected void ShowStorage(String path)
    {
        // Reads as, for example, "/sdcard  1.5 GB free"; a path whose space cannot be read shows
        // "0 B free".
        mStorage.setText(path + "  " + BytesToString(new cDiskStats(path).mAvailableSpace) + " free");
    }

    protected void RefreshLogOptions()
    {
        // The old buttons leave mControls before their views are dropped, so the list does not
        // keep dead widgets.
        mControls.removeAll(GetChildren(mConfigViews));
        // Detached while rebuilding, because checking a button inside the group would call the
        // listener and reset the selected view.
        mConfigViews.setOnCheckedChangeListener(null);
        mConfigViews.removeAllViews();
        final cConfig.eConfigViews selected = mService.GetSelectedConfigView();
        for (cConfig.cConfigView view : mService.GetConfigViews())
        {
            if (!view.mbVisible)
                continue;
            RadioButton button = new RadioButton(this);
            button.setText(view.mViewType.name());
            button.setTag(view.mViewType);
            mConfigViews.addView(button);
            // Checked after addView so the group tracks which button is checked.
            button.setChecked(view.mViewType == selected);
            AddControl(button);
        }
        mConfigViews.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // An unchecked event or a cleared group (checkedId -1) is ignored; only the newly
                // checked button switches the view.
                View button = group.findViewById(checkedId);
                if (button == null || !((RadioButton) button).isChecked())
                    return;
                // leaving the scenario view drops the scenario's options
                if (mService.GetSelectedConfigView() == cConfig.eConfigViews.ScenarioView)
                    mService.ClearSelectedScenario();
                // The button's tag holds its view type, set when the button was built.
                mService.SetSelectedConfigView((cConfig.eConfigViews) button.getTag());
                // Rebuilds the options for the newly selected view from inside the group's own
                // callback.
                RefreshLogOptions();
            }
        });

        // GetChildren recurses, so this also removes the buttons of a nested scenario group.
        mControls.removeAll(GetChildren(mLogOptions));
        mLogOptions.removeAllViews();
        if (selected == cConfig.eConfigViews.ScenarioView)
        {
            RadioGroup scenarios = new RadioGroup(this);
            mLogOptions.addView(scenarios);
            for (final cConfig.cScenario scenario : mService.GetConfigScenarios())
            {
                RadioButton button = new RadioButton(this);
                button.setText(scenario.mName);
                if (scenario.mIcon != null)
                    button.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            new BitmapDrawable(getResources(), scenario.mIcon), null);
                scenarios.addView(button);
                // Only the scenario whose name matches the service's selection starts checked.
                button.setChecked(scenario.mName.equals(mService.GetSelectedScenario()));
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean bChecked)
                    {
                        // The unchecked event of the previous scenario is ignored; only the newly
                        // checked one is sent.
                        if (bChecked)
                            mService.SetSelectedScenario(scenario.mName);
                    }
                });
                AddControl(button);
            }
            // The scenario view shows only scenarios, not the heading-based log options.
            return;
        }

        List<cConfig.cConfigOption> options = mService.GetConfigLogOptions();
        for (cConfig.cConfigHeading heading : mService.GetConfigLogHeadings())
        {
            AddHeading(mLogOptions, heading.mName);
            // Options are grouped under their heading by name, and index is the position in the
            // full options list. With options 0 and 2 under heading A and option 1 under B, B's
            // switch sends index 1.
            for (int i = 0; i < options.size(); i++)
            {
                final cConfig.cConfigOption option = options.get(i);
                if (!option.mbVisible || !option.mHeading.equals(heading.mName))
                    continue;
                final int index = i;
                AddToggle(mLogOptions, new Switch(this), option.mName, option.mbEnabled, option.mbGrayedOut, new cPicked()
                {
                    public void Picked(int bChecked)
                    {
                        mService.SetConfigLogOption(index, bChecked != 0);
                    }
                });

                // The custom DMC option gets a text field below its switch for the name.
                if (option.mConfigType == cConfig.eConfigType.ConfigCustomDMCPath)
                {
                    EditText path = new EditText(this);
                    path.setHint(R.string.CustomDMCPath);
                    path.setSingleLine();
                    path.setText(mService.GetSelectedCustomDMCName());
                    path.addTextChangedListener(new TextWatcher()
                    {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        public void afterTextChanged(Editable s)
                        {
                            // Sent on every edit; an empty field sends null rather than an empty
                            // name.
                            mService.SetSelectedCustomDMCName(s.length() == 0 ? null : s.toString());
                        }
                    });
                    mLogOptions.addView(path);
                    AddControl(path);
                }
            }
        }
    }

    protected void RefreshSettings()
    {
        // Old settings widgets leave mControls before the views are removed, as in
        // RefreshLogOptions.
        mControls.removeAll(GetChildren(mSettings));
        mSettings.removeAllViews();
        List<cConfig.cConfigOption> settings = mService.GetConfigSettings();
        for (cConfig.cConfigHeading heading : mService.GetConfigSettingHeadings())
        {
            AddHeading(mSettings, heading.mName);
            // Index is the position in the full settings list, the same scheme as the log options.
            for (int i = 0; i < settings.size(); i++)
            {
                cConfig.cConfigOption setting = settings.get(i);
                if (!setting.mbVisible || !setting.mHeading.equals(heading.mName))
                    continue;
                final int index = i;
                // Settings of type "Button" become buttons that report the press by index; every
                // other setting becomes a switch.
                if (setting.mType.equals("Button"))
                {
                    Button button = new Button(this);
                    button.setText(setting.mName);
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            mService.HandleButtonPress(index);
                        }
                    });
                    // A grayed-out button stays disabled and stays out of mControls.
                    AddView(mSettings, button, setting.mbGrayedOut);
                    continue;
                }
                AddToggle(mSettings, new Switch(this), setting.mName, setting.mbEnabled, setting.mbGrayedOut, new cPicked()
                {
                    public void Picked(int bChecked)
                    {
                        mService.SetConfigSetting(index, bChecked != 0);
                    }
                });
            }
        }

        // A copy is kept so the picker's positions map to the same paths the names were built
        // from.
        final List<cConfig.cPath> storage = new ArrayList<cConfig.cPath>(mService.GetStorageOptions());
        List<String> names = new ArrayList<String>();
        for (cConfig.cPath path : storage)
            names.add(path.mName + "  " + path.mPath);
        AddPicker(R.string.StorageHeading, names, mService.GetSelectedStorageIndex(), new cPicked()
        {
            public void Picked(int index)
            {
                mService.SetSelectedStorage(storage.get(index));
            }
        });

        names = new ArrayList<String>();
        for (cConfig.cLogSize size : mService.GetLogSizeOptions())
            names.add(size.mSize + " MB");
        AddPicker(R.string.LogSizeHeading, names, mService.GetSelectedLogSizeIndex(), new cPicked()
        {
            public void Picked(int index)
            {
                mService.SetSelectedLogSizeIndex(index);
            }
        });

        names = new ArrayList<String>();
        for (cConfig.cLogCount count : mService.GetLogCountOptions())
            names.add(count.mCount);
        AddPicker(R.string.LogCountHeading, names, mService.GetSelectedLogCountIndex(), new cPicked()
        {
            public void Picked(int index)
            {
                mService.SetSelectedLogCountIndex(index);
            }
        });

        names = new ArrayList<String>();
        for (cConfig.cModemFormat format : mService.GetModemFormatOptions())
            names.add(format.mFormat.name());
        AddPicker(R.string.ModemFormatHeading, names, mService.GetSelectedModemFormatIndex(), new cPicked()
        {
            public void Picked(int index)
            {
                mService.SetSelectedModemFormatIndex(index);
            }
        });

        // AddCheck adds these to mSettings below the pickers.
        AddCheck(R.string.IncludeQshrinkDB, mService.GetIncludeQshrinkDB(), new cPicked()
        {
            public void Picked(int bChecked)
            {
                mService.SetIncludeQshrinkDB(bChecked != 0);
            }
        });
        AddCheck(R.string.ShowDeletedPackages, mService.GetShowDeletedPackages(), new cPicked()
        {
            public void Picked(int bChecked)
            {
                mService.SetShowDeletedPackages(bChecked != 0);
                // The package list is redrawn at once so deleted packages appear or disappear.
                RefreshPackages();
            }
        });
        // The circular buffer option and its Flush button appear only when the service says they
        // are visible.
        if (mService.GetQSHCircularBufferVisible())
        {
            AddCheck(R.string.QSHCircularBuffer, mService.GetQSHCircularBufferEnabled(), new cPicked()
            {
                public void Picked(int bChecked)
                {
                    mService.SetQSHCircularBufferEnabled(bChecked != 0);
                }
            });
            Button flush = new Button(this);
            flush.setText(R.string.Flush);
            flush.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // InternalFlushQSHBuf ends this spinner once the flush is done
                    GenProgressSpinner(getString(R.string.Flushing), getString(R.string.Flushing));
                    mService.FlushQSHBuf();
                }
            });
            // Added straight to the settings with no heading.
            mSettings.addView(flush);
            AddControl(flush);
        }
        if (mService.GetShowWarningsVisible())
        {
            AddCheck(R.string.ShowWarnings, mService.GetShowWarningsEnabled(), new cPicked()
            {
                public void Picked(int bChecked)
                {
                    mService.SetShowWarningsEnabled(bChecked != 0);
                }
            });
        }
    }

    protected void RefreshPackages()
    {
        // Old Zip and Delete buttons leave mControls before the rows are removed.
        mControls.removeAll(GetChildren(mPackages));
        mPackages.removeAllViews();
        if (mService == null)
            return;
        boolean bShowDeleted = mService.GetShowDeletedPackages();
        // Iterates over a copy of the service's package list taken at this point.
        for (final cPackage pkg : new ArrayList<cPackage>(mService.GetAllPackageInfo()))
        {
            // Deleted packages are listed only while Show deleted packages is on.
            if (pkg.GetState() == cPackage.eState.Deleted && !bShowDeleted)
                continue;
            LinearLayout row = new LinearLayout(this);
            TextView text = new TextView(this);
            // A package being zipped gets its "zip n/m" text appended.
            String progress = mZipProgress.get(pkg.GetTimestamp());
            text.setText(pkg.GetName() + "  " + cPackage.ToString(pkg.GetState()) + "  "
                    + BytesToString(pkg.GetPackageSize()) + (progress == null ? "" : "  " + progress));
            // Zero width with weight 1 lets the text take the space the buttons leave.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Deleted packages get no Zip or Delete buttons.
            if (pkg.GetState() != cPackage.eState.Deleted)
            {
                Button zip = new Button(this);
                zip.setText(R.string.Zip);
                zip.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Zipping is started on the package itself, not through the service.
                        pkg.ZipFiles();
                    }
                });
                Button delete = new Button(this);
                delete.setText(R.string.Delete);
                delete.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mService.DeletePackage(pkg);
                    }
                });
                row.addView(zip);
                row.addView(delete);
                AddControl(zip);
                AddControl(delete);
            }
            mPackages.addView(row);
        }
    }

    // name, description and storage of the stopped session; Package or Discard
    protected void ShowPackageDialog()
    {
        // The session object from the service; the edits are written into its fields before
        // packaging.
        final cService.cSessionInfo info = mService.GetPrePackageDetails();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(this);
        name.setHint(R.string.PackageName);
        name.setText(info.mName);
        final EditText description = new EditText(this);
        description.setHint(R.string.PackageDescription);
        description.setText(info.mDescription);
        final Spinner storage = new Spinner(this);
        final List<cConfig.cPath> paths = new ArrayList<cConfig.cPath>(mService.GetStorageOptions());
        List<String> names = new ArrayList<String>();
        for (cConfig.cPath path : paths)
            names.add(path.mName);
        // The spinner's positions match paths, which is used when Package is pressed.
        storage.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
        storage.setSelection(mService.GetSelectedStorageIndex());
        layout.addView(name);
        layout.addView(description);
        layout.addView(storage);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Package);
        builder.setView(layout);
        // Not cancelable, so the user must pick Package or Discard unless the service closes it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.Package, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                info.mName = name.getText().toString();
                info.mDescription = description.getText().toString();
                // Packages to the path picked in this dialog, which may differ from the selected
                // storage.
                mService.PackageSession(paths.get(storage.getSelectedItemPosition()).mPath);
            }
        });
        builder.setNegativeButton(R.string.Discard, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Discard hands the stopped session back to the service to be thrown away.
                mService.DiscardSession();
            }
        });
        mPackageDialog = builder.create();
        mPackageDialog.show();
    }

    /**
     * One callback for pickers, which get a position, and for toggles, which get 1 for on and 0
     * for off.
     */
    interface cPicked
    {
        void Picked(int index);
    }

    /**
     * Adds a heading and a spinner to mSettings and reports only real changes of position.
     */
    protected void AddPicker(int heading, List<String> names, final int selected, final cPicked picked)
    {
        AddHeading(mSettings, getString(heading));
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
        // Spinner still reports the initial position once it is laid out, and the mSelected check
        // swallows that call.
        spinner.setSelection(selected, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            int mSelected = selected;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // With selected 2, the first call for position 2 is ignored; picking 0 then calls
                // Picked(0) and makes 0 the new baseline.
                if (position == mSelected)
                    return;
                mSelected = position;
                picked.Picked(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        mSettings.addView(spinner);
        AddControl(spinner);
    }

    /**
     * Checks in the settings are never grayed out, so they always join mControls.
     */
    protected void AddCheck(int text, boolean bChecked, cPicked picked)
    {
        AddToggle(mSettings, new CheckBox(this), getString(text), bChecked, false, picked);
    }

    // a switch or check; picked gets 1 when it is turned on, 0 when off
    protected void AddToggle(LinearLayout parent, CompoundButton toggle, String text, boolean bChecked,
            boolean bGrayedOut, final cPicked picked)
    {
        toggle.setText(text);
        // Set before the listener is attached, so showing the current state does not call picked.
        toggle.setChecked(bChecked);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean bChecked)
            {
                picked.Picked(bChecked ? 1 : 0);
            }
        });
        AddView(parent, toggle, bGrayedOut);
    }

    // grayed-out options stay disabled; the others are the user's controls
    protected void AddView(LinearLayout parent, View view, boolean bGrayedOut)
    {
        parent.addView(view);
        // A grayed-out view is disabled and left out of mControls, so UpdateSessionState never
        // turns it on.
        if (bGrayedOut)
            view.setEnabled(false);
        else
            AddControl(view);
    }

    protected void AddHeading(LinearLayout parent, String text)
    {
        TextView heading = AddText(parent, text);
        // 16 pixels of space above each heading separates the groups.
        heading.setPadding(0, 16, 0, 0);
        heading.setTypeface(null, Typeface.BOLD);
    }

    protected TextView AddText(LinearLayout parent, String text)
    {
        TextView view = new TextView(this);
        view.setText(text);
        parent.addView(view);
        return view;
    }

    /**
     * New controls take the current controlled state at once instead of waiting for the next tick.
     */
    protected void AddControl(View control)
    {
        mControls.add(control);
        control.setEnabled(!cBroadcastReceiver.mbControlled);
    }

    /**
     * Depth-first list of every descendant, nested groups included along with their own children.
     */
    protected List<View> GetChildren(ViewGroup group)
    {
        List<View> children = new ArrayList<View>();
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);
            children.add(child);
            if (child instanceof ViewGroup)
                children.addAll(GetChildren((ViewGroup) child));
        }
        return children;
    }

    /**
     * Free space of the file system holding path; 0 when it cannot be read.
     */
    public static class cDiskStats
    {
        public long mAvailableSpace;

        /**
         * Any exception from StatFs, such as for a path that does not exist, gives 0 free space.
         */
        public cDiskStats(String path)
        {
            try
            {
                StatFs stat = new StatFs(path);
                mAvailableSpace = stat.getAvailableBytes();
            }
            catch (Exception e)
            {
                Log.i(TAG, "Cannot read free space of " + path + " " + e);
                mAvailableSpace = 0;
            }
        }
    }

    // e.g. 1536 gives "1.5 KB"
    public static String BytesToString(long bytes)
    {
        if (bytes < 1024)
            return bytes + " B";
        // unit is the whole number of 1024 steps: 1536 gives 1 (K), 1048576 gives 2 (M), shown as
        // "1.0 MB".
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        // The letters run from K for unit 1 to E for unit 6, which covers the largest long value.
        return String.format(Locale.US, "%.1f %cB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }
}
