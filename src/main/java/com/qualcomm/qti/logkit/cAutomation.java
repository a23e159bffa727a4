/*
 * Receives two broadcast actions on behalf of cService and turns them into calls on it, so that
 * senders holding the permission can drive logging without the UI. The constructor registers the
 * receiver, and Unregister removes it for both actions at once. The list action logs every visible
 * option and setting as an ID of the form "Configs/heading/name" or "Settings/heading/name", and
 * the main action accepts those IDs in its extras. The main action checks its extras in a fixed
 * order (Logging, SwitchOn/SwitchOff, Button, Picker, then Package), and each of the first four
 * returns once it is handled. After that, every extra key is scanned for Discard and GetState.
 */
package com.qualcomm.qti.logkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class cAutomation extends BroadcastReceiver
{
    public static final String TAG = new String ("qti-logkit.cAutomation");
    // Only senders holding this signature permission (the app itself, and apps signed with its key) reach the receiver
    public static final String PERMISSION = "com.qualcomm.qti.logkit.permission.AUTOMATION";
    /**
     * Set once in the constructor; every action reads its options from this service and sends its
     * commands to it.
     */
    protected cService mService = null;

    public cAutomation(cService service)
    {
        Log.i(TAG, "constructor run");
        mService = service;
        IntentFilter filter = new IntentFilter("com.qualcomm.qti.logkit.intent.action.cAutomation.Automation");
        // A null scheduler Handler means onReceive runs on the service's main thread for both
        // actions.
        mService.registerReceiver(this, filter, PERMISSION, null);
        filter = new IntentFilter("com.qualcomm.qti.logkit.intent.action.cAutomation.AutomationList");
        mService.registerReceiver(this, filter, PERMISSION, null);
    }

    public void Unregister()
    {
        Log.i(TAG, "Unregister() run");
        // A single call removes both registrations; a second call throws IllegalArgumentException
        // because the receiver is no longer registered.
        mService.unregisterReceiver(this);
    }

    public void onReceive(Context context, Intent intent)
    {
        Log.i(TAG, "onReceive() intent " + intent);
        String action = intent.getAction();
        // An intent without an action is ignored.
        if (action == null)
        {
            return;
        }
        if (action.equals("com.qualcomm.qti.logkit.intent.action.cAutomation.AutomationList"))
        {
            List<String> SwitchIDs = new ArrayList<String>();
            List<String> ButtonIDs = new ArrayList<String>();
            List<cConfig.cConfigOption> configs = mService.GetConfigLogOptions();
            // Only visible options get IDs, and any option whose type is not "Button" is listed as
            // a switch.
            for (int i = 0; i < configs.size(); ++i)
            {
                if (configs.get(i).mbVisible)
                {
                    String ID = "Configs/" + configs.get(i).mHeading + "/" + configs.get(i).mName;
                    if (configs.get(i).mType.equals("Button"))
                    {
                        ButtonIDs.add(ID);
                    }
                    else
                    {
                        SwitchIDs.add(ID);
                    }
                }
            }
            List<cConfig.cConfigOption> settings = mService.GetConfigSettings();
            for (int i = 0; i < settings.size(); ++i)
            {
                if (settings.get(i).mbVisible)
                {
                    String ID = "Settings/" + settings.get(i).mHeading + "/" + settings.get(i).mName;
                    if (settings.get(i).mType.equals("Button"))
                    {
                        ButtonIDs.add(ID);
                    }
                    else
                    {
                        SwitchIDs.add(ID);
                    }
                }
            }
            Log.i(TAG, "Found " + ButtonIDs.size() + " Button automation-IDs:");
            for (int i = 0; i < ButtonIDs.size(); ++i)
            {
                Log.i(TAG, "   automation-ButtonID: " + ButtonIDs.get(i));
            }
            Log.i(TAG, "Found " + SwitchIDs.size() + " Switch automation-IDs:");
            for (int i = 0; i < SwitchIDs.size(); ++i)
            {
                Log.i(TAG, "   automation-SwitchID: " + SwitchIDs.get(i));
            }
            // The two picker IDs are fixed, one for storage and one for log size, named by
            // headings from string resources; a Picker extra must add "-" and a value to one of
            // them.
            Log.i(TAG, "Found 2 Picker automation-IDs:");
            Log.i(TAG, "   automation-PickerID: Settings/" + mService.getResources().getString(R.string.StorageHeading));
            Log.i(TAG, "   automation-PickerID: Settings/" + mService.getResources().getString(R.string.LogSizeHeading));
        }
        else if (action.equals("com.qualcomm.qti.logkit.intent.action.cAutomation.Automation"))
        {
            // Logging takes precedence over every other extra. Start and Stop/Pause do nothing
            // when the session is already in the requested state, and any Logging value returns
            // here, whatever its text.
            String logging = intent.getStringExtra("Logging");
            if ( logging != null)
            {
                if ( logging.equals("Start") )
                {
                    Log.i(TAG, "automation broadcast received Logging Start");
                    if (!mService.IsSessionRunning())
                    {
                        mService.StartLoggingSession();
                    }
                }
                else if ((logging.equals("Stop")) || (logging.equals("Pause")))
                {
                    Log.i(TAG, "automation broadcast received Logging Stop/Pause");
                    if (mService.IsSessionRunning())
                    {
                        mService.StopLoggingSession();
                    }
                }
                else
                {
                    Log.i(TAG, "automation Logging value not found - " + logging);
                }
                return;
            }

            String SwitchID = intent.getStringExtra("SwitchOn");
            String SwitchOff = intent.getStringExtra("SwitchOff");
            if ((SwitchID != null) || (SwitchOff != null))
            {
                // SwitchOn takes precedence when both extras are given
                boolean bSwitchOn = SwitchID != null;
                // When both extras are given, SwitchOn wins; otherwise the SwitchOff ID is used
                // with bSwitchOn false.
                if (SwitchID == null)
                {
                    SwitchID = SwitchOff;
                }
                Log.i(TAG, "automation broadcast received Switch " + SwitchID + " " + bSwitchOn);

                // The ID is cut at every slash, so "Configs/Heading/Name" gives ["Configs",
                // "Heading", "Name"]; a heading or name that contains a slash yields more than
                // three parts and matches nothing.
                List<String> parts = new ArrayList<String>();
                int index = SwitchID.indexOf("/");
                while (index != -1)
                {
                    parts.add(SwitchID.substring(0, index));
                    SwitchID = SwitchID.substring(index + 1);
                    index = SwitchID.indexOf("/");
                }
                parts.add(SwitchID);
                if (parts.size() == 3 && parts.get(0).equals("Configs"))
                {
                    List<cConfig.cConfigOption> configs = mService.GetConfigLogOptions();
                    for (int i = 0; i < configs.size(); ++i)
                    {
                        // Only a visible option of type Switch with the same heading and name
                        // matches. The first match is set, and i is its position in the full list,
                        // invisible entries included.
                        if ((configs.get(i).mbVisible
                                && configs.get(i).mType.equals("Switch"))
                                && (configs.get(i).mHeading.equals(parts.get(1))
                                && configs.get(i).mName.equals(parts.get(2))))
                        {
                            mService.SetConfigLogOption(i, bSwitchOn);
                            return;
                        }
                    }
                }
                else if (parts.size() == 3 && parts.get(0).equals("Settings"))
                {
                    List<cConfig.cConfigOption> settings = mService.GetConfigSettings();
                    for (int i = 0; i < settings.size(); ++i)
                    {
                        if ((settings.get(i).mbVisible
                                && settings.get(i).mType.equals("Switch"))
                                && (settings.get(i).mHeading.equals(parts.get(1))
                                && settings.get(i).mName.equals(parts.get(2))))
                        {
                            mService.SetConfigSetting(i, bSwitchOn);
                            return;
                        }
                    }
                }
                // Reached for a wrong prefix, a wrong part count, or when no switch matches.
                Log.i(TAG, "automation Logging SwitchID not found " + SwitchID);
                return;
            }

            // Button IDs use the same three-part form; an ID that matches nothing returns without
            // any log line.
            String ButtonID = intent.getStringExtra( "Button" );
            if ( ButtonID != null)
            {
                List<String> parts = new ArrayList<String>();
                int index = ButtonID.indexOf("/");
                while (index != -1)
                {
                    parts.add(ButtonID.substring(0, index));
                    ButtonID = ButtonID.substring(index + 1);
                    index = ButtonID.indexOf("/");
                }
                parts.add(ButtonID);
                if (parts.size() == 3 && parts.get(0).equals("Configs"))
                {
                    List<cConfig.cConfigOption> configs = mService.GetConfigLogOptions();
                    for (int i = 0; i < configs.size(); ++i)
                    {
                        if (((configs.get(i).mbVisible
                        && configs.get(i).mType.equals("Button"))
                        && (configs.get(i).mHeading.equals(parts.get(1))
                        && configs.get(i).mName.equals(parts.get(2)))))
                        {
                            // i is the index of the matching entry in the full list returned by
                            // GetConfigLogOptions.
                            mService.HandleButtonPress(i);
                            return;
                        }
                    }
                }
                else if (parts.size() == 3 && parts.get(0).equals("Settings"))
                {
                    List<cConfig.cConfigOption> settings = mService.GetConfigSettings();
                    for (int i = 0; i < settings.size(); ++i)
                    {
                        if ((settings.get(i).mbVisible
                                && settings.get(i).mType.equals("Button"))
                                && (settings.get(i).mHeading.equals(parts.get(1))
                                && settings.get(i).mName.equals(parts.get(2))))
                        {
                            mService.HandleButtonPress(i);
                            return;
                        }
                    }
                }
                return;
            }

            String PickerID = intent.getStringExtra( "Picker" );
            if ( PickerID != null)
            {
                // The value starts after the first hyphen, so "Settings/<heading>-<value>" splits
                // into the picker ID and its value; the value may contain hyphens, but the heading
                // must not.
                int index = PickerID.indexOf("-");
                if (index != -1)
                {
                    String value = PickerID.substring(index+1);
                    PickerID = PickerID.substring(0, index);

                    List<String> parts = new ArrayList<String>();
                    index = PickerID.indexOf("/");
                    while (index != -1)
                    {
                        parts.add(PickerID.substring(0, index));
                        PickerID = PickerID.substring(index + 1);
                        index = PickerID.indexOf("/");
                    }
                    parts.add(PickerID);
                    // parts always holds at least one element, so get(0) cannot fail even for an
                    // ID without slashes.
                    if (parts.get(0).equals("Settings"))
                    {
                        if ((parts.size() >= 2) && (parts.get(1).equals(mService.getResources().getString(R.string.StorageHeading))))
                        {
                            List<cConfig.cPath> storageInfo = mService.GetStorageOptions();
                            for (int i = 0; i < storageInfo.size(); ++i)
                            {
                                cConfig.cPath path = storageInfo.get(i);
                                // A storage option is matched by its name mName, not by its path.
                                if (path.mName.equals(value))
                                {
                                    mService.SetSelectedStorage(path);
                                    return;
                                }
                            }
                            Log.i(TAG, "Cannot find matching storage - " + value);
                            return;
                        }
                        else if ((parts.size() >= 2) && (parts.get(1).equals(mService.getResources().getString(R.string.LogSizeHeading))))
                        {
                            List<cConfig.cLogSize> logSizes = mService.GetLogSizeOptions();
                            for (int i = 0; i < logSizes.size(); ++i)
                            {
                                cConfig.cLogSize size = logSizes.get(i);
                                // Log sizes are matched by their mSize text and selected by their
                                // position in the list.
                                if (size.mSize.equals(value))
                                {
                                    mService.SetSelectedLogSizeIndex(i);
                                    return;
                                }
                            }
                            Log.i(TAG, "Cannot find matching log size - " + value);
                            return;
                        }
                    }
                    // Reached when the prefix is not Settings or the heading is neither picker
                    // heading.
                    Log.i(TAG, "Cannot find picker item " + parts);
                }
                else
                {
                    Log.i(TAG, "cannot find hyphen in " + PickerID);
                }
                return;
            }
            // Package takes "name-storage": for example, "trace1-X" packages the pending session
            // under the name "trace1" into the path of the storage option named "X".
            String PackageID = intent.getStringExtra( "Package" );
            if ( PackageID != null)
            {
                Log.i(TAG, "Package " + PackageID);
                int index = PackageID.indexOf("-");
                if (index == -1)
                {
                    Log.i(TAG, "cannot find hyphen in " + PackageID);
                    return;
                }
                String value = PackageID.substring(index+1);
                PackageID = PackageID.substring(0, index);
                String path = null;
                List<cConfig.cPath> storageInfo = mService.GetStorageOptions();
                // The loop has no break, so if several options share the name, the last one's path
                // is used.
                for (int i = 0; i < storageInfo.size(); ++i)
                {
                    cConfig.cPath tmppath = storageInfo.get(i);
                    if (tmppath.mName.equals(value))
                    {
                        path = tmppath.mPath;
                    }
                }
                if (path == null)
                {
                    Log.i(TAG, "cannot find matching path for " + value);
                    return;
                }
                cService.cSessionInfo sessionInfo = mService.GetPrePackageDetails();
                // Packaging needs the pending session details; without them, nothing is packaged.
                if (sessionInfo == null)
                {
                    Log.i(TAG, "no package dialog present");
                    return;
                }
                // The name is stored in the pending session info before PackageSession is called
                // with the chosen path.
                sessionInfo.mName = PackageID;
                mService.PackageSession(path);
            }

            // This scan runs for every Automation intent that reaches this point, including one
            // that has just handled Package. It acts on key presence, so Discard and GetState are
            // triggered whatever their value.
            Bundle extras = intent.getExtras();
            if ( extras != null )
            {
                Set<String> extra_keys = extras.keySet();
                if ( extra_keys != null )
                {
                    Iterator<String> key_iterator = extra_keys.iterator();
                    while ( key_iterator.hasNext() )
                    {
                        String key = key_iterator.next();
                        // getString returns null for a value that is not a String, and such keys
                        // land in the key-only log branch below.
                        String value = extras.getString( key );

                        if (key.equals("Discard"))
                        {
                            Log.i(TAG, "Discard");
                            mService.DiscardSession();
                        }
                        else if (key.equals("GetState"))
                        {
                            String state = mService.GetState().name();
                            Log.i(TAG, "GetState " + state);
                            Bundle ret = new Bundle();
                            ret.putString("State", state);
                            // The result bundle reaches the sender only when the intent was sent
                            // as an ordered broadcast.
                            setResultExtras(ret);
                        }
                        else if ( ( value == null ) || ( value.equals( "" ) ) )
                        {
                            Log.i(TAG, "automation broadcast received Key: " + key);
                        }
                        else
                        {
                            Log.i(TAG, "automation broadcast received Key: " + key + " Value " + value);
                        }
                    }
                }
            }
        }
    }
};
