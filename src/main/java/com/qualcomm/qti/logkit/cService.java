package com.qualcomm.qti.logkit;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Both bound and started: onBind hands out cServiceBinder so the activity gets this object
 * directly, and onStartCommand handles boot, restart and config-refresh intents.
 */
public class cService extends Service
{
    /**
     * Log tag used by every Log call here, including the static CopyFile helper, built from the
     * simple class name.
     */
    static public final String TAG = new String( "qti-logkit." + cService.class.getSimpleName() );

    // Data structures for handling app callbacks
    protected List<File> mSSRFiles;

    // Data structures for sockets
    public cSocketThread mSocketClass;
    /**
     * Thread that runs mSocketClass; onCreate starts it, and onDestroy asks the runnable to Exit
     * and then joins it for at most five seconds.
     */
    protected Thread mSocketThread;
    /**
     * Second socket runnable, named SecondDiag; OnSocketConnected and RegisterSocket go ahead only
     * when both this and mSocketClass report connected, and InternalStartLogging hands this socket
     * to the SecondDiag streaming thread.
     */
    public cSocketThread mSecondSocketClass;
    protected Thread mSecondSocketThread;

    // Data structures for parsing command and configs files
    public cHistory mHistory;
    /**
     * Created in onCreate before the configuration is parsed, so SendNotify can report a parse
     * failure even when mConfig stays null.
     */
    protected cNotify mNotify;
    /**
     * Identity strings below start as unknown in onCreate and are then replaced by values from
     * system properties, sysfs files, a firmware file and the package manager;
     * InternalPackageSession copies all of them into each cPackage it builds.
     */
    public String mDeviceID;
    public String mUsername;
    public String mMetabuildID;
    public String mClientName;
    public String mClientVersion;
    public String mModemVersion;
    public String mSOCID;
    public String mPlatformID;

    // Data structures for monitoring packages
    protected cAutomation mAutomation;
    protected cConfig mConfig;
    /**
     * Message of the exception that stopped config parsing; RegisterClient shows it to the user
     * when mConfig is null.
     */
    protected String mConfigErr;
    /**
     * Stays true until ParseCommands succeeds, which lets RegisterClient tell a failure in the
     * command file from a failure in the config file.
     */
    protected boolean mbCommandParseErr;

    // Data structures for handling and tracking internal messages
    enum eStorageNotifyStatus { Begin, OK, LowSpace, NoSpace, End }
    /**
     * Remembers which storage warning was last raised: InternalStartLogging sets OK, the storage
     * ticker moves OK to LowSpace, and a write error sets NoSpace, so each warning is sent once
     * per state change instead of on every tick.
     */
    protected eStorageNotifyStatus mStorageNotifyStatus;

    // Data structures for handling and tracking data logging
    protected SharedPreferences mSharedPrefs;
    /**
     * elapsedRealtime of the last duration update; zero means no session time is being counted,
     * which the duration ticker checks before adding anything.
     */
    protected long mLastTimestamp;
    protected cActivity mActivity;
    cPackageMonitor mPkgMonitor;
    /**
     * Storage options copied from the config with the sdcard placeholder prefixes replaced by the
     * real mount paths; UpdateSdcard rebuilds it under this object's lock.
     */
    protected List<cConfig.cPath> mStorageLocations;
    /**
     * Last removable sdcard path seen by UpdateSdcard; when a card appears, changes or disappears,
     * the package list is rescanned.
     */
    protected String mSdcard;
    /**
     * Directory, always ending in logdata/, under which package directories are created; the
     * default here is replaced once a storage location is selected.
     */
    protected String mStorage;
    /**
     * Working directory for boot log copies, description files, crash and SSR lists and copied
     * dumps before packaging; it falls back to the shared-privileged directory when its media is
     * ejected.
     */
    public String mTempStorage;
    /**
     * Wall-clock milliseconds when the current session began; zero means no session, and
     * IsSessionRunning, GetState, GetLogChunkCount and the notification all test it.
     */
    protected long mSessionStartTime;
    /**
     * Background looper that runs every message posted to mHandler, so process launches, file
     * copies and waits stay off the main thread.
     */
    protected HandlerThread mHandlerThread;
    protected Handler mHandler; 
    /**
     * Files captured from logcat at startup; every session copies them into its files, and a media
     * eject drops entries stored on the removed volume.
     */
    protected List<File> mBootLogs;
    /**
     * Guards the one-time setup in OnSocketConnected; ExitService clears it so a later start
     * repeats the setup.
     */
    protected boolean mbIsInitialized;

    /**
     * Returned by onBind; one binder per service instance.
     */
    private final IBinder mBinder = new cServiceBinder();
    /**
     * Session waiting to be packaged or discarded. While it is non-null, GenerateSessionInfo and
     * the button, monitor, dropbox and crash handlers return early, so only one pending session
     * exists at a time.
     */
    protected cSessionInfo mSessionInfo;

    /**
     * Streaming threads currently known to the service; UpdateActiveLogs keeps the thread named
     * Diag at index 0, and GetActiveLogs hands this same list to the UI.
     */
    public List<cStreamingThread> mStreamingThreads;


    /**
     * Created in onCreate without a looper, so it posts to the service's main thread; it only
     * schedules mStorageStatusTicker, whose work is forwarded to mHandler.
     */
    protected Handler mStorageStatusHandler;
    /**
     * Forwards to mHandler so the storage check runs on the handler thread;
     * UpdateStorageStatusTicker re-posts this runnable at its end, forming a loop that onDestroy
     * breaks with removeCallbacks.
     */
    protected Runnable mStorageStatusTicker = new Runnable()
    {
        @Override
        public void run()
        {
            Message msg = new Message();
            msg.what = eMsgType.UpdateStorageStatusTicker.ordinal();
            msg.obj = cService.this;
            mHandler.sendMessage( msg );
        }
    };


    /**
     * Main-thread handler used only to delay mSSRTicker.
     */
    protected Handler mSSRHandler;
    /**
     * Posts CheckForSSR to mHandler. It runs once during initialization, and each SSR monitor
     * event pushes it back, so several notifications arriving close together end up in one
     * session.
     */
    protected Runnable mSSRTicker = new Runnable()
    {
        @Override
        public void run()
        {
            Message msg = new Message();
            msg.what = eMsgType.CheckForSSR.ordinal();
            msg.obj = cService.this;
            mHandler.sendMessage( msg );
        }
    };


    /**
     * Main-thread handler that repeats mSessionDurationTicker once per second while a session
     * runs.
     */
    protected Handler mSessionDurationHandler;
    /**
     * Keeps the accumulated session time current; InternalStartLogging calls it directly once,
     * after which it re-posts itself until InternalStopLogging removes it.
     */
    protected Runnable mSessionDurationTicker = new Runnable()
    {
        @Override
        public void run()
        {
            // Adds time only while a session runs and mLastTimestamp is set; GenerateSessionInfo
            // zeroes mLastTimestamp, which stops accumulation even if a tick is still queued.
            if ( mSessionStartTime != 0 && mLastTimestamp != 0 )
            {
                long cur = SystemClock.elapsedRealtime();
                // The total lives in shared preferences rather than a field, so it survives a
                // process restart; each tick adds the real time since the previous tick, e.g.
                // ticks at 5000 and 6020 ms add 1020 ms.
                long duration = mSharedPrefs.getLong( "qti-logkitDuration", 0 );
                duration += ( cur - mLastTimestamp );

                mLastTimestamp = cur;

                mSharedPrefs.edit().putLong( "qti-logkitDuration", duration ).commit();
            }

            // schedule the next ticker
            long next = SystemClock.uptimeMillis() + ( 1000 - ( SystemClock.uptimeMillis() % 1000 ) );
            // Aligns the next tick to the next whole second of uptime: at uptime 12345 ms, next is
            // 12345 + (1000 - 345) = 13000.
            mSessionDurationHandler.postAtTime( mSessionDurationTicker, next );
        }
    };


    /**
     * Called when the activity binds. It stores the activity and queues OnSocketConnected, because
     * setup needs a registered activity as well as two connected sockets. If parsing failed, it
     * instead tells the user which file failed, using the saved error text.
     */
    public synchronized void RegisterClient( Activity activity )
    {
        mActivity = (cActivity) activity;
        Log.i( TAG, "cActivity registered" );

        Message msg = new Message();
        msg.what = eMsgType.OnSocketConnected.ordinal();
        msg.obj = this;
        mHandler.sendMessage( msg );

        // With a null mConfig, OnSocketConnected returns early, so this notification is the only
        // feedback the user gets about the failure.
        if ( mConfig == null )
        {
            if ( mbCommandParseErr == true )
                SendNotify( cNotify.eNotificationTypes.UnableToReadCommand, mConfigErr );
            else
                SendNotify( cNotify.eNotificationTypes.UnableToReadConfig, mConfigErr );
            return;
        }
    }


    /**
     * Called when a socket connects; it queues setup only once both sockets are connected, which
     * is the other half of the condition RegisterClient covers.
     */
    public synchronized void RegisterSocket()
    {
        if ( mSocketClass == null || mSocketClass.IsConnected() == false
        || mSecondSocketClass == null || mSecondSocketClass.IsConnected() == false )
            return;

        Log.i( TAG, "socket registered" );

        Message msg = new Message();
        msg.what = eMsgType.OnSocketConnected.ordinal();
        msg.obj = this;
        mHandler.sendMessage( msg );
    }


    /**
     * Runs a program with exactly one argument and returns only the first line of its output, with
     * stderr merged into stdout. It returns null when the process cannot be started or prints
     * nothing. The process is destroyed after that one line, without waiting for it to exit.
     */
    public String RunCommand( String commandLine, String arguments )
    {
        // Run the command and return the first line of its output
        try
        {
            // ProcessBuilder passes the two strings as separate arguments with no shell in
            // between, e.g. ("getprop", "ro.serialno") or ("cat", "/sys/devices/soc0/soc_id").
            Process p = new ProcessBuilder().command( commandLine, arguments )
                                            .redirectErrorStream( true ).start();
            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
            // readLine returns null when the process writes nothing, which every caller maps to
            // unknown.
            String data = br.readLine();
            br.close();
            p.destroy();
            return data;
        }
        catch ( Exception e )
        {
            Log.e( TAG, "Process " + commandLine + " exception " + e );
            return null;
        }
    }


    /**
     * Sets every field to its default, starts the handler thread, gathers device identity, parses
     * the configuration and starts both socket threads. Storage, history and logging setup wait
     * for OnSocketConnected, since they need a connected socket pair and a registered activity.
     */
    @Override
    public void onCreate()
    {
        // Set up local data structures
        mSSRFiles = new ArrayList<File>();
        mSocketClass = null;
        mSocketThread = null;
        mSecondSocketClass = null;
        mSecondSocketThread = null;
        mHistory = null;
        mUsername = "unknown";

        mDeviceID = "unknown";
        mMetabuildID = "unknown";
        mClientName = "unknown";
        mClientVersion = "unknown";
        mModemVersion = "unknown";
        mSOCID = "unknown";
        mPlatformID = "unknown";

        mAutomation = null;
        mConfig = null;
        mConfigErr = null;
        mbCommandParseErr = true;
        mStorageNotifyStatus = eStorageNotifyStatus.Begin;

        mLastTimestamp = 0;
        mActivity = null;
        mStorageLocations = new ArrayList<cConfig.cPath>();
        mSdcard = null;
        mStorage = "/data/misc/qti-logkit/logdata/";
        mTempStorage = "/data/misc/qti-logkit/shared-privileged/";
        // These three handlers get no looper argument, so they bind to the thread running
        // onCreate, which is the service's main thread; they only schedule tickers.
        mSessionDurationHandler = new Handler();
        mSSRHandler = new Handler();
        mStorageStatusHandler = new Handler();
        mBootLogs = new ArrayList<File>();
        mSessionStartTime = 0;

        mbIsInitialized = false;
        mStreamingThreads = new ArrayList<cStreamingThread>();
        mSessionInfo = null;

        // Log some useful information about the client
        Log.i( TAG, "onCreate service" );
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences( this );

        // Dedicated looper thread; quit in onDestroy.
        mHandlerThread = new HandlerThread( "handler" );
        mHandlerThread.start();

        // Dispatches on msg.what, which holds an eMsgType ordinal. msg.obj is either this service
        // or a small holder that carries the service plus arguments. A new message type needs a
        // branch here, and a value with no branch is silently ignored.
        mHandler = new Handler( mHandlerThread.getLooper() )
        {
            @Override
            public void handleMessage( Message msg )
            {
                if ( msg.what == eMsgType.StartLogging.ordinal() )
                {
                    cService service = (cService)msg.obj;
                    service.InternalStartLogging();
                }
                else if ( msg.what == eMsgType.StopLogging.ordinal() )
                {
                    cService service = (cService)msg.obj;
                    service.InternalStopLogging();
                }
                else if ( msg.what == eMsgType.ButtonPress.ordinal() )
                {
                    cButtonPressData data = (cButtonPressData)msg.obj;
                    data.mService.InternalHandleButtonPress( data.mIndex );
                }
                else if ( msg.what == eMsgType.MonitorEventFired.ordinal() )
                {
                    cMonitorEventData data = (cMonitorEventData)msg.obj;
                    data.mService.InternalHandleMonitorEvent( data.mEvent, data.mPath );
                }
                else if ( msg.what == eMsgType.ProcessContinuousLogs.ordinal() )
                {
                    cService service = (cService)msg.obj;
                    service.ProcessContinuousLogs();
                }
                else if ( msg.what == eMsgType.OnSocketConnected.ordinal() )
                {
                    cService service = (cService)msg.obj;
                    service.OnSocketConnected();
                }
                else if ( msg.what == eMsgType.PackageSession.ordinal() )
                {
                    cPackageSessionData data = (cPackageSessionData)msg.obj;
                    data.mService.InternalPackageSession( data.mPath );
                }
                else if ( msg.what == eMsgType.DiscardSession.ordinal() )
                {
                    cService service = (cService)msg.obj;
                    service.InternalDiscardSession();
                }
                else if ( msg.what == eMsgType.ThreadError.ordinal() )
                {
                    cThreadErrorData data = (cThreadErrorData)msg.obj;
                    data.mService.InternalThreadError( data.mType, data.mName );
                }
                else if ( msg.what == eMsgType.PackageStateChanged.ordinal() )
                {
                    cPackageStateChangedData data = (cPackageStateChangedData)msg.obj;
                    data.mService.InternalPackageStateChanged( data.mPkg, data.mState );
                }
                else if ( msg.what == eMsgType.DropboxEventFired.ordinal() )
                {
                    cDropboxEventData data = (cDropboxEventData)msg.obj;
                    data.mService.InternalHandleDropboxEvent( data.mTag );
                }
                else if ( msg.what == eMsgType.FlushQSHBuf.ordinal() )
                {
                    cService service = (cService)msg.obj;
                    service.InternalFlushQSHBuf();
                }
                else if ( msg.what == eMsgType.UpdateStorageStatusTicker.ordinal() )
                {
                    cService service = (cService)msg.obj;
                    service.UpdateStorageStatusTicker();
                }
                else if ( msg.what == eMsgType.CheckForCrashes.ordinal() )
                {
                    cService service = (cService)msg.obj;
                    service.InternalCheckForCrashes();
                }
                else if ( msg.what == eMsgType.CheckForSSR.ordinal() )
                {
                    cService service = (cService)msg.obj;
                    service.InternalCheckForSSR();
                }
            }
        };


        try
        {
            // Get the package name of the client
            mClientName = getPackageName();

            // versionName goes into every package; if the lookup throws, the client version stays
            // unknown.
            PackageInfo pInfo = getPackageManager().getPackageInfo( mClientName, 0 );
            if ( pInfo != null )
            {
                mClientVersion = pInfo.versionName;
                Log.i( TAG, "client version " + mClientName + " " + mClientVersion );
            }
        }
        catch ( Exception e )
        {
            Log.e( TAG, "Error getting client version " + e );
        }


        // get MetaBuild id
        try
        {
            // The first line becomes mMetabuildID before any JSON parsing, so if parsing or the
            // key lookup fails, that raw first line remains as the ID; if the file is absent, the
            // value stays unknown.
            File verInfoFile = new File( "/firmware/verinfo/ver_info.txt" );
            if ( verInfoFile.exists() )
            {
                FileInputStream fIn = new FileInputStream( verInfoFile );
                BufferedReader br = new BufferedReader( new InputStreamReader( fIn ) );

                mMetabuildID = br.readLine();

                // convert new style cached file to json
                String dataInput = mMetabuildID;
                String dataLine = "";
                // Concatenates all lines with no separator, so a JSON object spread over several
                // lines can be parsed as one string.
                while ( dataLine != null )
                {
                    dataLine = br.readLine();
                    if ( dataLine != null )
                        dataInput += dataLine;
                }

                fIn.close();

                JSONObject json = new JSONObject( dataInput );
                Log.i( TAG, "verinfo file:\n" + json.toString( 3 ) );
                // Only the Meta_Build_ID field inside the Metabuild_Info object is kept; a missing
                // key throws into the catch below.
                mMetabuildID = json.getJSONObject( "Metabuild_Info" ).getString( "Meta_Build_ID" );
            }
        }
        catch ( Exception e )
        {
            Log.i( TAG, "Could not read firmware file exception " + e );
        }
        Log.i( TAG, "MetabuildID " + mMetabuildID );

        // get deviceID
        mDeviceID = RunCommand( "getprop", "ro.serialno" );
        // RunCommand returns null on failure or empty output, so each identity value falls back to
        // unknown.
        if ( mDeviceID == null )
            mDeviceID = "unknown";
        Log.i( TAG, "DeviceID " + mDeviceID );

        // get SOC id and platform
        mSOCID = RunCommand( "cat", "/sys/devices/soc0/soc_id" );
        // The second sysfs location is read only when the first one yields nothing.
        if ( mSOCID == null )
            mSOCID = RunCommand( "cat", "/sys/devices/system/soc/soc0/id" );
        if ( mSOCID == null )
            mSOCID = "unknown";
        mPlatformID = RunCommand( "getprop", "ro.board.platform" );
        if ( mPlatformID == null )
            mPlatformID = "unknown";
        // trim strips surrounding whitespace from the property value; the other identity strings
        // are stored as read.
        mPlatformID = mPlatformID.trim();
        Log.i( TAG, "PlatformID " + mPlatformID );

        // Read in the diag configuration list
        mNotify = new cNotify( this );
        // mbCommandParseErr is cleared only after ParseCommands succeeds, so the flag shows which
        // file failed; any exception leaves mConfig null, which makes OnSocketConnected and
        // several handlers skip their work.
        try
        {
            mConfig = new cConfig( this );
            mConfig.ParseCommands();
            mbCommandParseErr = false;
            mConfig.ParseConfigs();
        }
        catch ( Exception e )
        {
            mConfig = null;
            mConfigErr = e.getMessage();
            Log.e( TAG, "Fatal error parsing configs " + mConfigErr, e );
        }

        // Log the version number of the configuration
        if ( mConfig != null )
        {
            String configVersion = mConfig.GetVersion();
            Log.i( TAG, "cConfig version = " + configVersion );

            String configName = mConfig.GetName();
            Log.i( TAG, "cConfig name = " + configName );
        }

        // Initialize the socket thread
        if ( mSocketClass == null )
        {
            // Each socket runnable gets its own named thread; the labels Diag and SecondDiag match
            // the names of the diag streaming threads that later use these sockets.
            mSocketClass = new cSocketThread( this, "Diag" );
            mSocketThread =  new Thread( mSocketClass, "socket" );
            mSocketThread.start();
        }

        if ( mSecondSocketClass == null )
        {
            mSecondSocketClass = new cSocketThread( this, "SecondDiag" );
            mSecondSocketThread =  new Thread( mSecondSocketClass, "SecondSocket" );
            mSecondSocketThread.start();
        }
    }


    /**
     * One-time setup, run on the handler thread once the config is parsed, an activity is
     * registered and both sockets are connected. Both RegisterClient and RegisterSocket queue it,
     * so it rechecks every condition and simply returns while one is missing; a later call
     * completes the setup.
     */
    public void OnSocketConnected()
    {
        // Returns both when setup has already run and when parsing failed; the log text covers
        // only the first case.
        if ( mbIsInitialized == true || mConfig == null )
        {
            Log.i( TAG, "Duplicate initialization attempt" );
            return;
        }

        // Without an activity, setup waits for RegisterClient to queue this again.
        if ( mActivity == null )
            return;

        if ( mSocketClass == null || mSocketClass.IsConnected() == false
        || mSecondSocketClass == null || mSecondSocketClass.IsConnected() == false )
            return;

        // Set only after every precondition holds, so an early return leaves a later attempt
        // possible.
        mbIsInitialized = true;

        // Disable the socket notification and initialize views
        mActivity.Initialize();

        // Rescan the deleted-packages directory looking for new deleted items
        cDeletedPackages.PruneDeletedPackages( this, (int) mConfig.mMaxDeletedPackages );

        // Set up local data structures
        UpdateSdcard( true );

        // Initialize the storage location
        cConfig.cPath storageInfo = GetSelectedStorageInfo();
        // Derives two directories from the selected path: '/mnt/x/' gives mStorage
        // '/mnt/x/logdata/' and mTempStorage '/mnt/x/temp/'. A path under the private data
        // directory always uses the shared-privileged temp directory instead.
        mStorage = storageInfo.mPath;
        if ( !mStorage.endsWith( "/logdata/" ) )
            mStorage += "logdata/";
        mTempStorage = storageInfo.mPath;
        if ( mTempStorage.startsWith( "/data/misc/qti-logkit/" ) )
            mTempStorage = "/data/misc/qti-logkit/shared-privileged/";
        else
            mTempStorage += "temp/";
        Log.i( TAG, "mStorage: " + mStorage );
        Log.i( TAG, "mTempStorage: " + mTempStorage );
        // mkdir creates only the last path component and its result is not checked, so the parents
        // must already exist.
        File store1 = new File( mStorage );
        store1.mkdir();
        File store2 = new File( mTempStorage );
        store2.mkdir();

        // History is created only here, after storage is set up; the Internal handlers that write
        // to mHistory assume this setup has already run.
        mHistory = new cHistory( this );
        mHistory.RestoreState();

        // Get the boot-up logs if they exist
        GenerateBootLogs();

        // Initialize continuous logs
        ProcessContinuousLogs();

        // Register the automation receiver
        mAutomation = new cAutomation( this );

        // trigger an update and let it schedule every 5sec
        mStorageStatusTicker.run();

        // check for pending SSR files
        mSSRTicker.run();

        // Sends DateTooOld when the device clock reads earlier than the fixed cutoff parsed below;
        // a parse error is only logged.
        try
        {
            Date curDate = new Date();
            Date oldDate = new SimpleDateFormat( "dd/MM/yyyy" ).parse( "01/01/2016" );
            if ( curDate.before( oldDate ) )
                SendNotify( cNotify.eNotificationTypes.DateTooOld );
        }
        catch ( Exception e )
        {
            Log.i( TAG, "Cannot get date", e );
        }

        // Listens for media eject and mount on file: URIs. Passing mHandler as the scheduler runs
        // onReceive on the handler thread, in order with the message handlers that also change
        // mStreamingThreads and mBootLogs.
        IntentFilter iF = new IntentFilter();
        iF.addAction( Intent.ACTION_MEDIA_EJECT );
        iF.addAction( Intent.ACTION_MEDIA_MOUNTED );
        iF.addDataScheme( "file" );

        registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                Log.i( TAG, "Storage filter onReceive() intent " + intent );
                // Only an eject needs cleanup; a mount event just refreshes the notification at
                // the end.
                if ( intent.getAction().equals( Intent.ACTION_MEDIA_EJECT ) )
                {
                    String eventPath = null;
                    try
                    {
                        // The intent data is a file: URI for the mount point; converting it gives
                        // the absolute path that is then matched as a substring against other
                        // paths.
                        File sdcard = new File( new URI( intent.getDataString() ) );
                        eventPath = sdcard.getAbsolutePath();
                    }
                    catch ( Exception e )
                    {
                        Log.i( TAG, "path exception", e );
                    }
                    if ( eventPath == null )
                    {
                        Log.i( TAG, "cannot get path from " + intent.getDataString() );
                        return;
                    }

                    // If temp storage was on the ejected volume, work moves to the always-present
                    // shared-privileged directory.
                    if ( mTempStorage.contains( eventPath ) == true )
                        mTempStorage = "/data/misc/qti-logkit/shared-privileged/";

                    String threadName = null;
                    // A thread whose current file is on the ejected volume is stopped, and every
                    // thread drops its logs stored there; if several threads match, only the last
                    // name is reported.
                    for ( int j = 0; j < mStreamingThreads.size(); j++ )
                    {
                        cStreamingThread thread = mStreamingThreads.get( j );

                        if ( thread.mCurFile != null &&
                             thread.mCurFile.getAbsolutePath().contains( eventPath ) == true )
                        {
                            Log.i( TAG, "Force stopping thread " + thread.GetName() );
                            threadName = thread.GetName();
                            thread.StopLog();
                        }

                        thread.DiscardLogsOn( eventPath );
                    }

                    // Removes boot logs on the ejected volume plus any null entries; the i-- after
                    // each removal keeps the element that shifted into slot i from being skipped.
                    for ( int i = 0; i < mBootLogs.size(); i++ )
                    {
                        File delme = mBootLogs.get( i );

                        if ( delme == null )
                        {
                            Log.i( TAG, "NULL boot file at index " + i );
                            mBootLogs.remove( i );
                            i--;
                        }
                        else if ( delme.getAbsolutePath().contains( eventPath ) == true )
                        {
                            Log.i( TAG, "Dropped file file " + delme.getAbsolutePath() );
                            mBootLogs.remove( i );
                            i--;
                        }
                    }

                    // Reported as a write error through the queue, so InternalThreadError either
                    // ends the running session or warns that continuous logs stopped.
                    if ( threadName != null )
                        ThreadError( eThreadError.writeError, threadName );
                }

                UpdateStatusNotification();
            }
        },
        iF, null, mHandler );

        // Both checks run last, once history, storage and the package monitor exist, because a
        // detected event may create a session right away.
        CheckForCrashes();
        CheckForFWR();
    }


    /**
     * Applies the settings list to continuous logging. Each HLOS command gets one
     * cStreamingThread, found again by name on later calls, which runs while enabled and is
     * stopped when disabled; monitor commands start or stop their observer. Called at setup, after
     * a setting or storage change, after a config reload and when space returns after a NoSpace
     * stop.
     */
    public void ProcessContinuousLogs()
    {
        // Boot logs can be missing when temp storage did not exist earlier or an eject removed
        // them; retrying here captures them once storage is available.
        if ( mBootLogs.size() == 0 )
            GenerateBootLogs();

        // Set up configuration
        List<cConfig.cConfigOption> configOptions = mConfig.GetConfigSettings();

        // Only ConfigCmd entries with HLOS or MonitorEvent commands are handled; other option
        // kinds pass through untouched.
        for ( int curEntry = 0; curEntry < configOptions.size(); curEntry ++ )
        {
            cConfig.cConfigOption config = configOptions.get( curEntry );
            Log.i( TAG, "config " + config.mName + " enabled " + config.mbEnabled + " ui type " + config.mType );

            // Handle named commands
            if ( config.mConfigType == cConfig.eConfigType.ConfigCmd )
            {
                cConfig.cConfigCmd cfg = (cConfig.cConfigCmd)config;
                cConfig.cCommand cmd = cfg.GetCommand();

                if ( cmd != null )
                {
                    Log.i( TAG, "config " + cmd.mName + " type " + cmd.mCommandType );

                    // HLOS
                    if ( cmd.mCommandType == cConfig.eCommandType.HLOS )
                    {
                        cConfig.cHLOSCommand hloscmd = (cConfig.cHLOSCommand)cmd;
                        Log.i( TAG, "HLOSCommand " + cmd.mName + " command " + hloscmd.mCommand + " type " + hloscmd.mType + " ext " + hloscmd.mExtension + " cond " + hloscmd.mCondition + " ui type " + config.mType );

                        // See if we have already created
                        cStreamingThread thread = null;
                        // Looks for an existing thread by name so repeated calls reuse it instead
                        // of starting a duplicate.
                        for ( int i = 0; i < mStreamingThreads.size(); i++ )
                        {
                            cStreamingThread curThread = mStreamingThreads.get( i );
                            if ( curThread.GetName().equals( cmd.mName ) )
                            {
                                thread = curThread;
                                break;
                            }
                        }

                        // Create any new command we want
                        if ( thread == null && config.mbEnabled == true )
                        {
                            thread = new cStreamingThread( hloscmd.mCommand,
                                                           cmd.mName,
                                                           hloscmd.mExtension,
                                                           this,
                                                           true,
                                                           config.mCustomLogSize );
                            mStreamingThreads.add( thread );
                            UpdateActiveLogs();
                        }

                        // A disabled thread is stopped but stays in mStreamingThreads, so enabling
                        // it again reuses the same object and its file set.
                        if ( thread != null )
                        {
                            if ( config.mbEnabled == true )
                                thread.StartLog();
                            else
                                thread.StopLog();
                        }
                    }

                    // Monitor event
                    else if ( cmd.mCommandType == cConfig.eCommandType.MonitorEvent )
                    {
                        cConfig.cMonitorForEvent monitor = (cConfig.cMonitorForEvent)cmd;

                        // A monitor without an observer is skipped rather than failing.
                        if ( monitor == null || monitor.mObserve == null )
                            continue;

                        Log.i( TAG, "MonitorEvent " + monitor.mName + " path " + monitor.mPath );

                        if ( config.mbEnabled == true )
                            monitor.mObserve.startWatching();
                        else
                            monitor.mObserve.stopWatching();
                    }
                }
            }

        }
    }


    /**
     * Shuts down in order: tickers, notification, both sockets with their threads joined,
     * streaming threads, the automation receiver, the handler thread, and finally the process
     * itself.
     */
    @Override
    public void onDestroy()
    {
        Log.i( TAG, "onDestroy service" );

        mStorageStatusHandler.removeCallbacks( mStorageStatusTicker );
        mSSRHandler.removeCallbacks( mSSRTicker );
        NotificationManager notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
        stopForeground( true );
        notificationManager.cancel( -1 );
        mActivity = null;

        // close socket
        mSocketClass.Exit();
        try
        {
            // The timed join waits at most 5000 ms per socket thread, so a socket that never exits
            // cannot stall shutdown indefinitely.
            mSocketThread.join( 5000 );
        }
        catch ( Exception e )
        {
            Log.i( TAG, "join exception", e );
        }

        // close second socket
        mSecondSocketClass.Exit();
        try
        {
            mSecondSocketThread.join( 5000 );
        }
        catch ( Exception e )
        {
            Log.i( TAG, "join exception", e );
        }

        // stop all streaming threads
        for ( int i = 0; i < mStreamingThreads.size(); i++ )
        {
            cStreamingThread thread = mStreamingThreads.get( i );
            thread.StopLog();
        }

        // now stop intent receiver
        if ( mAutomation != null )
            mAutomation.Unregister();

        mHandlerThread.quit();
        android.os.Process.killProcess( android.os.Process.myPid() );
        super.onDestroy();
    }


    /**
     * A null intent (the system restarting the service) or a BOOT_COMPLETED action may open the
     * activity when auto launch is configured, and returns START_REDELIVER_INTENT. RefreshConfigs
     * only raises an UpdatedConfig notice. Any other intent returns START_STICKY. onCreate has
     * already parsed mConfig by the time this runs.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startID )
    {
        Log.i( TAG, "onStartCommand service" );
        if ( intent == null || ( intent.getAction() != null && intent.getAction().equals( "BOOT_COMPLETED" ) ) )
        {
            if ( mConfig != null && mConfig.GetAutoLaunch() )
            {
                Intent i = new Intent( this, cActivity.class );
                i.setAction( Intent.ACTION_MAIN );
                i.addCategory( Intent.CATEGORY_LAUNCHER );
                i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity( i );
            }

            return START_REDELIVER_INTENT;
        }

        // The intent is known to be non-null here, because the null case returned above.
        if ( "RefreshConfigs".equals( intent.getAction() ) )
        {
            Log.i( TAG, "RefresingConfigs" );
            SendNotify( cNotify.eNotificationTypes.UpdatedConfig );

            return START_REDELIVER_INTENT;
        }

        return START_STICKY;
    }


    @Override
    public IBinder onBind( Intent intent )
    {
        return mBinder;
    }


    /**
     * Current wall-clock milliseconds since the epoch; used for session starts, event IDs and
     * package directory names, so two events in the same millisecond share an ID.
     */
    protected static long GenerateTimestamp()
    {
        long timestamp = 0;
        Date curDate = new Date();
        timestamp += curDate.getTime();

        return timestamp;
    }


    /**
     * Local binder: the activity receives this service object and calls its methods on its own
     * thread, which is why most entry points only queue a message.
     */
    public class cServiceBinder extends Binder
    {
        cService getService()
        {
            return cService.this;
        }
    }


    /**
     * Pending session built by GenerateSessionInfo: mEventID is its timestamp and becomes part of
     * the package directory name, and mSessionFiles lists every file to package or to delete on
     * discard.
     */
    public class cSessionInfo
    {
        long mEventID;
        String mName;
        long mSessionDuration;  // duration of session (timer) when session was stopped - units msec
        String mTrigger;  // The feature that forced the session to stop
        String mDescription;
        List<File> mSessionFiles;

        public cSessionInfo()
        {
            mSessionFiles = new ArrayList<File>();
        }
    }


    /**
     * Fills in a default name, 'Session: ' plus the event time as MM-dd HH:mm, when the trigger
     * supplied none, and an empty description; returns null when nothing is pending. Synchronized
     * with packaging and discard so the UI reads a consistent object.
     */
    public synchronized cSessionInfo GetPrePackageDetails()
    {
        if ( mSessionInfo != null && mSessionInfo.mName == null )
        {
            Date date = new Date( mSessionInfo.mEventID );
            DateFormat df = new SimpleDateFormat( "MM-dd HH:mm" );

            mSessionInfo.mName = "Session: " + df.format( date );
            mSessionInfo.mDescription = "";
        }

        return mSessionInfo;
    }


    /**
     * Called from the UI; it only queues the start, so InternalStartLogging runs on the handler
     * thread after any earlier queued work.
     */
    public void StartLoggingSession()
    {
        Log.i( TAG, "StartLoggingSession" );

        Message msg = new Message();
        msg.what = eMsgType.StartLogging.ordinal();
        msg.obj = this;
        mHandler.sendMessage( msg );
    }


    /**
     * Queues the stop, so stop commands and file collection run on the handler thread.
     */
    public void StopLoggingSession()
    {
        Log.i( TAG, "StopLoggingSession" );

        Message msg = new Message();
        msg.what = eMsgType.StopLogging.ordinal();
        msg.obj = this;
        mHandler.sendMessage( msg );
    }


    /**
     * Queues a flush of the circular buffer held by the Diag thread.
     */
    public void FlushQSHBuf()
    {
        Log.i( TAG, "FlushQSHBuf" );

        Message msg = new Message();
        msg.what = eMsgType.FlushQSHBuf.ordinal();
        msg.obj = this;
        mHandler.sendMessage( msg );
    }


    /**
     * index is a position in GetConfigSettings; it is checked later, in InternalHandleButtonPress.
     */
    public void HandleButtonPress( int index )
    {
        Log.i( TAG, "HandleButtonPress " + index );

        Message msg = new Message();
        msg.what = eMsgType.ButtonPress.ordinal();
        cButtonPressData data = new cButtonPressData();
        data.mService = this;
        data.mIndex = index;
        msg.obj = data;
        mHandler.sendMessage( msg );
    }


    /**
     * Message payload that carries the service and its argument so the handler calls back on the
     * right instance.
     */
    public class cButtonPressData
    {
        cService mService;
        int mIndex;
    }


    /**
     * The name decides the handling later: SSRNotification paths are batched, and any other name
     * packages the single file at path.
     */
    public void HandleMonitorEvent( String name, String path )
    {
        Log.i( TAG, "HandleMonitorEvent " + path );

        Message msg = new Message();
        msg.what = eMsgType.MonitorEventFired.ordinal();
        cMonitorEventData data = new cMonitorEventData();
        data.mService = this;
        data.mEvent = name;
        data.mPath = path;
        msg.obj = data;
        mHandler.sendMessage( msg );
    }

    /**
     * tag is looked up among the config's dropbox entries on the handler thread; an unknown tag is
     * ignored there.
     */
    public void HandleDropboxEvent( String tag )
    {
        Message msg = new Message();
        msg.what = eMsgType.DropboxEventFired.ordinal();
        cDropboxEventData data = new cDropboxEventData();
        data.mService = this;
        data.mTag = tag;
        msg.obj = data;
        mHandler.sendMessage( msg );
    }


    /**
     * Payload for MonitorEventFired messages.
     */
    public class cMonitorEventData
    {
        cService mService;
        String mEvent;
        String mPath;
    }

    /**
     * Payload for DropboxEventFired messages.
     */
    public class cDropboxEventData
    {
        cService mService;
        String mTag;
    }

    /**
     * path is a storage root; InternalPackageSession appends logdata/ and the session directory
     * name to it.
     */
    public void PackageSession( String path )
    {
        Log.i( TAG, "Package logging Session" );

        Message msg = new Message();
        msg.what = eMsgType.PackageSession.ordinal();
        cPackageSessionData data = new cPackageSessionData();
        data.mService = this;
        data.mPath = path;
        msg.obj = data;
        mHandler.sendMessage( msg );
    }


    public class cPackageSessionData
    {
        cService mService;
        String mPath;
    }


    /**
     * Turns a display name into a file-name token: spaces become underscores, then everything
     * except letters, digits, '-' and '_' is removed, e.g. 'Crash: 03-04 10:15' becomes
     * 'Crash:_03-04_10:15' and then 'Crash_03-04_1015'.
     */
    public String StripName( String name )
    {
        // replace all white space with '_'
        name = name.replace( ' ', '_' );
        // remove all non-alphanumeric characters except '-' and '_'
        name = name.replaceAll( "[^a-zA-Z0-9-_]", "" );
        return name;
    }


    /**
     * Queues deletion of the pending session's files.
     */
    public void DiscardSession()
    {
        Log.i( TAG, "DiscardSession" );

        Message msg = new Message();
        msg.what = eMsgType.DiscardSession.ordinal();
        msg.obj = this;
        mHandler.sendMessage( msg );
    }


    /**
     * Queues a crash-directory scan; packaging and discard call this again so the scan can
     * continue once the pending slot frees.
     */
    public void CheckForCrashes()
    {
        Log.i( TAG, "CheckForCrashes" );

        Message msg = new Message();
        msg.what = eMsgType.CheckForCrashes.ordinal();
        msg.obj = this;
        mHandler.sendMessage( msg );
    }


    /**
     * Called from package work on other threads; queued so the history write and UI callbacks in
     * InternalPackageStateChanged run on the handler thread.
     */
    public void PackageStateChanged( cPackage pkg, cPackage.eState state )
    {
        Log.i( TAG, "PackageStateChanged" );

        Message msg = new Message();
        msg.what = eMsgType.PackageStateChanged.ordinal();
        cPackageStateChangedData data = new cPackageStateChangedData();
        data.mService = this;
        data.mPkg = pkg;
        data.mState = state;
        msg.obj = data;
        mHandler.sendMessage( msg );
    }


    /**
     * Broadcasts each state on the automation action as '<timestamp>-<stateName>', e.g.
     * '42-Zipped', then tells the UI and writes history for the start and end of packaging and
     * zipping. A failed step clears the progress indicator, and a finished package is zipped at
     * once when auto zip is on.
     */
    protected void InternalPackageStateChanged( cPackage pkg, cPackage.eState state )
    {
        Log.i( TAG, "InternalPackageCallback " + pkg.GetName() + " " + pkg.GetTimestamp() + " " + cPackage.ToString( state ) );

        // Sent only to the current user.
        Intent intent = new Intent( "com.qualcomm.qti.logkit.intent.action.cAutomation.Automation" );
        String extra = Long.toString( pkg.GetTimestamp() ) + "-" + state.name();
        intent.putExtra( "PackageState", extra );
        sendBroadcastAsUser( intent, android.os.Process.myUserHandle() );

        // call up if possible
        if ( mActivity != null )
            mActivity.PackageStatusChanged();

        // The Packaging history entry records the timestamp, name and location in that order.
        if ( state == cPackage.eState.Packaging )
        {
            List<String> params = new ArrayList<String>();
            params.add( Long.toString( pkg.GetTimestamp() ) );
            params.add( pkg.GetName() );
            params.add( pkg.GetLocation() );
            mHistory.AddHistory( cHistory.eTag.PackageStarted, params );
        }

        if ( state == cPackage.eState.Packaged )
            mHistory.AddHistory( cHistory.eTag.PackageCompleted, Long.toString( pkg.GetTimestamp() ) );

        if ( state == cPackage.eState.Zipping )
            mHistory.AddHistory( cHistory.eTag.ZipStarted, Long.toString( pkg.GetTimestamp() ) );
        if ( state == cPackage.eState.Zipped )
            mHistory.AddHistory( cHistory.eTag.ZipCompleted, Long.toString( pkg.GetTimestamp() ) );

        // clear progress indicators
        if ( mActivity != null && ( state == cPackage.eState.PackagingFailed || state == cPackage.eState.ZippingFailed ) )
            mActivity.ZipProgress( pkg.GetTimestamp(), 0, 0 );

        // After packaging, either zipping starts, and its states come back through
        // PackageStateChanged, or the progress bar is cleared because no zip will follow.
        if ( state == cPackage.eState.Packaged )
        {
            // ask to zip
            if ( mConfig.GetAutoZip() == true )
                pkg.ZipFiles();
            else if ( mActivity != null )
                mActivity.ZipProgress( pkg.GetTimestamp(), 0, 0 );
        }
    }


    /**
     * Payload for PackageStateChanged messages.
     */
    class cPackageStateChangedData
    {
        cService mService;
        cPackage mPkg;
        cPackage.eState mState;
    }


    /**
     * progress and total go to the UI unchanged; other code sends 0 and 0 to clear the indicator.
     */
    public void PackageZipProgress( cPackage pkg, int progress, int total )
    {
        Log.i( TAG, "ZipProgress " + pkg.GetName() + " " + progress + "/" + total );

        if ( mActivity != null )
            mActivity.ZipProgress( pkg.GetTimestamp(), progress, total );

        if ( mActivity != null )
            mActivity.PackageStatusChanged();
    }


    /**
     * Resumes a session that was running before a restart. Presetting mSessionStartTime makes
     * InternalStartLogging treat it as restored, so the original start time is kept and no
     * SessionStarted history or start tag is written. It runs on the caller's thread, not through
     * mHandler.
     */
    public void ReStartLogging( long timestamp )
    {
        Log.i( TAG, "ReStartLogging" );
        mSessionStartTime = timestamp;

        // show the restoring progress spinner
        if ( mActivity != null )
        {
            String message = getResources().getString( R.string.Restoring );
            mActivity.GenProgressSpinner( message, message );
        }
        InternalStartLogging();
    }


    /**
     * Reinstates a saved pending session; once mSessionInfo is set, new sessions are blocked until
     * it is packaged or discarded.
     */
    public void RestorePackageDialog( cSessionInfo info )
    {
        Log.i( TAG, "RestorePackageDialog" );

        mSessionInfo = info;

        // call up if possible
        if ( mActivity != null )
            mActivity.SessionStopped();
    }


    /**
     * Starts a session. It restarts stopped threads, creates and starts a thread for each enabled
     * start-time command, and gathers diag config paths into one Diag and one SecondDiag thread.
     * It then records history for fresh sessions, waits for every thread to finish initializing,
     * optionally enables the circular buffer, and updates the UI, notification and duration
     * counter.
     */
    protected void InternalStartLogging()
    {
        Log.i( TAG, "InternalStartLogging " + mClientVersion );

        // A non-zero start time here means ReStartLogging set it, so the session is being restored
        // rather than started fresh.
        boolean bRestoredStreams = ( mSessionStartTime != 0 );
        mLastTimestamp = SystemClock.elapsedRealtime();
        if ( bRestoredStreams == false )
            mSessionStartTime = GenerateTimestamp();

        // start all streaming log commands
        for ( int i = 0; i < mStreamingThreads.size(); i++ )
        {
            cStreamingThread thread = mStreamingThreads.get( i );
            // Threads already running, such as continuous logs, are left alone; only stopped ones
            // are started again.
            if ( thread.GetState() == cStreamingThread.eState.Stopped )
                thread.StartLog();
        }

        // Loop through the various log configuration options
        List<String> cfgPaths = new ArrayList<String>();
        List<String> cfgMdmPaths = new ArrayList<String>();
        List<cConfig.cConfigOption> configOptions = mConfig.GetConfigLogOptions();

        for ( int curEntry = 0; curEntry < configOptions.size(); curEntry ++ )
        {
            cConfig.cConfigOption config = configOptions.get( curEntry );
            Log.i( TAG, "config " + config.mName + " heading " + config.mHeading + " enabled " + config.mbEnabled );

            // Only options that are enabled and marked to run at start count, and hidden options
            // count only while the scenario view is selected.
            if ( config.mbEnabled == false || config.mbOnStart == false )
                continue;
            // GetSelectedConfigView is read on every loop pass.
            if ( config.mbVisible == false && GetSelectedConfigView() != cConfig.eConfigViews.ScenarioView )
                continue;

            // Handle named commands
            if ( config.mConfigType == cConfig.eConfigType.ConfigCmd )
            {
                cConfig.cConfigCmd cfg = (cConfig.cConfigCmd)config;
                cConfig.cCommand cmd = cfg.GetCommand();

                if ( cmd != null )
                {
                    Log.i( TAG, "config " + cmd.mName + " type " + cmd.mCommandType );

                    // HLOS
                    if ( cmd.mCommandType == cConfig.eCommandType.HLOS )
                    {
                        cConfig.cHLOSCommand hloscmd = (cConfig.cHLOSCommand)cmd;
                        Log.i( TAG, "HLOSCommand " + cmd.mName + " command " + hloscmd.mCommand + " type " + hloscmd.mType + " ext " + hloscmd.mExtension + " cond " + hloscmd.mCondition + " ui type " + config.mType + " interval " + config.mOnInterval );

                        // See if we have already created
                        cStreamingThread thread = null;
                        for ( int i = 0; i < mStreamingThreads.size(); i++ )
                        {
                            cStreamingThread curThread = mStreamingThreads.get( i );
                            if ( curThread.GetName().equals( cmd.mName ) )
                            {
                                thread = curThread;
                                break;
                            }
                        }

                        // Create any new command we want
                        if ( thread == null )
                        {
                            // Session HLOS threads use the constructor that takes mOnInterval; if
                            // a thread of the same name already exists, such as a continuous log,
                            // it is reused and only started.
                            thread = new cStreamingThread( hloscmd.mCommand,
                                                           cmd.mName,
                                                           hloscmd.mExtension,
                                                           config.mOnInterval,
                                                           this, config.mCustomLogSize );
                            mStreamingThreads.add( thread );
                            UpdateActiveLogs();
                        }

                        thread.StartLog();
                    }

                    // Enumerated
                    else if ( cmd.mCommandType == cConfig.eCommandType.Enumerated )
                    {
                        cConfig.cEnumeratedCommand ecmd = (cConfig.cEnumeratedCommand)cmd;
                        Log.i( TAG, "EnumeratedCommand " + cmd.mName + " enum " + ecmd.mEnum.name() + " ui type " + config.mType );

                        // See if we have already created
                        cEnumStreamingThread thread = null;
                        for ( int i = 0; i < mStreamingThreads.size(); i++ )
                        {
                            cStreamingThread curThread = mStreamingThreads.get( i );
                            if ( curThread.GetName().equals( cmd.mName ) )
                            {
                                // The lookup matches by name and casts, so thread names must be
                                // unique across thread kinds for the cast to hold.
                                thread = (cEnumStreamingThread)curThread;
                                break;
                            }
                        }

                        // Create any new command we want
                        if ( thread == null )
                        {
                            thread = new cEnumStreamingThread( cmd.mName,
                                                               ecmd.mEnum,
                                                               this, config.mCustomLogSize );
                            mStreamingThreads.add( thread );
                            UpdateActiveLogs();
                        }

                        thread.StartLog();
                    }

                    // Analytics
                    else if ( cmd.mCommandType == cConfig.eCommandType.Analytics )
                    {
                        cConfig.cAnalyticsCommand acmd = (cConfig.cAnalyticsCommand)cmd;
                        Log.i( TAG, "AnalyticsCommand " + cmd.mName + " enum " + acmd.mEnum.name() + " frequency " + acmd.mFrequency + " ui type " + config.mType );

                        // See if we have already created
                        cAnalyticsStreamingThread thread = null;
                        for ( int i = 0; i < mStreamingThreads.size(); i++ )
                        {
                            cStreamingThread curThread = mStreamingThreads.get( i );
                            if ( curThread.GetName().equals( cmd.mName ) )
                            {
                                thread = (cAnalyticsStreamingThread)curThread;
                                break;
                            }
                        }

                        // Create any new command we want
                        if ( thread == null )
                        {
                            // mFrequency is parsed as a decimal long; a non-numeric value throws
                            // NumberFormatException out of this method.
                            thread = new cAnalyticsStreamingThread( cmd.mName,
                                                                    acmd.mEnum,
                                                                    Long.parseLong( acmd.mFrequency ),
                                                                    this );
                            mStreamingThreads.add( thread );
                            UpdateActiveLogs();
                        }

                        thread.StartLog();
                    }
                }
            }

            // Handle the named default diag parameters
            else if ( config.mConfigType == cConfig.eConfigType.ConfigDMC )
            {
                // DMC entries become paths, not threads: all primary paths go to one Diag thread
                // and all secondary paths to one SecondDiag thread, created below.
                cConfig.cConfigDMC cfg = (cConfig.cConfigDMC)config;
                cfgPaths.add( cfg.mPath );
            }
            else if ( config.mConfigType == cConfig.eConfigType.ConfigSecondaryDMC )
            {
                cConfig.cConfigDMC cfg = (cConfig.cConfigDMC)config;
                cfgMdmPaths.add( cfg.mPath );
            }
            else if ( config.mConfigType == cConfig.eConfigType.ConfigCustomDMCPath )
            {
                // The custom DMC choice comes from shared preferences; with nothing stored, this
                // option adds no path.
                String path = GetSelectedCustomDMCName();
                if ( path != null )
                    cfgPaths.add( path );
            }
        }

        // The history entry is [start time, every thread name, then 'Diag' and/or 'SecondDiag' if
        // they have paths]; the timestamp is inserted at index 0 after the names are collected.
        if ( bRestoredStreams == false )
        {
            // add session start to history
            List<String> history = new ArrayList<String>();
            for ( int i = 0; i < mStreamingThreads.size(); i++ )
            {
                cStreamingThread thread = mStreamingThreads.get( i );
                history.add( thread.GetName() );
            }
            if ( cfgPaths.size() != 0 )
                history.add( "Diag" );
            if ( cfgMdmPaths.size() != 0 )
                history.add( "SecondDiag" );

            history.add( 0, Long.toString( mSessionStartTime ) );
            mHistory.AddHistory( cHistory.eTag.SessionStarted, history );
        }

        // Finds the diag threads by their fixed names; a thread named Diag or SecondDiag must be a
        // cDiagStreamingThread for these casts to hold.
        cDiagStreamingThread diagThread = null;
        cDiagStreamingThread mdmThread = null;
        for ( int i = 0; i < mStreamingThreads.size(); i++ )
        {
            cStreamingThread thread = mStreamingThreads.get( i );

            // A fresh session marks every thread's log with a start tag; GenerateSessionInfo later
            // adds the stop tag and takes only the span between them from continuous logs. A
            // restored session keeps the tag written before the restart.
            if ( bRestoredStreams == false )
                thread.AddTag( "qti-logkit.StartLog" );

            if ( thread.GetName().equals( "Diag" ) == true )
                diagThread = (cDiagStreamingThread)thread;
            if ( thread.GetName().equals( "SecondDiag" ) == true )
                mdmThread = (cDiagStreamingThread)thread;
        }

        // Handle the internal streaming diag thread
        if ( cfgPaths.size() != 0 )
        {
            if ( diagThread == null )
            {
                // A new diag thread gets all collected paths and the socket with the same label;
                // an existing thread keeps the paths it was built with and is only started.
                diagThread = new cDiagStreamingThread( "Diag", cfgPaths, this, mSocketClass );
                mStreamingThreads.add( diagThread );
                UpdateActiveLogs();
            }

            diagThread.StartLog();
        }

        if ( cfgMdmPaths.size() != 0 )
        {
            if ( mdmThread == null )
            {
                mdmThread = new cDiagStreamingThread( "SecondDiag", cfgMdmPaths, this, mSecondSocketClass );
                mStreamingThreads.add( mdmThread );
                UpdateActiveLogs();
            }

            mdmThread.StartLog();
        }

        // Wait for the streaming logs to have been started
        mStorageNotifyStatus = eStorageNotifyStatus.OK;
        // Polls until every thread reports InitCompleted, sleeping 100 ms and rescanning from the
        // first thread whenever one is not ready; an interrupt ends the wait early. The handler
        // thread is blocked for the whole wait, with no time limit.
        for ( int curEntry = 0; curEntry < mStreamingThreads.size(); curEntry ++ )
        {
            cStreamingThread thread = mStreamingThreads.get( curEntry );
            if ( thread.InitCompleted() == false )
            {
                Log.i( TAG, "sleeping waiting for thread " + thread.GetName() );
                try
                {
                    Thread.sleep( 100 );
                    // restart the scan from the first thread
                    curEntry = -1;
                }
                catch ( Exception e )
                {
                    Log.i( TAG, "sleep error " + e );
                    break;
                }
            }
        }

        // set circular buffer if required
        if ( GetQSHCircularBufferEnabled() == true && diagThread != null )
        {
            // sleep 2s to create enough buffer
            try
            {
                // With the circular buffer enabled, the Diag thread is given 2 s of logging before
                // it is switched into circular mode.
                Thread.sleep( 2000 );
            }
            catch ( Exception e )
            {
                Log.i( TAG, "sleep error " + e );
            }

            diagThread.QSHSetCircularBufReq( true );
        }

        // call up if possible
        if ( mActivity != null )
            mActivity.SessionStarted();

        // Start the notification orb
        UpdateStatusNotification();

        // start session duration counter
        mSessionDurationTicker.run();
    }


    /**
     * Ends a session started from the UI. Enabled stop-time commands run first: HLOS commands run
     * to completion as one-shot threads whose logs are collected, and DiagSend commands go out
     * through the Diag thread. GenerateSessionInfo then closes the session with the SessionButton
     * trigger, which auto packaging in Events mode leaves for the user.
     */
    protected void InternalStopLogging()
    {
        Log.i( TAG, "InternalStopLogging " + mClientVersion );

        if ( mConfig == null )
        {
            Log.i( TAG, "null config" );
            return;
        }

        // stop session duration counter
        mSessionDurationHandler.removeCallbacks( mSessionDurationTicker );

        // execute stop commands
        List<File> files = new ArrayList<File>();
        List<cConfig.cConfigOption> configOptions = mConfig.GetConfigLogOptions();
        for ( int curEntry = 0; curEntry < configOptions.size(); curEntry ++ )
        {
            cConfig.cConfigOption config = configOptions.get( curEntry );
            Log.i( TAG, "config " + config.mName + " heading " + config.mHeading + " enabled " + config.mbEnabled );

            // Only enabled named commands marked to run at stop are executed here.
            if ( config.mbEnabled == false || config.mConfigType != cConfig.eConfigType.ConfigCmd || config.mbOnStop == false )
                continue;

            cConfig.cConfigCmd cfg = (cConfig.cConfigCmd)config;
            cConfig.cCommand cmd = cfg.GetCommand();

            if ( cmd == null )
                continue;

            Log.i( TAG, "config " + cmd.mName + " type " + cmd.mCommandType );

            cStreamingThread thread;
            cDiagStreamingThread diagThread;
            switch ( cmd.mCommandType )
            {
            case HLOS:
                cConfig.cHLOSCommand hloscmd = (cConfig.cHLOSCommand)cmd;
                Log.i( TAG, "Executing command " + hloscmd.mCommand + " " + hloscmd.mType + " " + hloscmd.mExtension );

                // create a streaming thread
                thread = new cStreamingThread( hloscmd.mCommand, cmd.mName, hloscmd.mExtension, this, config.mCustomLogSize );

                // Sets a start time if none is running, so SessionStopping and GenerateSessionInfo
                // see a session; GenerateSessionInfo sets it back to zero.
                if ( mSessionStartTime == 0 )
                    mSessionStartTime = GenerateTimestamp();
                if ( mActivity != null )
                    mActivity.SessionStopping();

                // execute the command
                thread.StartLog();
                // WaitUntilDone blocks until the command finishes, so a long stop command delays
                // everything queued on the handler thread.
                thread.WaitUntilDone();
                thread.StopLog();

                // Null tags take every log the one-shot thread wrote; this thread is never added
                // to mStreamingThreads.
                files.addAll( thread.GetLogs( null, null ) );
                thread.FlushFiles();
                break;

            case DiagSend:
                if ( mSessionStartTime == 0 )
                    mSessionStartTime = GenerateTimestamp();
                if ( mActivity != null )
                    mActivity.SessionStopping();

                // See if we have already created
                diagThread = null;
                for ( int i = 0; i < mStreamingThreads.size(); i++ )
                {
                    cStreamingThread curThread = mStreamingThreads.get( i );
                    if ( curThread.GetName().equals( "Diag" ) )
                        diagThread = (cDiagStreamingThread)curThread;
                }

                // Create the streaming diag thread if we need to
                if ( diagThread == null )
                {
                    // An empty path list yields a Diag thread with no configs, created here only
                    // to carry the raw request.
                    List<String> modeTokens = new ArrayList<String>();
                    diagThread = new cDiagStreamingThread( "Diag", modeTokens, this, mSocketClass );
                    mStreamingThreads.add( diagThread );
                    UpdateActiveLogs();
                }

                // start logging if we need to
                if ( diagThread.GetState() != cStreamingThread.eState.Running )
                    diagThread.StartLog();

                // send the raw diag command
                cConfig.cDiagSendCommand scmd = (cConfig.cDiagSendCommand)cmd;
                diagThread.SendRawReq( scmd.mCommand, 60 );

                break;

            default:
                Log.i( TAG, "onStop " + cmd.mCommandType + " not supported" );
                break;
            }
        }

        // A null name makes GetPrePackageDetails build the default 'Session:' name later.
        GenerateSessionInfo( GenerateTimestamp(),
                             null,
                             files,
                             "qti-logkit.StartLog",
                             "qti-logkit.StopLog",
                             "SessionButton" );
    }


    /**
     * Flushes the Diag thread's circular buffer if that thread exists, then clears the flushing
     * spinner the UI showed.
     */
    protected void InternalFlushQSHBuf()
    {
        cDiagStreamingThread diagThread = null;
        for ( int i = 0; i < mStreamingThreads.size(); i++ )
        {
            cStreamingThread thread = mStreamingThreads.get( i );

            if ( thread.GetName().equals( "Diag" ) == true )
                diagThread = (cDiagStreamingThread)thread;
        }

        // See if we already created a streaming diag thread
        if ( diagThread != null )
            diagThread.QSHFlushCircularBufReq();

        if ( mActivity != null )
        {
            String text = getResources().getString( R.string.Flushing );
            mActivity.ClearProgressSpinner( text );
        }
    }


    /**
     * Runs the button at index in the settings list; only Button options backed by a named command
     * act. HLOS runs the command once and packages its output, while DiagSend sends the raw
     * request and opens a session with no files. The session name is 'optionName: MM-dd HH:mm',
     * and a pending session makes the press a no-op.
     */
    protected void InternalHandleButtonPress( int index )
    {
        Log.i( TAG, "InternalHandleButtonPress " + index );

        if ( mSessionInfo != null )
        {
            Log.i( TAG, "Packaging already in process" );
            return;
        }

        List<cConfig.cConfigOption> configOptions = mConfig.GetConfigSettings();
        // get throws IndexOutOfBoundsException for an index outside the settings list.
        cConfig.cConfigOption config = configOptions.get( index );
        if ( config.mType.equals( "Button" ) == false )
        {
            Log.i( TAG, "InternalHandleButtonPress setting not a button " + index );
            return;
        }

        // Handle named commands
        if ( config.mConfigType != cConfig.eConfigType.ConfigCmd )
        {
            Log.i( TAG, "InternalHandleButtonPress only support named commands" );
            return;
        }

        cConfig.cConfigCmd cfg = (cConfig.cConfigCmd)config;
        cConfig.cCommand cmd = cfg.GetCommand();

        cStreamingThread thread;
        cDiagStreamingThread diagThread;
        long timestamp;
        Date curDate;
        String buffer;
        DateFormat df;
        switch ( cmd.mCommandType )
        {
        case HLOS:
            cConfig.cHLOSCommand hloscmd = (cConfig.cHLOSCommand)cmd;
            Log.i( TAG, "Executing command " + hloscmd.mCommand + " " + hloscmd.mType + " " + hloscmd.mExtension );

            // create a streaming thread
            thread = new cStreamingThread( hloscmd.mCommand, cmd.mName, hloscmd.mExtension, this, config.mCustomLogSize );

            if ( mSessionStartTime == 0 )
                mSessionStartTime = GenerateTimestamp();
            if ( mActivity != null )
                mActivity.SessionStopping();

            // execute the command
            thread.StartLog();
            thread.WaitUntilDone();
            thread.StopLog();

            timestamp = GenerateTimestamp();
            curDate = new Date( timestamp );
            df = new SimpleDateFormat( "MM-dd HH:mm" );
            buffer = config.mName + ": " + df.format( curDate );

            List<File> files = thread.GetLogs( null, null );
            thread.FlushFiles();

            GenerateSessionInfo( timestamp,
                                 buffer,
                                 files,
                                 "qti-logkit.StartLog",
                                 "qti-logkit.ButtonPress",
                                 config.mName );
            break;

        case DiagSend:
            if ( mSessionStartTime == 0 )
                mSessionStartTime = GenerateTimestamp();
            if ( mActivity != null )
                mActivity.SessionStopping();

            // See if we have already created
            diagThread = null;
            for ( int i = 0; i < mStreamingThreads.size(); i++ )
            {
                cStreamingThread curThread = mStreamingThreads.get( i );
                if ( curThread.GetName().equals( "Diag" ) )
                    diagThread = (cDiagStreamingThread)curThread;
            }

            // Create the streaming diag thread if we need to
            if ( diagThread == null )
            {
                List<String> modeTokens = new ArrayList<String>();
                diagThread = new cDiagStreamingThread( "Diag", modeTokens, this, mSocketClass );
                mStreamingThreads.add( diagThread );
                UpdateActiveLogs();
            }

            // start logging if we need to
            if ( diagThread.GetState() != cStreamingThread.eState.Running )
                diagThread.StartLog();

            // send the raw diag command
            cConfig.cDiagSendCommand scmd = (cConfig.cDiagSendCommand)cmd;
            diagThread.SendRawReq( scmd.mCommand, 60 );

            timestamp = GenerateTimestamp();
            curDate = new Date( timestamp );
            df = new SimpleDateFormat( "MM-dd HH:mm" );
            buffer = scmd.mName + ": " + df.format( curDate );

            GenerateSessionInfo( GenerateTimestamp(),
                                 buffer,
                                 new ArrayList<File>(),
                                 "qti-logkit.StartLog",
                                 "qti-logkit.ButtonPress",
                                 scmd.mName );
            break;

        default:
            break;
        }
    }


    /**
     * SSRNotification paths are batched; any other event ends the session with the single file at
     * path, e.g. event 'ANR' at 10:15 gives a session named 'ANR: MM-dd 10:15'. A pending session
     * makes the event a no-op.
     */
    protected void InternalHandleMonitorEvent( String event, String path )
    {
        Log.i( TAG, "InternalHandleMonitorEvent " + event + " " + path );

        if ( mSessionInfo != null )
        {
            Log.i( TAG, "Packaging already in process" );
            return;
        }

        if ( event.equals( "SSRNotification" ) == true )
        {
            // SSR paths pile up in mSSRFiles, and each new one moves the SSR ticker later, so a
            // burst is packaged once after it has been quiet for about 20 s.
            mSSRFiles.add( new File( path ) );

            // on ssr notification reschedule the SSR ticker
            mSSRHandler.removeCallbacks( mSSRTicker );

            // set 20sec timer
            long next = SystemClock.uptimeMillis() + ( 20000 - ( SystemClock.uptimeMillis() % 1000 ) );
            // At uptime 12345 ms, next = 12345 + (20000 - 345) = 32000, i.e. about 20 s later,
            // aligned to a whole second.
            mSSRHandler.postAtTime( mSSRTicker, next );

            return;
        }

        if ( mSessionStartTime == 0 )
            mSessionStartTime = GenerateTimestamp();
        if ( mActivity != null )
            mActivity.SessionStopping();

        long timestamp = GenerateTimestamp();
        Date curDate = new Date( timestamp );
        DateFormat df = new SimpleDateFormat( "MM-dd HH:mm" );
        String buffer = event + ": " + df.format( curDate );

        List<File> files = new ArrayList<File>();
        // The file is added by reference, not copied, so discarding this session deletes that file
        // itself.
        files.add( new File( path ) );

        GenerateSessionInfo( timestamp,
                             buffer,
                             files,
                             "qti-logkit.StartLog",
                             "qti-logkit.MonitorEventFired",
                             event );
    }


    /**
     * Looks up the config entry for the dropbox tag and packages the file at its configured path;
     * unknown tags and a pending session both end here without effect.
     */
    protected void InternalHandleDropboxEvent( String tag )
    {
        cConfig.cDropboxNotify cfg = mConfig.GetDropboxConfig( tag );
        if ( cfg == null )
            return;
        Log.i( TAG, "Found cfg " + tag + " " + cfg.mName + " " + cfg.mPath );

        if ( mSessionInfo != null )
        {
            Log.i( TAG, "Packaging already in process" );
            return;
        }

        File logFile = new File( cfg.mPath );
        // An unreadable file is reported with its path, and no session is created.
        if ( logFile.canRead() == false )
        {
            Log.i( TAG, "Error reading file " + cfg.mPath );
            SendNotify( cNotify.eNotificationTypes.ReadFailure, cfg.mPath );
            return;
        }

        if ( mSessionStartTime == 0 )
            mSessionStartTime = GenerateTimestamp();
        if ( mActivity != null )
            mActivity.SessionStopping();

        long timestamp = GenerateTimestamp();
        Date curDate = new Date( timestamp );
        DateFormat df = new SimpleDateFormat( "MM-dd HH:mm" );
        String buffer = cfg.mName + ": " + df.format( curDate );

        List<File> files = new ArrayList<File>();
        files.add( logFile );

        GenerateSessionInfo( timestamp,
                             buffer,
                             files,
                             "qti-logkit.StartLog",
                             "qti-logkit.DropboxEventFired",
                             cfg.mName );
    }


    /**
     * Turns the pending session into a cPackage at '<root>logdata/<StrippedName>-<eventID>', e.g.
     * root '/mnt/x/' with 'Session: 03-04 10:15' and ID 42 gives
     * '/mnt/x/logdata/Session_03-04_1015-42'. It writes a description file if one was entered,
     * drops duplicate files, puts the package first in the monitor's list and sorts it, then
     * clears mSessionInfo and rechecks for crashes.
     */
    protected synchronized void InternalPackageSession( String path )
    {
        // Also fills in the default name when the trigger left none.
        mSessionInfo = GetPrePackageDetails();

        if ( mSessionInfo == null )
        {
            Log.i( TAG, "No active session" );
            return;
        }

        // create the package
        if ( !path.endsWith( "/logdata/" ) )
            path += "logdata/";
        mSessionInfo.mName = StripName( mSessionInfo.mName );
        path = path + mSessionInfo.mName + "-" + Long.toString( mSessionInfo.mEventID );
        if ( mSessionInfo.mDescription != null && mSessionInfo.mDescription.equals( "" ) == false )
        {
            // add description file to sessions
            try
            {
                // Description.xml goes into mTempStorage using the platform default charset; a
                // failure is logged and packaging continues without it.
                File f = new File( mTempStorage, "Description.xml" );
                FileOutputStream fout = new FileOutputStream( f );
                try
                {
                    byte[] bytes =  mSessionInfo.mDescription.getBytes();
                    fout.write( bytes );
                    fout.flush();
                }
                finally
                {
                    fout.close();
                }

                mSessionInfo.mSessionFiles.add( f );
            }
            catch ( Exception e )
            {
                Log.e( TAG, "Unable to write Description file: Exception " + e );
            }
        }

        String ruleID = null;
        String uploadState = "NotQueued";

        String socketVer = null;
        if ( mSocketClass != null )
            socketVer = mSocketClass.GetVersion();
        // Fixed version string stored in each package, separate from the parsed config's
        // GetVersion.
        String configVersion = "0.8";

        // remove duplicate files
        List<File> tempFiles = new ArrayList<File>();
        // contains uses File.equals, which compares path strings, so a file listed twice under the
        // same path is kept once.
        for ( File f : mSessionInfo.mSessionFiles )
        {
            if ( tempFiles.contains( f ) )
                Log.i( TAG, "Duplicate file in package " + f.getAbsolutePath() );
            else
                tempFiles.add( f );
        }

        // add package to list
        synchronized ( mPkgMonitor.GetPkgsPointer() )
        {
            // The list returned by GetPkgsPointer is the lock, so other code that synchronizes on
            // it sees the insert and sort as one step.
            cPackage pkg = new cPackage( path,
                                         mSessionInfo.mName,
                                         mSessionInfo.mEventID,
                                         tempFiles,
                                         this,
                                         mDeviceID,
                                         mUsername,
                                         mMetabuildID,
                                         mClientName,
                                         mClientVersion,
                                         mModemVersion,
                                         mSOCID,
                                         mPlatformID,
                                         mSessionInfo.mTrigger,
                                         ruleID,
                                         uploadState,
                                         configVersion,
                                         socketVer );
            Log.i( TAG, "Package " + pkg.GetTimestamp() + " added" );
            mPkgMonitor.GetPkgsPointer().add( 0, pkg );
            cPackage.Sort( mPkgMonitor.GetPkgsPointer() );
        }

        // call up if possible
        if ( mActivity != null )
            mActivity.PackageStatusChanged();

        if ( mSessionInfo != null )
            mSessionInfo = null;
        if ( mActivity != null )
            mActivity.DismissPackageDialog();

        // The crash scan returns while a session is pending, so it runs again now that the slot is
        // free; this is how several crash directories get processed one after another.
        CheckForCrashes();
    }


    /**
     * Deletes every file in the pending session, records a SessionDiscarded entry, frees the slot
     * and rechecks for crashes. That includes files added by reference rather than copied, such as
     * a monitor event's source.
     */
    protected synchronized void InternalDiscardSession()
    {
        if ( mSessionInfo == null )
        {
            Log.i( TAG, "No active session" );
            return;
        }

        // add session discarded history
        mHistory.AddHistory( cHistory.eTag.SessionDiscarded, Long.toString( mSessionInfo.mEventID ) );

        // discard sessions
        for ( int i = 0; i < mSessionInfo.mSessionFiles.size(); i++ )
        {
            File delme = mSessionInfo.mSessionFiles.get( i );

            // The result of delete is ignored.
            delme.delete();
        }

        if ( mSessionInfo != null )
            mSessionInfo = null;
        if ( mActivity != null )
            mActivity.DismissPackageDialog();

        CheckForCrashes();
    }


    /**
     * Closes a session into mSessionInfo, then clears the session state. It flushes and stops the
     * circular buffer, saves and resets the duration, and stops session threads, renaming their
     * logs. Continuous threads stay running and give only their tagged span. It copies boot logs,
     * writes history, auto-packages when configured, and resets the start time. A pending session
     * makes it return without collecting.
     */
    protected void GenerateSessionInfo( long timestamp, String name, List<File> files, String startTag, String stopTag, String trigger )
    {
        // If a package dialog is already running then silently throw this session away
        if ( mSessionInfo != null )
        {
            Log.e( TAG, "Packaging already in process. Not processing " + name );
            return;
        }

        // From here on, other triggers are refused until this session is packaged or discarded.
        mSessionInfo = new cSessionInfo();
        mSessionInfo.mEventID = timestamp;
        mSessionInfo.mName = name;
        mSessionInfo.mTrigger = trigger;

        // flush the QSH circular buffer if required
        if ( GetQSHCircularBufferEnabled() == true )
        {
            // find the streaming diag thread
            cDiagStreamingThread diagThread = null;
            for ( int i = 0; i < mStreamingThreads.size(); i++ )
            {
                cStreamingThread curThread = mStreamingThreads.get( i );
                if ( curThread.GetName().equals( "Diag" ) )
                    diagThread = (cDiagStreamingThread)curThread;
            }

            // See if we already created a streaming diag thread
            if ( diagThread != null )
            {
                // flush the circular buffer
                diagThread.QSHFlushCircularBufReq();

                // stop circular buffering
                diagThread.QSHSetCircularBufReq( false );
            }
        }

        // add session stop to the history
        List<String> history = new ArrayList<String>();
        history.add( Long.toString( mSessionInfo.mEventID ) );

        // add session duration parameter
        mSessionInfo.mSessionDuration = mSharedPrefs.getLong( "qti-logkitDuration", 0 );
        // The history entry is [event ID, accumulated duration in ms, trigger, then every session
        // file path].
        history.add( Long.toString( mSessionInfo.mSessionDuration ) );

        // add trigger parameter
        history.add( trigger );

        // Zeroing mLastTimestamp and removing the stored total stops the counter, so the next
        // session counts from zero.
        mLastTimestamp = 0;
        mSharedPrefs.edit().remove( "qti-logkitDuration" ).commit();

        mSessionInfo.mSessionFiles.addAll( files );

        // collect the names of the session log commands
        List<String> commandNames = new ArrayList<String>();
        // Names of all ConfigCmd log options. Threads with these names, or named Diag or
        // SecondDiag, belong to the session and are stopped and removed below; any other thread is
        // a continuous log that keeps running.
        List<cConfig.cConfigOption> configOptions = mConfig.GetConfigLogOptions();
        for ( int j = 0; j < configOptions.size(); j ++ )
        {
            cConfig.cConfigOption option = configOptions.get( j );
            if ( option.mConfigType == cConfig.eConfigType.ConfigCmd )
            {
                cConfig.cCommand command = ((cConfig.cConfigCmd) option).GetCommand();
                commandNames.add( command.mName );
            }
        }

        for ( int i = 0; i < mStreamingThreads.size(); i++ )
        {
            cStreamingThread thread = mStreamingThreads.get( i );

            // Save the logs collected by the diag engine
            if ( thread.GetName().equals( "Diag" ) || thread.GetName().equals( "SecondDiag" ) ||
                    commandNames.contains( thread.GetName() ) )
            {
                thread.StopLog();
                List<File> logs = thread.GetLogs( null, null, false );

                for ( int j = 0; j < logs.size(); j++ )
                {
                    File file = logs.get( j );

                    if ( file == null )
                    {
                        Log.i( TAG, "NULL file at index " + j );
                        logs.remove( j );
                        j--;
                        continue;
                    }

                    // Rename these files to the package name
                    String outName = "out-" + thread.GetName() + j + thread.mSuffix;
                    // Renames each log in place to 'out-<name><index><suffix>', e.g. the third
                    // Diag file with suffix '.bin' becomes 'out-Diag2.bin'; if the rename fails,
                    // the original file stays in the list.
                    File parent = file.getParentFile();
                    File dst = new File( parent, outName );
                    boolean bSucceeded = file.renameTo( dst );

                    Log.i( TAG, "Rename " + file.getAbsolutePath() + " to " + dst.getAbsolutePath() + ", result " + bSucceeded );
                    if ( bSucceeded == true )
                        logs.set( j, dst );
                }

                mSessionInfo.mSessionFiles.addAll( logs );

                // Copy over the qshrink msg guid files used in this session
                if ( thread instanceof cDiagStreamingThread && GetIncludeQshrinkDB() == true )
                {
                    cDiagStreamingThread diagThread = (cDiagStreamingThread)thread;

                    List<String> guids = diagThread.GetQshrinkGuids();
                    for ( String guid : guids )
                    {
                        // Each GUID the diag thread reports has its database copied under an out-
                        // name in the shared-privileged directory; a missing source just fails the
                        // copy and is skipped.
                        File src = new File( "/data/misc/qti-logkit/shared-privileged/msg_hash_" + guid + ".qdb" );
                        File dst = new File( "/data/misc/qti-logkit/shared-privileged/out-msg_hash_" + guid + ".qdb" );

                        if ( CopyFile( src, dst ) == true )
                            mSessionInfo.mSessionFiles.add( dst );
                    }
                }

                thread.FlushFiles();

                // remove thread from list
                mStreamingThreads.remove( thread );
                // Offsets the removal so the thread that shifted into slot i is not skipped.
                i--;
            }
            // Continuous logs keep running, only the tagged section is collected
            else
            {
                // A continuous thread gets the stop tag, and only the part of its logs between
                // startTag and stopTag is collected.
                thread.AddTag( stopTag );
                mSessionInfo.mSessionFiles.addAll( thread.GetLogs( startTag, stopTag ) );
            }
        }
        UpdateActiveLogs();

        // Boot logs are copied, not moved, into temp storage with an out- prefix, so the originals
        // stay in mBootLogs for later sessions; missing or null entries are removed from the list.
        for ( int i = 0; i < mBootLogs.size(); i++ )
        {
            File curFile = mBootLogs.get( i );

            if ( curFile == null )
            {
                Log.i( TAG, "NULL boot file at index " + i );
                mBootLogs.remove( i );
                i--;
                continue;
            }

            // Make sure the boot file exists!
            if ( curFile.exists() == false )
            {
                Log.i( TAG, "Missing boot file " + curFile.getAbsolutePath() );
                mBootLogs.remove( i );
                i--;
                continue;
            }

            // Copy the boot log into temp storage
            File outFile = new File( mTempStorage, "out-" + curFile.getName() );
            if ( CopyFile( curFile, outFile ) == true )
                mSessionInfo.mSessionFiles.add( outFile );
        }

        // add the session files to the history
        for ( int i = 0; i < mSessionInfo.mSessionFiles.size(); i++ )
            history.add( mSessionInfo.mSessionFiles.get( i ).getAbsolutePath() );
        mHistory.AddHistory( cHistory.eTag.SessionStopped, history );

        // Auto packaging set to True packages every session; Events packages all but sessions
        // ended by the session button. Packaging runs before SessionStopped, so the UI already
        // sees mSessionInfo cleared.
        if ( mConfig.GetAutoPackage() == cConfig.eAutoPackage.True
        || ( mConfig.GetAutoPackage() == cConfig.eAutoPackage.Events && !"SessionButton".equals( trigger ) ) )
        {
            String path = GetSelectedStorageInfo().mPath;

            Log.i( TAG, "auto-packaging to " + path );
            InternalPackageSession( path );
        }

        // call up if possible
        if ( mActivity != null )
            mActivity.SessionStopped();

        // Cleared for every trigger, including one-off events that set it just to package, so
        // IsSessionRunning is false from here on.
        mSessionStartTime = 0;

        // Stop the notification orb
        UpdateStatusNotification();
    }


    /**
     * Copies src to dst with FileChannel.transferFrom, overwriting dst. It returns false only when
     * an exception occurs, after closing whichever channels were opened; the existence check after
     * success only writes to the log.
     */
    public static boolean CopyFile( File src, File dst )
    {
        FileChannel fin = null;
        FileChannel fout = null;

        try
        {
            fin = new FileInputStream( src ).getChannel();
            fout = new FileOutputStream( dst ).getChannel();
            // Copies up to fin.size() bytes, starting at position 0 of dst.
            fout.transferFrom( fin, 0, fin.size() );

            fin.close();
            fout.close();
        }
        catch ( Exception e )
        {
            Log.i( TAG, "exception", e );
            try
            {
                if ( fin != null )
                    fin.close();
            }
            catch ( Exception ee )
            {
            }
            try
            {
                if ( fout != null )
                    fout.close();
            }
            catch ( Exception ee )
            {
            }
            return false;
        }

        // Reached only after a copy without exceptions; the result stays true either way.
        if ( dst.exists() )
        {
            Log.i( TAG, "copy to " + dst.getPath() + " success" );
        }
        else
        {
            Log.i( TAG, "copy to " + dst.getPath() + " failed" );
        }

        return true;
    }


    public long GetSessionDuration()
    {
        return mSharedPrefs.getLong( "qti-logkitDuration", 0 );
    }


    /**
     * Finds the location whose name equals the config's selected name; returns null when there is
     * no config or no match.
     */
    public synchronized cConfig.cPath GetSelectedStorageInfo()
    {
        if ( mConfig == null )
        {
            Log.i( TAG, "null config" );
            return null;
        }

        String name = mConfig.GetSelectedStorageName();
        for ( int i = 0; i < mStorageLocations.size(); i++ )
        {
            if ( mStorageLocations.get( i ).mName.equals( name ) )
                return mStorageLocations.get( i );
        }

        Log.i( TAG, "cannot find matching storage item for " + name );
        return null;
    }


    /**
     * Returns the live list, which UpdateSdcard rebuilds in place.
     */
    public synchronized List<cConfig.cPath> GetStorageOptions()
    {
        if ( mConfig == null )
        {
            Log.i( TAG, "null config" );
            return null;
        }

        return mStorageLocations;
    }


    public void UpdateSdcard()
    {
        UpdateSdcard( false );
    }


    /**
     * Rebuilds mStorageLocations from the config, replacing the prefixes '/storage/sdcard0/' and
     * '/storage/sdcard1/' with the detected emulated and removable roots; e.g.
     * '/storage/sdcard1/logs/' with a card at '/storage/1234-ABCD/' becomes
     * '/storage/1234-ABCD/logs/'. A card that appears, changes or disappears, or bForce, replaces
     * the package monitor with a fresh scan.
     */
    public void UpdateSdcard( boolean bForce )
    {
        if ( mConfig == null )
        {
            Log.i( TAG, "null config" );
            return;
        }

        String localSdcard = null;
        String extSdcard;

        // first we need to replace all instances of the internal sdcard with this path
        localSdcard = GetSDCardPath( true );
        // Both path lookups happen outside the lock; only the list rebuild is synchronized,
        // matching the synchronized getters.
        extSdcard = GetSDCardPath( false );

        synchronized( this )
        {
            mStorageLocations.clear();
            mStorageLocations.addAll( mConfig.GetStorageOptions() );

            for ( int i = 0; i < mStorageLocations.size(); i++ )
            {
                String path = mStorageLocations.get( i ).mPath;
                String name = mStorageLocations.get( i ).mName;
                String threshold = Long.toString( mStorageLocations.get( i ).mLowStorageThreshold );

                if ( path.startsWith( "/storage/sdcard0/" ) && localSdcard != null )
                {
                    path = path.replace( "/storage/sdcard0/", localSdcard );
                    // cPath is an inner class of cConfig, hence mConfig.new; the threshold is
                    // handed back as a decimal string.
                    mStorageLocations.set( i, mConfig.new cPath( name, path, threshold ) );
                }

                if ( path.startsWith( "/storage/sdcard1/" ) && extSdcard != null )
                {
                    path = path.replace( "/storage/sdcard1/", extSdcard );
                    mStorageLocations.set( i, mConfig.new cPath( name, path, threshold ) );
                }
            }
        }

        // check for changes in sdcards, this should be a much faster check since only a couple items to check
        if ( extSdcard != null && ( mSdcard == null || mSdcard.equals( extSdcard ) == false ) )
        {
            // Any new or different removable path forces a rescan.
            Log.i( TAG, "added new sdcard " + extSdcard );
            mSdcard = extSdcard;
            bForce = true;
        }
        if ( extSdcard == null && mSdcard != null )
        {
            Log.i( TAG, "removed sdcard " + mSdcard );
            mSdcard = null;
            bForce = true;
        }

        // scan for all package items
        if ( bForce == true )
        {
            if ( mActivity != null )
            {
                String message = getResources().getString( R.string.Scanning );
                mActivity.GenProgressSpinner( message, message );
            }

            // The old monitor is cleared before the new one scans, and the UI spinner stays up for
            // the whole scan.
            if ( mPkgMonitor != null )
                mPkgMonitor.Clear();

            mPkgMonitor = new cPackageMonitor( this, mStorageLocations );
            Log.i( TAG, "ScanForPackages returned size: " + mPkgMonitor.GetPkgsPointer().size() );

            if ( mActivity != null )
            {
                String message = getResources().getString( R.string.Scanning );
                mActivity.ClearProgressSpinner( message );
                mActivity.PackageStatusChanged();
            }
        }
    }


    /**
     * Falls back to index 0 when there is no config or no name match, unlike
     * GetSelectedStorageInfo, which returns null.
     */
    public int GetSelectedStorageIndex()
    {
        if ( mConfig == null )
        {
            Log.i( TAG, "null config" );
            return 0;
        }

        String name = mConfig.GetSelectedStorageName();
        for ( int i = 0; i < mStorageLocations.size(); i++ )
        {
            if ( mStorageLocations.get( i ).mName.equals( name ) )
                return i;
        }

        Log.i( TAG, "cannot find matching storage index for " + name );
        return 0;
    }


    /**
     * Switches storage using the same directory rules as OnSocketConnected, then queues
     * ProcessContinuousLogs so continuous logs move to the new location. It calls the activity
     * without a null check, so an activity must be registered.
     */
    public void SetSelectedStorage( cConfig.cPath info )
    {
        if ( mConfig == null )
        {
            Log.i( TAG, "null config" );
            return;
        }

        // If the config rejects the name, nothing changes.
        if ( mConfig.SetSelectedStorageName( info.mName ) == false )
            return;

        // regenerate storage locations
        mStorage = info.mPath;
        if ( !mStorage.endsWith( "/logdata/" ) )
            mStorage += "logdata/";
        mTempStorage = info.mPath;
        if ( mTempStorage.startsWith( "/data/misc/qti-logkit/" ) )
            mTempStorage = "/data/misc/qti-logkit/shared-privileged/";
        else
            mTempStorage += "temp/";
        Log.i( TAG, "mStorage: " + mStorage );
        Log.i( TAG, "mTempStorage: " + mTempStorage );
        File store1 = new File( mStorage );
        store1.mkdir();
        File store2 = new File( mTempStorage );
        store2.mkdir();

        mActivity.UpdateSelectedStorage( info.mPath );

        // flush continuous logs on new filesystem for persistent storage
        Message msg = new Message();
        msg.what = eMsgType.ProcessContinuousLogs.ordinal();
        msg.obj = this;
        mHandler.sendMessage( msg );
    }


    /**
     * The choice lives in shared preferences; null means nothing is stored.
     */
    public synchronized String GetSelectedCustomDMCName()
    {
        String name = mSharedPrefs.getString( "SelectedCustomDMCName", null );
        Log.i( TAG, "GetSelectedCustomDMCName " + name );
        return name;
    }


    /**
     * null removes the stored choice instead of storing null.
     */
    public synchronized void SetSelectedCustomDMCName( String name )
    {
        Log.i( TAG, "SetSelectedCustomDMCName " + name );
        if ( name == null )
            mSharedPrefs.edit().remove( "SelectedCustomDMCName" ).commit();
        else
            mSharedPrefs.edit().putString( "SelectedCustomDMCName", name ).commit();
    }


    /**
     * These pass-throughs require a parsed config, since they call mConfig without checking it.
     */
    public List<cConfig.cConfigOption> GetConfigLogOptions()
    {
        return mConfig.GetConfigLogOptions();
    }


    public List<cConfig.cConfigHeading> GetConfigLogHeadings()
    {
        return mConfig.GetConfigLogHeadings();
    }


    public List<cConfig.cConfigHeading> GetConfigSettingHeadings()
    {
        return mConfig.GetConfigSettingHeadings();
    }


    public List<cConfig.cConfigOption> GetConfigSettings()
    {
        return mConfig.GetConfigSettings();
    }


    /**
     * Settings drive continuous logs, so each change is followed by a queued
     * ProcessContinuousLogs; log options only take effect at the next session start, so
     * SetConfigLogOption queues nothing.
     */
    public void SetConfigSetting( int index, boolean bChecked )
    {
        mConfig.SetConfigSetting( index, bChecked );

        // flush continuous logs for new filter setting
        Message msg = new Message();
        msg.what = eMsgType.ProcessContinuousLogs.ordinal();
        msg.obj = this;
        mHandler.sendMessage( msg );
    }


    /**
     * Applies at the next InternalStartLogging.
     */
    public void SetConfigLogOption( int index, boolean bChecked )
    {
        mConfig.SetConfigLogOption( index, bChecked );
    }


    /**
     * Same test as GetState: a non-zero start time.
     */
    public boolean IsSessionRunning()
    {
        return ( mSessionStartTime != 0 );
    }


    /**
     * Returns the live list, not a copy.
     */
    public List<cStreamingThread> GetActiveLogs()
    {
        return mStreamingThreads;
    }


    /**
     * Before the first scan there is no monitor, so an empty list is returned.
     */
    public List<cPackage> GetAllPackageInfo()
    {
        if ( mPkgMonitor == null )
            return new ArrayList<cPackage>();

        Log.i( TAG, "GetAllPackageInfo size: " + mPkgMonitor.GetPkgsPointer().size() );
        return mPkgMonitor.GetPkgsPointer();
    }


    /**
     * Deletion is done by the monitor; the UI is then told to refresh.
     */
    public void DeletePackage( cPackage pkg )
    {
        mPkgMonitor.DeletePackage( pkg );

        // call up if possible
        if ( mActivity != null )
            mActivity.PackageStatusChanged();
    }


    /**
     * Ends everything for a user exit: a running session is recorded as stopped and discarded, and
     * its threads are stopped and flushed. It drops the stored duration and any pending session,
     * deletes boot logs, turns off start on boot, clears the FWR markers, removes the foreground
     * notification and stops the service.
     */
    public void ExitService()
    {
        // stop the current session
        if ( mSessionStartTime != 0 )
        {
            // add session stop
            long timestamp = GenerateTimestamp();

            // add session stopped log
            List<String> history = new ArrayList<String>();
            history.add( Long.toString( timestamp ) );
            // Recorded with zero duration and followed by a discard entry, so history shows the
            // session ended without a package.
            history.add( "0" );
            mHistory.AddHistory( cHistory.eTag.SessionStopped, history );

            // add session discarded log
            mHistory.AddHistory( cHistory.eTag.SessionDiscarded, Long.toString( timestamp ) );

            for ( int i = 0; i < mStreamingThreads.size(); i++ )
            {
                cStreamingThread thread = mStreamingThreads.get( i );
                thread.StopLog();
                thread.FlushFiles();
            }
        }

        mSharedPrefs.edit().remove( "qti-logkitDuration" ).commit();

        // discard any packaged data
        if ( mSessionInfo != null )
            DiscardSession();

        // discard boot logs
        for ( int i = 0; i < mBootLogs.size(); i++ )
        {
            // Boot log files are deleted from temp storage.
            File delme = mBootLogs.get( i );

            delme.delete();
        }

        // don't start the client on boot up anymore
        mSharedPrefs.edit().putBoolean( "bStartOnBoot", false ).commit();

        // clear FWR data
        mSharedPrefs.edit().remove( "FWRBootTime" ).commit();
        // Removing both FWR keys makes the next CheckForFWR treat the state as unknown rather than
        // as a framework restart.
        mSharedPrefs.edit().remove( "FWRSystemPID" ).commit();

        // remove notification
        stopForeground( true );

        // stop service
        stopSelf();

        // if started and then stopped, we need to reset to get code to run and configs to load when restarted
        mbIsInitialized = false;
    }


    public List<cConfig.cLogSize> GetLogSizeOptions()
    {
        return mConfig.GetLogSizeOptions();
    }


    public int GetSelectedLogSizeIndex()
    {
        return mConfig.GetSelectedLogSizeIndex();
    }


    public boolean SetSelectedLogSizeIndex( int index )
    {
        return mConfig.SetSelectedLogSizeIndex( index );
    }


    public List<cConfig.cLogCount> GetLogCountOptions()
    {
        return mConfig.GetLogCountOptions();
    }


    public int GetSelectedLogCountIndex()
    {
        return mConfig.GetSelectedLogCountIndex();
    }


    public boolean SetSelectedLogCountIndex( int index )
    {
        return mConfig.SetSelectedLogCountIndex( index );
    }


    public List<cConfig.cModemFormat> GetModemFormatOptions()
    {
        return mConfig.GetModemFormatOptions();
    }


    public int GetSelectedModemFormatIndex()
    {
        return mConfig.GetSelectedModemFormatIndex();
    }


    public boolean SetSelectedModemFormatIndex( int index )
    {
        return mConfig.SetSelectedModemFormatIndex( index );
    }


    /**
     * Running and Stopped come from mSessionStartTime; this class never returns Error.
     */
    enum eState
    { Running, Stopped, Error };


    public eState GetState()
    {
        if ( mSessionStartTime != 0 )
            return eState.Running;
        else
            return eState.Stopped;
    }


    /**
     * The selected size option is a decimal count of megabytes, e.g. '50' gives 50 * 1024 * 1024 =
     * 52428800 bytes.
     */
    public long GetLogChunkSize()
    {
        List<cConfig.cLogSize> sizeOptions = mConfig.GetLogSizeOptions();
        cConfig.cLogSize opt = sizeOptions.get( mConfig.GetSelectedLogSizeIndex() );
        // A non-numeric size string throws NumberFormatException.
        return Long.parseLong( opt.mSize, 10 ) * 1024 * 1024;
    }


    /**
     * Returns 0 while a session runs; otherwise the selected count option parsed as decimal.
     */
    public long GetLogChunkCount()
    {
        if ( mSessionStartTime != 0 )
            return 0;

        List<cConfig.cLogCount> countOptions = mConfig.GetLogCountOptions();
        cConfig.cLogCount opt = countOptions.get( mConfig.GetSelectedLogCountIndex() );
        return Long.parseLong( opt.mCount, 10 );
    }


    // This function grabs the boot-logs if they exist
    protected void GenerateBootLogs()
    {
        // Get the permanent tempstorage location
        File store = new File( mTempStorage );
        // Without temp storage nothing is captured; ProcessContinuousLogs retries while mBootLogs
        // is empty.
        if ( store.exists() == false || store.isDirectory() == false )
        {
            Log.i( TAG, "Cannot create boot logs, temp storage does not exist" );
            return;
        }

        // First see if we have any left over boot-up logs that nobody picked up
        File[] curLogs = store.listFiles();
        // Files named Bootup- left from an earlier run are deleted first, so only this capture
        // remains.
        for ( int i = 0; i < curLogs.length; i++ )
        {
            if ( curLogs[i].getName().startsWith( "Bootup-" ) == true )
            {
                Log.i( TAG, "Deleting bootup log " + curLogs[i].getName() );
                curLogs[i].delete();
            }
        }

        List<cStreamingThread> bootThreads = new ArrayList<cStreamingThread>();
        // Two logcat dumps with timestamps, one of the main buffer and one of the kernel buffer;
        // -d makes logcat exit after dumping, which WaitUntilDone relies on.
        bootThreads.add( new cStreamingThread( "logcat -v time -d", "Bootup-logcat", ".txt", this, 0L ) );
        bootThreads.add( new cStreamingThread( "logcat -b kernel -v time -d", "Bootup-kmsg", ".txt", this, 0L ) );

        // Start all of the boot-up threads
        for ( int i = 0; i < bootThreads.size(); i++ )
        {
            // Every thread is started before any is awaited, so both dumps run at the same time.
            cStreamingThread thread = bootThreads.get( i );
            thread.StartLog();
        }

        // Grab the boot-up logs
        for ( int i = 0; i < bootThreads.size(); i++ )
        {
            cStreamingThread thread = bootThreads.get( i );

            thread.WaitUntilDone();

            thread.StopLog();

            // These threads are never added to mStreamingThreads; only their files are kept.
            mBootLogs.addAll( thread.GetLogs( null, null, false ) );
        }
    }


    // Special functions for the cActivity GUI handlers
    protected cConfig.eConfigViews GetSelectedConfigView()
    {
        // Pass-through to the config; requires mConfig to be set.
        return mConfig.GetSelectedConfigView();
    }


    protected void SetSelectedConfigView( cConfig.eConfigViews selection )
    {
        mConfig.SetSelectedConfigView( selection );
    }


    protected List<cConfig.cConfigView> GetConfigViews()
    {
        return mConfig.GetConfigViews();
    }


    protected List<cConfig.cScenario> GetConfigScenarios()
    {
        return mConfig.GetConfigScenarios();
    }


    protected void ClearSelectedScenario()
    {
        mConfig.ClearSelectedScenario();
    }


    protected void SetSelectedScenario( String name )
    {
        mConfig.SetSelectedScenario( name );
    }


    protected String GetSelectedScenario()
    {
        return mConfig.GetSelectedScenario();
    }


    public boolean GetIncludeQshrinkDB()
    {
        return mConfig.GetIncludeQshrinkDB();
    }


    public boolean SetIncludeQshrinkDB( boolean bChecked )
    {
        return mConfig.SetIncludeQshrinkDB( bChecked );
    }


    public boolean GetShowDeletedPackages()
    {
        return mConfig.GetShowDeletedPackages();
    }


    public boolean SetShowDeletedPackages( boolean bChecked )
    {
        return mConfig.SetShowDeletedPackages( bChecked );
    }


    public boolean GetQSHCircularBufferVisible()
    {
        return mConfig.GetQSHCircularBufferVisible();
    }


    public boolean GetQSHCircularBufferEnabled()
    {
        return mConfig.GetQSHCircularBufferEnabled();
    }


    public boolean SetQSHCircularBufferEnabled( boolean bChecked )
    {
        return mConfig.SetQSHCircularBufferEnabled( bChecked );
    }


    public boolean GetShowWarningsVisible()
    {
        return mConfig.GetShowWarningsVisible();
    }


    public boolean GetShowWarningsEnabled()
    {
        return mConfig.GetShowWarningsEnabled();
    }


    public boolean SetShowWarningsEnabled( boolean bChecked )
    {
        return mConfig.SetShowWarningsEnabled( bChecked );
    }


    /**
     * Returns the activity only while it reports itself active; internal code uses mActivity
     * directly instead.
     */
    public cActivity GetActivity()
    {
        if ( mActivity != null && mActivity.IsActive() == true )
            return mActivity;
        else
            return null;
    }


    /**
     * Same as the two-argument form with empty text.
     */
    public void SendNotify( cNotify.eNotificationTypes type )
    {
        SendNotify( type, "" );
    }


    /**
     * DiagTimeout warnings are suppressed when warnings are turned off in the config; with no
     * config, every type is shown.
     */
    public void SendNotify( cNotify.eNotificationTypes type, String text )
    {
        if ( mConfig != null && !GetShowWarningsEnabled() && type == cNotify.eNotificationTypes.DiagTimeout )
        {
             // Notification disabled
             Log.i( TAG, "Not showing warning for " + type );
             return;
        }

        mNotify.SendNotify( type, text );
    }


    public void ReplayUINotifications()
    {
        mNotify.ReplayUINotifications();
    }


    /**
     * Begin and End only bracket the values; InternalThreadError handles writeError, commandError
     * and readError.
     */
    enum eThreadError { Begin, writeError, commandError, readError, End };


    /**
     * Payload for ThreadError messages.
     */
    public class cThreadErrorData
    {
        cService mService;
        eThreadError mType;
        String mName;
    }


    /**
     * Called from streaming threads and the eject receiver; queued so cleanup runs on the handler
     * thread.
     */
    public void ThreadError( eThreadError type, String name )
    {
        Log.i( TAG, "ThreadError " + type.name() + " : " + name );

        Message msg = new Message();
        msg.what = eMsgType.ThreadError.ordinal();
        cThreadErrorData data = new cThreadErrorData();
        data.mService = this;
        data.mType = type;
        data.mName = name;
        msg.obj = data;
        mHandler.sendMessage( msg );
    }


    /**
     * A write error ends a running session or warns that continuous logs stopped, and sets
     * NoSpace. A command or read error stops, flushes and removes every thread with that name and
     * reports it. UpdateActiveLogs then refreshes the UI list.
     */
    protected synchronized void InternalThreadError( eThreadError type, String name )
    {
        Log.i( TAG, "InternalThreadError " + type.name() + " : " + name );

        // Out of disk space
        if ( type == eThreadError.writeError && ( mStorageNotifyStatus != eStorageNotifyStatus.NoSpace ) )
        {
            // Acted on only while the status is not NoSpace, so repeated write errors give one
            // stop and one notice; InternalStartLogging resets the status to OK.
            if ( IsSessionRunning() )
            {
                Log.i( TAG, "Session stopped by thread. No storage available." );

                mStorageNotifyStatus = eStorageNotifyStatus.NoSpace;
                InternalStopLogging();
                SendNotify( cNotify.eNotificationTypes.SessionStoppedNoSpace );
            }
            else
            {
                Log.i( TAG, "Continusous logs stopped. No storage available." );

                mStorageNotifyStatus = eStorageNotifyStatus.NoSpace;
                SendNotify( cNotify.eNotificationTypes.ContinuousLogsStoppedNoSpace );
            }
        }
        // Unable to execute a child command
        else if ( type == eThreadError.commandError )
        {
            Log.i( TAG, "Unable to execute command " + name );

            // Unregister this continuous log
            for ( int i = 0; i < mStreamingThreads.size(); i++ )
            {
                // A thread whose command cannot run is removed so it is not retried; the i-- keeps
                // the next entry from being skipped.
                cStreamingThread thread = mStreamingThreads.get( i );
                if ( thread.GetName().equals( name ) )
                {
                    thread.StopLog();
                    thread.FlushFiles();

                    mStreamingThreads.remove( thread );
                    i--;
                }
            }

            SendNotify( cNotify.eNotificationTypes.CommandFailure, name );
        }
        // Unable to read a file
        else if ( type == eThreadError.readError )
        {
            Log.i( TAG, "Unable to read file " + name );

            for ( int i = 0; i < mStreamingThreads.size(); i++ )
            {
                cStreamingThread thread = mStreamingThreads.get( i );
                if ( thread.GetName().equals( name ) )
                {
                    thread.StopLog();
                    thread.FlushFiles();

                    mStreamingThreads.remove( thread );
                    i--;
                }
            }

            SendNotify( cNotify.eNotificationTypes.ReadFailure, name );
        }

        // Runs for every error type, including an ignored repeat write error.
        UpdateActiveLogs();
    }


    /**
     * Moves the first thread named Diag to index 0 and tells the activity, e.g. [A, Diag, B]
     * becomes [Diag, A, B].
     */
    public void UpdateActiveLogs()
    {
        for ( int i = 0; i < mStreamingThreads.size(); i++ )
        {
            cStreamingThread thread = mStreamingThreads.get( i );
            if ( thread.GetName().equals( "Diag" ) == false )
                continue;

            // this thread is at the wrong index
            if ( i > 0 )
            {
                mStreamingThreads.remove( thread );
                mStreamingThreads.add( 0, thread );
            }
            break;
        }

        if ( mActivity != null )
            mActivity.ActiveLogsChanged();
    }


    /**
     * Boot time is wall time minus elapsedRealtime, e.g. 100000 ms now with 40000 ms since boot
     * gives 60000. A difference over 1000 ms from the stored value counts as a reboot and forgets
     * the stored system PID. A stored PID that differs from the current system process means the
     * framework restarted without a reboot; with an enabled FWRNotification command, that creates
     * a session with no files.
     */
    public void CheckForFWR()
    {
        // compute boot time
        long curBootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        long oldBootTime = mSharedPrefs.getLong( "FWRBootTime", 0 );

        // First run: store the boot time and start without a PID.
        if ( oldBootTime == 0 )
        {
            Log.i( TAG, "FWR no boot time stored" );
            mSharedPrefs.edit().putLong( "FWRBootTime", curBootTime ).commit();
            mSharedPrefs.edit().remove( "FWRSystemPID" ).commit();
        }
        else if ( Math.abs( oldBootTime  - curBootTime ) > 1000 )
        {
            // The 1000 ms tolerance absorbs small clock adjustments between calls.
            Log.i( TAG, "FWR reboot detected" );
            mSharedPrefs.edit().putLong( "FWRBootTime", curBootTime ).commit();
            mSharedPrefs.edit().remove( "FWRSystemPID" ).commit();
        }

        boolean bFWRDetected = false;

        // find the system server PID
        ActivityManager manager = (ActivityManager)getBaseContext().getSystemService( Context.ACTIVITY_SERVICE );
        // Integer.MAX_VALUE asks for every running service the platform reports; the first one in
        // process 'system' gives the PID.
        List<ActivityManager.RunningServiceInfo> rsi = manager.getRunningServices( Integer.MAX_VALUE );
        for ( int i = 0; i < rsi.size(); i++ )
        {
            ActivityManager.RunningServiceInfo info = rsi.get( i );
            if ( "system".equals( info.process ) )
            {
                Log.i( TAG, "system pid " + info.pid );

                long pid = mSharedPrefs.getLong( "FWRSystemPID", 0 );

                if ( pid == 0 )
                    Log.i( TAG, "FWR no pid stored" );
                else if ( pid != info.pid )
                {
                    Log.i( TAG, "FWR pid changed" );
                    bFWRDetected = true;
                }
                else
                    Log.i( TAG, "FWR no pid changed, LK3 restarted" );
    
                // The current PID is stored on every check, so the next check compares against it.
                mSharedPrefs.edit().putLong( "FWRSystemPID", info.pid ).commit();
                break;
            }
        }

        if ( bFWRDetected )
        {
            // Only an enabled setting with an FWRNotification command turns detection into a
            // session.
            boolean bEnabled = false;
            List<cConfig.cConfigOption> list = mConfig.GetConfigSettings();
            for ( int i = 0; i < list.size(); i++ )
            {
                cConfig.cConfigOption config = list.get( i );
                if ( config.mbEnabled == false || config.mConfigType != cConfig.eConfigType.ConfigCmd )
                    continue;

                cConfig.cCommand command = ( (cConfig.cConfigCmd) config ).GetCommand();
                if ( command.mCommandType == cConfig.eCommandType.FWRNotification )
                {
                    bEnabled = true;
                    break;
                }
            }

            if ( bEnabled )
            {
                // call up if possible
                if ( mActivity != null )
                    mActivity.SessionStopping();

                long timestamp = GenerateTimestamp();
                Date date = new Date( timestamp );
                DateFormat df = new SimpleDateFormat( "MM-dd HH:mm" );

                String name = "FrameworkReboot: " + df.format( date );
                List<File> files = new ArrayList<File>();

                GenerateSessionInfo( timestamp, name, files, "qti-logkit.StartLog", "qti-logkit.FWRNotification", "FrameworkReboot" );
            }
        }
    }


    /**
     * Packages the SSR paths gathered by InternalHandleMonitorEvent as one session, once the SSR
     * ticker fires. If the SSRNotification monitor is no longer enabled, they are dropped. The
     * session holds SSRFiles.txt, listing each path, plus the files themselves; an exception is
     * logged and nothing is created.
     */
    protected void InternalCheckForSSR()
    {
        Log.i( TAG, "CheckForSSR" );

        boolean bSSREnabled = false;
        List<cConfig.cConfigOption> list = mConfig.GetConfigSettings();
        for ( int i = 0; i < list.size(); i++ )
        {
            cConfig.cConfigOption config = list.get( i );
            if ( config.mbEnabled == false || config.mConfigType != cConfig.eConfigType.ConfigCmd )
                continue;

            cConfig.cCommand command = ( (cConfig.cConfigCmd) config ).GetCommand();
            if ( command.mCommandType == cConfig.eCommandType.MonitorEvent && command.mName.equals( "SSRNotification" ) )
            {
                bSSREnabled = true;
                break;
            }
        }

        // With SSR monitoring off, pending paths are discarded instead of packaged.
        if ( bSSREnabled == false )
        {
            mSSRFiles.clear();
            return;
        }

        if ( mSSRFiles.isEmpty() )
        {
            Log.i( TAG, "No SSR files" );
            return;
        }

        try
        {
            long timestamp = GenerateTimestamp();
            Date date = new Date( timestamp );
            DateFormat df = new SimpleDateFormat( "MM-dd HH:mm" );
            String name = "SubsystemReset: " + df.format( date );

            // One path per line; mSSRFiles is cleared only after the list is written and copied
            // into the session's files.
            File txt = new File( mTempStorage + "SSRFiles.txt" );
            FileOutputStream fout = new FileOutputStream( txt );
            try
            {
                for ( int i = 0; i < mSSRFiles.size(); i++ )
                {
                    Log.i( TAG, "SSRfile: " + mSSRFiles.get( i ) );
                    fout.write( ( mSSRFiles.get( i ) + "\n" ).getBytes() );
                }
                fout.flush();
            }
            finally
            {
                fout.close();
            }

            // create session to package
            List<File> files = new ArrayList<File>();

            files.add( txt );
            files.addAll( mSSRFiles );
            mSSRFiles.clear();

            GenerateSessionInfo( timestamp, name, files, "qti-logkit.StartLog", "qti-logkit.SSREvent", "SubsystemReset" );
        }
        catch ( Exception e )
        {
            Log.i( TAG, "SSR Exception", e );
        }
    }


    /**
     * Scans the removable card for crash directories when crash notification or collection is
     * enabled. Each all-digit directory has two cookie files that mark notification and collection
     * as done. At most one session is made per call, for the first directory still missing a
     * cookie; packaging and discard call this again for the next one.
     */
    public void InternalCheckForCrashes()
    {
        boolean bNotificationEnabled = false;
        boolean bCollectionEnabled = false;

        List<cConfig.cConfigOption> list = mConfig.GetConfigSettings();
        for ( int i = 0; i < list.size(); i++ )
        {
            cConfig.cConfigOption config = list.get( i );
            if ( config.mbEnabled == false || config.mConfigType != cConfig.eConfigType.ConfigCmd )
                continue;

            cConfig.cCommand command = ( (cConfig.cConfigCmd) config ).GetCommand();
            if ( command.mCommandType == cConfig.eCommandType.CrashNotification )
                bNotificationEnabled = true;
            else if (  command.mCommandType == cConfig.eCommandType.CrashCollection )
                bCollectionEnabled = true;
        }

        // With neither crash command enabled, no cookies are created and nothing is scanned.
        if ( bNotificationEnabled == false && bCollectionEnabled == false )
            return;

        // disable crash polling if no sdcard exists
        String sdcardStr = GetSDCardPath( false );
        if ( sdcardStr == null )
            return;

        File sdcard = new File( sdcardStr );

        // we use the existence of these cookies to enable crash file generation
        try
        {
            // Marker files at the card root are created if absent on every call, before the
            // pending-session check, so they exist even when no crash is processed.
            File cookie = new File( sdcardStr, "rdcookie.txt" );
            if ( cookie.exists() == false )
            {
                Log.i( TAG, "Creating " + cookie.getAbsolutePath() );
                cookie.createNewFile();
            }

            cookie = new File( sdcardStr, "rtcookie.txt" );
            if ( cookie.exists() == false )
            {
                Log.i( TAG, "Creating " + cookie.getAbsolutePath() );
                cookie.createNewFile();
            }
        }
        catch ( Exception e )
        {
            Log.i( TAG, "Exception ", e );
        }

        // A pending session would refuse the crash session; its end checks again.
        if ( mSessionInfo != null )
        {
            // The next scan happens when that session is packaged or discarded.
            Log.i( TAG, "Packaging already in process" );
            return;
        }

        // a cookie file tracks whether a directory has been processed
        File[] entries = sdcard.listFiles();
        // Only directories with all-digit names are treated as crash directories.
        for ( int i = 0; i < entries.length; i++ )
        {
            File subdir = entries[i];

            if ( subdir.isDirectory() == false )
                continue;

            if ( subdir.getName().matches( "[0-9]+" ) == false )
                continue;

            File cookie = new File( subdir.getAbsolutePath(), ".LK3-cookie.txt" );
            // Notification comes before collection: a directory without the notify cookie is
            // reported first, and collection waits for a later call.
            if ( cookie.exists() == false && bNotificationEnabled )
            {
                Log.i( TAG, "Detected new crash item at " + subdir.getAbsolutePath() + "/" );

                try
                {
                    File txt = new File( mTempStorage, subdir.getName() + "-CrashCounted.txt" );
                    FileOutputStream fout = new FileOutputStream( txt );
                    try
                    {
                        String path = subdir.getAbsolutePath() + "/";
                        // Each line after the directory path is 'name,sizeInBytes', e.g.
                        // 'dump.bin,4096'.
                        fout.write( ( path + "\n" ).getBytes() );

                        // Reassigns entries to the subdirectory's listing; the outer loop never
                        // resumes, because this branch ends in return.
                        entries = subdir.listFiles();
                        for ( int j = 0; j < entries.length; j++ )
                            fout.write( ( entries[j].getName() + "," + entries[j].length() + "\n" ).getBytes() );
                        fout.flush();
                    }
                    finally
                    {
                        fout.close();
                    }

                    // create session to package
                    long timestamp = GenerateTimestamp();
                    Date date = new Date( timestamp );
                    DateFormat df = new SimpleDateFormat( "MM-dd HH:mm" );

                    String name = "CrashNotification: " + df.format( date );
                    List<File> files = new ArrayList<File>();

                    files.add( txt );

                    // The cookie is created only after the session exists, so an exception earlier
                    // leaves the directory to be tried again.
                    GenerateSessionInfo( timestamp, name, files, "qti-logkit.StartLog", "qti-logkit.CrashNotification", "CrashNotification" );

                    // mark this directory as processed
                    cookie.createNewFile();
                }
                catch ( Exception e )
                {
                    Log.i( TAG, "Exception ", e );
                }

                return;
            }

            cookie = new File( subdir.getAbsolutePath(), ".LK3-collected-cookie.txt" );
            if ( cookie.exists() == false && bCollectionEnabled )
            {
                Log.i( TAG, "Detected new crash dump at " + subdir.getAbsolutePath() + "/" );

                // call up if possible
                if ( mActivity != null )
                    mActivity.SessionStopped();

                try
                {
                    File txt = new File( mTempStorage, subdir.getName() + "-CrashCollected.txt" );
                    FileOutputStream fout = new FileOutputStream( txt );
                    File[] crashFiles;
                    try
                    {
                        String path = subdir.getAbsolutePath() + "/";
                        fout.write( ( path + "\n" ).getBytes() );

                        crashFiles = subdir.listFiles();
                        for ( int j = 0; j < crashFiles.length; j++ )
                            fout.write( ( crashFiles[j].getName() + "," + crashFiles[j].length() + "\n" ).getBytes() );
                        fout.flush();
                    }
                    finally
                    {
                        fout.close();
                    }

                    // package other crash files
                    List<File> files = new ArrayList<File>();
                    files.add( txt );

                    // A failed copy leaves the collected cookie absent, so the directory is
                    // collected again on a later call, while this session still goes ahead with
                    // the copies that worked.
                    boolean bFailure = false;
                    for ( int j = 0; j < crashFiles.length; j++ )
                    {
                        File src = crashFiles[j];

                        String message = "Collecting crash";
                        String append = "Collecting crash file " + src.getAbsolutePath();
                        if ( mActivity != null )
                            mActivity.GenProgressSpinner( message, append );
                        Log.i( TAG, append );

                        // copy the crash file
                        File dst = new File( mTempStorage, "out-" + subdir.getName() + "-" + src.getName() );
                        // The spinner shows each file while it is copied and is cleared
                        // afterwards.
                        if ( CopyFile( src, dst ) == true )
                            files.add( dst );
                        else
                            bFailure = true;

                        if ( mActivity != null )
                            mActivity.ClearProgressSpinner( message );
                    }

                    // create session to package
                    long timestamp = GenerateTimestamp();
                    Date date = new Date( timestamp );
                    DateFormat df = new SimpleDateFormat( "MM-dd HH:mm" );

                    String name = "CrashCollection: " + df.format( date );

                    GenerateSessionInfo( timestamp, name, files, "qti-logkit.StartLog", "qti-logkit.CrashCollection", "CrashCollection" );

                    // move on to the next directory if muliple exist
                    if ( !bFailure )
                        cookie.createNewFile();
                }
                catch ( Exception e )
                {
                    Log.i( TAG, "Exception ", e );
                }

                return;
            }
        }
    }


    /**
     * Picks the first app-specific external files directory whose emulated flag equals bEmulated
     * and strips the app's Android/data path, leaving the volume root, e.g. '/storage/1234-ABCD/'.
     * Returns null when no volume matches, such as when no removable card is present.
     */
    protected String GetSDCardPath( boolean bEmulated )
    {
        Context context = this;

        try
        {
            // Tries a package context for this app's own package; on failure the service context
            // is used.
            context = createPackageContext( getPackageName(), CONTEXT_INCLUDE_CODE );
        }
        catch ( Exception e )
        {
            Log.i( TAG, "createPackageContext failure", e );
        }

        File[] dirs = context.getExternalFilesDirs( null );
        for ( int i = 0; i < dirs.length; i++ )
        {
            // getExternalFilesDirs reports null for a volume that is not available, so those
            // entries are skipped.
            if ( dirs[i] == null )
                continue;

            if ( Environment.isExternalStorageEmulated( dirs[i] ) != bEmulated )
                continue;

            // The replace keeps the trailing slash, so the result ends in '/' and callers can
            // append names directly.
            return dirs[i].getAbsolutePath().replace( "Android/data/com.qualcomm.qti.logkit/files", "" );
        }

        return null;
    }


    /**
     * Ends any running session as discarded, discards a pending package, stops every streaming
     * thread and returns the UI to home before reparsing. A parse failure keeps the previous
     * config. Continuous logs are then reapplied; stopped threads remain in the list and are found
     * again by name.
     */
    protected void ReloadConfig()
    {
        if ( mSessionStartTime != 0 )
        {
            // add session stop
            long timestamp = GenerateTimestamp();

            List<String> history = new ArrayList<String>();
            history.add( Long.toString( timestamp ) );
            history.add( "0" );
            mHistory.AddHistory( cHistory.eTag.SessionStopped, history );

            // add session discarded log
            mHistory.AddHistory( cHistory.eTag.SessionDiscarded, Long.toString( timestamp ) );
            mSessionStartTime = 0;
            // Zeroed rather than removed; readers default to 0 either way.
            mSharedPrefs.edit().putLong( "qti-logkitDuration", 0 ).commit();
        }

        // discard any packaged data
        if ( mSessionInfo != null )
            DiscardSession();

        // stop all streaming threads
        for ( int i = 0; i < mStreamingThreads.size(); i++ )
        {
            cStreamingThread thread = mStreamingThreads.get( i );
            thread.StopLog();
            thread.FlushFiles();
        }
        UpdateStatusNotification();

        if ( mActivity != null )
            mActivity.ShowHome();

        // Kept so a parse failure can restore the working config.
        cConfig oldConfig = mConfig;
        try
        {
            // Same parse order as onCreate. mbCommandParseErr is cleared only after ParseCommands
            // succeeds, and a failure keeps the config in use.
            mConfig = new cConfig( this );
            mConfig.ParseCommands();
            mbCommandParseErr = false;
            mConfig.ParseConfigs();
        }
        catch ( Exception e )
        {
            mConfig = oldConfig;
            mConfigErr = e.getMessage();
            Log.e( TAG, "Fatal error parsing configs " + mConfigErr );
        }

        ProcessContinuousLogs();
    }


    /**
     * Only refreshes the UI; the list itself is not stored here.
     */
    protected void PackagesUpdated( List<cPackage> result )
    {
        Log.i( TAG, "PackagesUpdated " + result.size() );
        if ( mActivity != null )
            mActivity.PackageStatusChanged();
    }


    // Notification item that appears in the notification pull-down bar
    @SuppressWarnings( "deprecation" )
    protected void UpdateStatusNotification()
    {
        // Rebuilt on every call; the same notification, id -1, also keeps the service in the
        // foreground, and onDestroy cancels that id.
        Notification.Builder builder = new Notification.Builder( this );

        builder.setSmallIcon( R.drawable.icon_mono_24 );
        builder.setStyle( new Notification.MediaStyle().setShowActionsInCompactView( 0 ) );

        // When we click on the notification, we immediately want to go to this activity
        Intent launcher = new Intent( this, cActivity.class );
        launcher.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        launcher.setData( Uri.parse( "qti-logkit://clicknotify/status/onClick" ) );
        // Tapping the body brings back the existing activity via SINGLE_TOP and CLEAR_TOP; the
        // data URI tells this tap apart from the Stop action.
        PendingIntent launchIntent = PendingIntent.getActivity( this, 0, launcher, 0 );
        builder.setContentIntent( launchIntent );

        // Start and stop buttons
        String actionName = null;
        int drawable = 0;
        PendingIntent actionIntent = null;
        // When stopped, the action broadcasts Logging=Start on the automation action; when
        // running, it opens the activity with a Stop URI, so stopping goes through the UI.
        if ( mSessionStartTime == 0 )
        {
            actionName = "Start";
            drawable = R.drawable.play_24;

            builder.setContentTitle( getResources().getString( R.string.StoppedTitle ) );
            builder.setContentText( getResources().getString( R.string.StoppedText ) );

            Intent newI = new Intent( "com.qualcomm.qti.logkit.intent.action.cAutomation.Automation" );
            newI.putExtra( "Logging", actionName );
            actionIntent = PendingIntent.getBroadcast( this, 0, newI, 0 );
        }
        else
        {
            actionName = "Stop";
            drawable = R.drawable.stop_24;

            builder.setContentTitle( getResources().getString( R.string.RunningTitle ) );
            builder.setContentText( getResources().getString( R.string.RunningText ) );

            Intent newI = new Intent( this, cActivity.class );
            newI.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            newI.setData( Uri.parse( "qti-logkit://clicknotify/status/" + actionName ) );
            actionIntent = PendingIntent.getActivity( this, 0, newI, 0 );
        }

        Notification.Action.Builder actionBuilder = new Notification.Action.Builder( drawable,
                                                                                      actionName, actionIntent );
        builder.addAction( actionBuilder.build() );

        // Set the notification manager
        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the notification from being swiped away or cleared with the others.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        NotificationManager notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
        notificationManager.notify( -1, notification );
        startForeground( -1, notification );
    }


    /**
     * Runs about every 5 s on the handler thread. It refreshes storage locations, raises a
     * low-space warning once per session start, restarts continuous logs after a NoSpace stop once
     * space returns, and broadcasts active logs and triggers to the controller. It then refreshes
     * the notification and schedules itself again.
     */
    protected void UpdateStorageStatusTicker()
    {
        // regenerate storage locations
        UpdateSdcard();

        // check for low/no disk space conditions
        cConfig.cPath info = GetSelectedStorageInfo();
        if ( info != null )
        {
            cActivity.cDiskStats diskStatus = new cActivity.cDiskStats( info.mPath );
            // Converts bytes to whole megabytes for comparison with mLowStorageThreshold, e.g.
            // 524288000 bytes gives 500.
            long availableSpace = diskStatus.mAvailableSpace / 1024 / 1024;

            // LowSpace fires only from OK, so it is sent at most once after each session start.
            if ( ( availableSpace <= info.mLowStorageThreshold ) && ( mStorageNotifyStatus == eStorageNotifyStatus.OK ) )
            {
                Log.i( TAG, "Session running low on storage space: " + availableSpace + " mb remaining" );
                mStorageNotifyStatus = eStorageNotifyStatus.LowSpace;
                SendNotify( cNotify.eNotificationTypes.LowSpace, cActivity.BytesToString( diskStatus.mAvailableSpace ) );
            }
            else if ( ( availableSpace > 0 ) && ( mStorageNotifyStatus == eStorageNotifyStatus.NoSpace ) )
            {
                Log.i( TAG, "Restarting continuous logs stopped because of no space" );

                // reinitialize all continuous logs on new filesystem for persistent storage
                ProcessContinuousLogs();
            }
        }

        // send information to controller
        String CONTROLLER_ACTION = "com.qualcomm.qti.logkit.controller.intent.action.Controller";
        // Broadcast carries Action=LogkitInfo plus two name lists, sent only to the current user.
        Intent intent = new Intent( CONTROLLER_ACTION );
        intent.putExtra( "Action", "LogkitInfo" );

        ArrayList<String> active = new ArrayList<String>();
        Iterator<cStreamingThread> iterator = mStreamingThreads.iterator();
        while ( iterator.hasNext() )
        {
            active.add( iterator.next().GetName() );
        }
        intent.putStringArrayListExtra( "ActiveLogs", active );

        active = new ArrayList<String>();
        // Triggers are enabled settings whose command types start sessions from outside events.
        Iterator<cConfig.cConfigOption> iterator2 = mConfig.GetConfigSettings().iterator();
        while ( iterator2.hasNext() )
        {
            cConfig.cConfigOption option = iterator2.next();
            if ( option.mbEnabled == false || option.mConfigType != cConfig.eConfigType.ConfigCmd )
                continue;

            cConfig.cCommand command = ( (cConfig.cConfigCmd) option ).GetCommand();
            if ( command.mCommandType == cConfig.eCommandType.CrashNotification ||
                 command.mCommandType == cConfig.eCommandType.MonitorEvent ||
                 command.mCommandType == cConfig.eCommandType.DropboxNotification ||
                 command.mCommandType == cConfig.eCommandType.FWRNotification ||
                 command.mCommandType == cConfig.eCommandType.CrashCollection )
            {
                active.add( option.mName );
            }
        }
        intent.putStringArrayListExtra( "ActiveTriggers", active );

        sendBroadcastAsUser( intent, android.os.Process.myUserHandle() );

        // Update the notification bar
        UpdateStatusNotification();

        // rescan again in 5 seconds
        long next = SystemClock.uptimeMillis() + ( 5000 - ( SystemClock.uptimeMillis() % 1000 ) );
        // At uptime 12345 ms, next = 12345 + (5000 - 345) = 17000.
        mStorageStatusHandler.postAtTime( mStorageStatusTicker, next );
    }


    /**
     * msg.what carries these ordinals only within this process, so the posting code and the
     * handler always agree; Begin and End are never posted here.
     */
    enum eMsgType
    {
        Begin, StartLogging, StopLogging, ButtonPress, OnSocketConnected, MonitorEventFired, ProcessContinuousLogs,
        PackageSession, DiscardSession, ThreadError, PackageStateChanged, DropboxEventFired, FlushQSHBuf, UpdateStorageStatusTicker,
        CheckForCrashes, CheckForSSR, End
    };
}
