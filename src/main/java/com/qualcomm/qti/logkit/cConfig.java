/*
 * Loads the service's command definitions and its logging configuration from XML, keeps the user's
 * later choices in the default SharedPreferences, and serves both to the service through
 * synchronized getters and setters. The calls must run in order: construct, then ParseCommands to
 * fill mCommands, then ParseConfigs, which runs ParseConfig on each config file found, fills
 * defaults for anything no file defined, and restores persisted selections. Each persisted value
 * is stored under a key built from the XML attributes that produced it, so changing an entry in
 * the XML starts it over from its XML default. Selecting a scenario switches log options on or off
 * and adds options that exist only for that scenario. Setters write the new value to preferences
 * at once and, when the service has a history object, record the change there.
 */
package com.qualcomm.qti.logkit;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;

/**
 * cConfig class to hold the service configuration settings.
 */
public class cConfig {
    private static final String TAG = "qti-logkit.cConfig";
    /**
     * Owning service, required by the constructor. It supplies resources and the package name for
     * command lookup, serves as the context for preferences, and receives icon notifications, file
     * monitor events and config-change history entries.
     */
    protected cService mParent = null;
    protected SharedPreferences mSharedPrefs = null;

    /**
     * Version and name from the LogKitConfiguration root; ParseConfig sets them only after a file
     * parses to its end, so they hold the values of the last file that completed.
     */
    protected String mVersion = null;
    protected String mName = null;
    /**
     * Version and name read from the LogKitCommands root of the commands XML, when that element is
     * present.
     */
    protected String mCommandVersion = null;
    protected String mCommandName = null;
    /**
     * Stays null until ParseCommands runs; ParseUIElementCmd, ParseUIElementCmdSetting and
     * cConfigCmd.GetCommand all search this list by name, so commands must be parsed before any
     * config.
     */
    protected List<cCommand> mCommands;
    /**
     * Null means no config has defined storage yet: ParseConfig treats a non-null list as a second
     * definition and throws, and ParseConfigs fills in defaults only while it is still null.
     * mLogSizes, mLogCounts, mModemFormats and mConfigViews follow the same rule.
     */
    protected List<cPath> mStorageLocations = null;
    protected String mStorageSelected = null;
    /**
     * Preference key built by ParseConfigs from every storage entry and the default selection;
     * SetSelectedStorageName writes the chosen name under it.
     */
    protected String mStorageLocationKey = null;
    protected List<cLogSize> mLogSizes = null;
    /**
     * Index into mLogSizes, not a size value; SetSelectedLogSizeIndex keeps it within the list
     * bounds.
     */
    protected int mLogSelectedSizeIndex = 0;
    protected String mLogSizeKey = null;
    protected List<cLogCount> mLogCounts = null;
    protected int mLogSelectedCountIndex = 0;
    protected String mLogCountKey = null;
    protected List<cModemFormat> mModemFormats = null;
    protected int mSelectedModemFormatIndex = 0;
    protected String mModemFormatKey = null;

    /**
     * Log options from every parsed config in parse order; while a scenario is selected, the
     * options that belong only to that scenario are appended here as well, which shifts nothing
     * before them but extends the index range.
     */
    protected List<cConfigOption> mLogOptions = null;
    protected List<cConfigOption> mSettings = null;
    /**
     * Submenu headings gathered from all files, kept separately for the log and settings menus; a
     * heading already present, by key and name, is not added again.
     */
    protected List<cConfigHeading> mLogHeadings = null;
    protected List<cConfigHeading> mSettingHeadings = null;
    protected String mScenariosKey = null;
    /**
     * Scenarios, their items (which existing log options a scenario turns on) and their zip items
     * (options that exist only inside a scenario) accumulate across all parsed files.
     */
    protected List<cScenario> mScenarios = null;
    protected List<cScenarioItem> mScenarioItems = null;
    protected List<cScenarioZipItem> mScenarioZipItems = null;
    /**
     * Name of the chosen scenario, or null; during parsing it takes the first scenario seen or any
     * marked Selected, and ParseConfigs may then replace or clear it.
     */
    protected String mScenarioSelected = null;
    protected String mConfigViewKey = null;
    protected List<cConfigView> mConfigViews = null;
    /**
     * Starts as the view chosen in XML or LogView by default, then ParseConfigs replaces it with
     * the persisted name.
     */
    protected eConfigViews mConfigViewSelected = null;
    /**
     * These flags start from the defaults here, may be overwritten by the matching XML elements,
     * and several are then overwritten again from preferences in ParseConfigs.
     */
    protected eAutoPackage mAutoPackage = eAutoPackage.False;
    protected boolean mbAutoZip = true;
    protected boolean mbAutoLaunch = true;
    protected boolean mbIncludeQshrinkDB = true;
    protected boolean mbShowDeletedPackages = true;
    protected boolean mbQSHCircularBufferVisible = false;
    protected boolean mbQSHCircularBufferEnabled = false;
    protected boolean mbShowWarningsVisible = false;
    protected boolean mbShowWarningsEnabled = false;
    protected long mMaxDeletedPackages = 100;

    /**
     * Created by the first cDropboxNotify built and shared by all later ones, so at most one
     * receiver exists per cConfig.
     */
    protected cDropboxReceiver mDropboxReceiver = null;

    /**
     * Begin and End bracket the real views; SetSelectedConfigView compares ordinals against them
     * to reject anything outside LogView and ScenarioView.
     */
    enum eConfigViews {
        Begin,
        LogView,
        ScenarioView,
        End
    }

    /**
     * Set from the bEnable attribute of the AutoPackage element; any unrecognised text gives
     * False.
     */
    enum eAutoPackage {
        Begin,
        False,
        True,
        Events,
        End
    }

    /**
     * Resolved by exact name through valueOf, so a Format attribute must match a constant's
     * spelling and case or construction throws.
     */
    enum eModemLogFormat {
        Begin,
        QMDL,
        ISF,
        End
    }

    /**
     * One selectable modem log format; the custom size attribute is given in MiB and stored in
     * bytes, with 0 meaning none was given.
     */
    public class cModemFormat {
        public cModemFormat(String name, String size, boolean bBufferOnData) {
            mFormat = eModemLogFormat.valueOf(name);
            mbBufferOnData = bBufferOnData;
            if (size == null) {
                mCustomLogSize = 0;
            }
            else {
                 // Example: size "16" gives 16 * 1024 * 1024 = 16777216 bytes; a non-numeric value
                 // throws NumberFormatException up through the parser.
                 mCustomLogSize = Long.parseLong(size, 10) * 1024 * 1024;
            }
        }

        eModemLogFormat mFormat;
        boolean mbBufferOnData;
        long mCustomLogSize;
    }

    /**
     * Storage location; the threshold text must parse as a base-10 long or the constructor throws,
     * which aborts the file being parsed.
     */
    public class cPath {
        public cPath(String name, String path, String lowStorageThreshold) {
            mName = name;
            mPath = path;
            mLowStorageThreshold = Long.parseLong(lowStorageThreshold, 10);
        }

        String mName;
        String mPath;
        long mLowStorageThreshold;
    }

    public class cLogSize {
        public cLogSize(String size) {
            mSize = size;
        }

        String mSize;
    }

    public class cLogCount {
        public cLogCount(String count) {
            mCount = count;
        }

        String mCount;
    }

    /**
     * Scenario shown to the user; mIcon may be null when the icon could not be loaded.
     */
    public class cScenario {
        public cScenario(String name, Bitmap icon) {
            mName = name;
            mIcon = icon;
        }

        /**
         * Equality uses the name only, so mScenarios.contains finds any scenario with the same
         * name whatever its icon.
         */
        public boolean equals(Object object) {
            if (!(object instanceof cScenario)) {
                return false;
            }
            cScenario second = (cScenario) object;
            if (!this.mName.equals(second.mName)) {
                return false;
            }
            return true;
        }

        public String mName;
        public Bitmap mIcon;
    }

    /**
     * Links a scenario to an existing log option by submenu heading and option name;
     * SetSelectedScenario turns on each option so named.
     */
    public class cScenarioItem {
        public cScenarioItem(String scenarioName, String configSubmenu, String configName) {
            mScenarioName = scenarioName;
            mConfigSubmenu = configSubmenu;
            mConfigName = configName;
        }

        /**
         * All three names must match; ParseConfig uses this to reject the same item appearing
         * twice in one scenario.
         */
        public boolean equals(Object object) {
            if (!(object instanceof cScenarioItem)) {
                return false;
            }
            cScenarioItem second = (cScenarioItem) object;
            if (!this.mScenarioName.equals(second.mScenarioName)) {
                return false;
            }
            if (!this.mConfigSubmenu.equals(second.mConfigSubmenu)) {
                return false;
            }
            if (!this.mConfigName.equals(second.mConfigName)) {
                return false;
            }
            return true;
        }

        public String mScenarioName;
        public String mConfigSubmenu;
        public String mConfigName;
    }

    /**
     * An option that exists only inside a scenario; it joins mLogOptions while its scenario is
     * selected and is removed again by ClearSelectedScenario.
     */
    public class cScenarioZipItem {
        public cScenarioZipItem(String scenarioName, cConfigOption option) {
            mScenarioName = scenarioName;
            mOption = option;
        }

        /**
         * Compares scenario name and the option through cConfigOption.equals, which means by
         * heading and option name.
         */
        public boolean equals(Object object) {
            if (!(object instanceof cScenarioZipItem)) {
                return false;
            }
            cScenarioZipItem second = (cScenarioZipItem) object;
            if (!this.mScenarioName.equals(second.mScenarioName)) {
                return false;
            }
            if (!this.mOption.equals(second.mOption)) {
                return false;
            }
            return true;
        }

        public String mScenarioName;
        public cConfigOption mOption;
    }

    /**
     * Tells what kind of option an entry is; GetDropboxConfig uses ConfigCmd to know an option can
     * be cast to cConfigCmd.
     */
    enum eConfigType {
        Begin,
        ConfigCmd,
        ConfigDMC,
        ConfigSecondaryDMC,
        ConfigCustomDMCPath,
        End
    }

    /**
     * Submenu heading; mKey is the preference key that holds its persisted enabled state.
     */
    public class cConfigHeading {
        public cConfigHeading(String key, String name, boolean bEnabled) {
            mKey = key;
            mName = name;
            mbEnabled = bEnabled;
        }

        /**
         * Two headings are equal when both key and name match; the key already embeds the name and
         * Enable text.
         */
        public boolean equals(Object object) {
            if (!(object instanceof cConfigHeading)) {
                return false;
            }
            cConfigHeading second = (cConfigHeading) object;
            if (!this.mKey.equals(second.mKey)) {
                return false;
            }
            if (!this.mName.equals(second.mName)) {
                return false;
            }
            return true;
        }

        public String mKey;
        public String mName;
        public boolean mbEnabled;
    }

    /**
     * One view listed in the ConfigView block; valueOf requires the Type text to name an
     * eConfigViews constant exactly.
     */
    public class cConfigView {
        public cConfigView(String type, boolean bIsVisible) {
            mViewType = eConfigViews.valueOf(type);
            mbVisible = bIsVisible;
        }

        eConfigViews mViewType;
        boolean mbVisible;
    }

    /**
     * Base for every log and settings option. Its enabled flag starts from the persisted
     * preference, and on builds whose type is not userdebug an option marked userdebug-only is
     * forced off and grayed out.
     */
    public class cConfigOption {
        public cConfigOption(String key, String heading, String name,
                boolean bVisible, boolean bEnabled, eConfigType configType, String type,
                int onInterval, boolean bOnStart, boolean bOnStop,
                boolean bUserdebug, String customLogSize) {
            mKey = key;
            // A missing submenu becomes the text "null", so options declared before any Submenu
            // still have a heading that equals and scenario matching can compare.
            if (heading == null)
                mHeading = "null";
            else
                mHeading = heading;
            mName = name;
            mbVisible = bVisible;
            mbEnabled = bEnabled;
            mConfigType = configType;
            mOnInterval = onInterval;
            mbOnStart = bOnStart;
            mbOnStop = bOnStop;
            // Options with no Type default to a switch control.
            if (type == null)
                mType = "Switch";
            else
                mType = type;
            String buildtype = Build.TYPE;
            mbGrayedOut = false;
            // Example: on a build whose Build.TYPE is "user", an option with Userdebug="true" ends
            // up disabled and grayed out even if its persisted value was true.
            if (!buildtype.equals("userdebug") && bUserdebug) {
                mbEnabled = false;
                mbGrayedOut = true;
            }
            if (customLogSize == null) {
                mCustomLogSize = 0;
            }
            else {
                // Same MiB to bytes conversion as cModemFormat: "2" becomes 2097152.
                mCustomLogSize = Long.parseLong(customLogSize, 10) * 1024 * 1024;
            }
        }

        /**
         * Equality uses heading and name only; the duplicate checks in ParseConfig and the add and
         * remove calls in the scenario methods all match options this way, ignoring key and type.
         */
        public boolean equals(Object object) {
            if (!(object instanceof cConfigOption)) {
                return false;
            }
            cConfigOption second = (cConfigOption) object;
            if (!this.mHeading.equals(second.mHeading)) {
                return false;
            }
            if (!this.mName.equals(second.mName)) {
                return false;
            }
            return true;
        }

        public String mKey;
        public String mHeading;
        public String mName;
        public boolean mbVisible;
        public boolean mbEnabled;
        public eConfigType mConfigType;
        public int mOnInterval;
        public boolean mbOnStart;
        public boolean mbOnStop;
        public String mType;
        public boolean mbGrayedOut;
        public long mCustomLogSize;
    }

    /**
     * Option that runs a named command; the command is looked up in mCommands by name when needed.
     */
    public class cConfigCmd extends cConfigOption {

        /**
         * Short form used by the settings parser: no interval, run on start, not on stop.
         */
        public cConfigCmd(String key, String heading, String name, String commandName,
                boolean bVisible, boolean bEnabled, String type,
                boolean bUserdebug, String customLogSize) {
            super(key, heading, name, bVisible, bEnabled, eConfigType.ConfigCmd, type,
                  0, true, false, bUserdebug, customLogSize);
            mCommandName = commandName;
        }

        public cConfigCmd(String key, String heading, String name, String commandName,
                boolean bVisible, boolean bEnabled, String type,
                int onInterval, boolean bOnStart, boolean bOnStop,
                boolean bUserdebug, String customLogSize) {
            super(key, heading, name, bVisible, bEnabled, eConfigType.ConfigCmd, type,
                  onInterval, bOnStart, bOnStop, bUserdebug, customLogSize);
            mCommandName = commandName;
        }

        /**
         * Linear search of mCommands by name; returns the first match or null when no command has
         * that name.
         */
        public cCommand GetCommand() {
            for (int x = 0; x < mCommands.size(); x++) {
                cCommand command = mCommands.get(x);
                if (command.mName.equals(mCommandName))
                    return command;
            }
            return null;
        }

        public String mCommandName;
    }

    /**
     * Option backed by a file path; for files found in a zip the path holds the zip path and the
     * entry name joined by a slash.
     */
    public class cConfigDMC extends cConfigOption {

        public cConfigDMC(String key, String heading, String name, String path,
                boolean bVisible, boolean bEnabled, eConfigType configType, String type,
                boolean bUserdebug) {
            super(key, heading, name, bVisible, bEnabled, configType, type, 0, true, false,
                   bUserdebug, null);
            mPath = path;
        }

        public String mPath;
    }

    /**
     * One value per command tag in the commands XML; both MonitorFileClose and MonitorFileMoveTo
     * map to MonitorEvent.
     */
    enum eCommandType {
        Begin,
        HLOS,
        DiagSend,
        Enumerated,
        Analytics,
        MonitorEvent,
        CrashNotification,
        CrashCollection,
        FWRNotification,
        DropboxNotification,
        End
    }

    /**
     * Base command, also used directly for the crash and FWR notification tags, which carry only a
     * name.
     */
    public class cCommand {
        public cCommand(String name, eCommandType commandType) {
            mName = name;
            mCommandType = commandType;
        }

        public String mName;
        public eCommandType mCommandType;
    }

    /**
     * Command built from an HLOSCommand tag; Name, Command, Type and Extension are required,
     * Condition may be null.
     */
    public class cHLOSCommand extends cCommand {

        public cHLOSCommand(String name, String command, String type, String extension, String condition) {
            super(name, eCommandType.HLOS);
            mCommand = command;
            mType = type;
            mExtension = extension;
            mCondition = condition;
        }

        public String mCommand;
        public String mType;
        public String mExtension;
        public String mCondition;
    }

    /**
     * Holds the command text as given; the parser has already checked that it has an even number
     * of characters.
     */
    public class cDiagSendCommand extends cCommand {

        public cDiagSendCommand(String name, String command) {
            super(name, eCommandType.DiagSend);
            mCommand = command;
        }

        public String mCommand;
    }

    /**
     * The Enum attribute is resolved by exact name into the streaming thread's data type, so an
     * unknown name throws IllegalArgumentException while parsing.
     */
    public class cEnumeratedCommand extends cCommand {

        public cEnumeratedCommand(String name, String enumeration) {
            super(name, eCommandType.Enumerated);
            mEnum = cEnumStreamingThread.eEnumDataType.valueOf(enumeration);
        }

        public cEnumStreamingThread.eEnumDataType mEnum;
    }

    /**
     * Frequency is kept as text; the Enum attribute must name a constant of the analytics thread's
     * command enum.
     */
    public class cAnalyticsCommand extends cCommand {

        public cAnalyticsCommand(String name, String enumeration, String frequency) {
            super(name, eCommandType.Analytics);
            mFrequency = frequency;
            mEnum = cAnalyticsStreamingThread.eAnalyticsCommand.valueOf(enumeration);
        }

        public String mFrequency;
        public cAnalyticsStreamingThread.eAnalyticsCommand mEnum;
    }

    /**
     * Watches a path with a FileObserver for a single event type and forwards matching events to
     * the service.
     */
    public class cMonitorForEvent extends cCommand {

        public cMonitorForEvent(String name, String path, int flag) {
            super(name, eCommandType.MonitorEvent);
            mPath = path;
            mFlag = flag;
            Log.i(TAG, "cMonitorForEvent " + name + " " + path);
            // The observer belongs to this command; it is created here with the path and the
            // single flag taken from the tag.
            mObserve = new FileObserver(mPath, flag) {
                @Override
                public void onEvent(int event, String path) {
                    Log.i(TAG, "observed " + mName + " " + mPath + " " + path + " " + event);
                    if (path == null) {
                        return;
                    }
                    // Only an event value exactly equal to the configured flag is forwarded; null
                    // file names are dropped first.
                    if (event != mFlag) {
                        return;
                    }
                    // The path and the file name are joined with no separator, so a Path such as
                    // "/data/logs/" with file "a.bin" gives "/data/logs/a.bin"; without the
                    // trailing slash the name would run into the last directory.
                    mParent.HandleMonitorEvent(mName, mPath + path);
                }
            };
        }

        /**
         * Stops the observer when the command object is finalized.
         */
        @Override
        protected void finalize() throws Throwable {
            if (mObserve != null) {
                mObserve.stopWatching();
            }
            super.finalize();
        }

        public String mPath = null;
        public FileObserver mObserve = null;
        protected int mFlag = 0;
    }

    /**
     * Command matched by dropbox tag; GetDropboxConfig finds it by mTag.
     */
    public class cDropboxNotify extends cCommand {

        public cDropboxNotify(String name, String tag, String path) {
            super(name, eCommandType.DropboxNotification);
            mTag = tag;
            mPath = path;
            Log.i(TAG, "cDropboxNotify " + name + " " + tag);
            // The receiver is shared through the outer field, so only the first dropbox command
            // creates one.
            if (mDropboxReceiver == null) {
                mDropboxReceiver = new cDropboxReceiver(mParent);
            }
        }

        public String mTag = null;
        public String mPath = null;
    }

    /**
     * Creates the lists that gather entries across files; the single-definition lists stay null so
     * ParseConfig and ParseConfigs can tell whether any config defined them. A null parent throws
     * at once.
     */
    public cConfig(cService parent) throws Exception {
        Log.i(TAG, "cConfig");
        if (parent == null) {
            throw new NullPointerException();
        }
        mParent = parent;
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(parent);
        mLogOptions = new ArrayList<>();
        mSettings = new ArrayList<>();
        mLogHeadings = new ArrayList<>();
        mSettingHeadings = new ArrayList<>();
        mScenarios = new ArrayList<>();
        mScenarioItems = new ArrayList<>();
        mScenarioZipItems = new ArrayList<>();
    }

    /**
     * Builds mCommands from the commands XML: an XML resource packaged with the app is preferred,
     * and the system file is read only when that resource is absent or cannot be opened. Every
     * missing required attribute throws IllegalArgumentException carrying the source path, so one
     * bad element fails the whole parse.
     */
    public void ParseCommands() throws Exception {
        mCommands = new ArrayList<>();
        XmlPullParser parser = null;
        FileInputStream cmdInput = null;
        // When the packaged resource is used, exception messages carry this resource string
        // instead of a file path.
        String errPath = mParent.getResources().getString(R.string.BadAPK);

        try {
            // getIdentifier returns 0 when no resource of that name and type exists, which leaves
            // parser null and selects the system file.
            int resourceID = mParent.getResources().getIdentifier("qti_logkit_command",
                    "xml", mParent.getPackageName());
            if (resourceID != 0) {
                parser = mParent.getResources().getXml(resourceID);
            }
        }
        catch (Exception err) {
            Log.i(TAG, "Commands resource not present. Try system file." + err);
        }
        // Fallback to the system file; failing to open it throws with the file path as message.
        if (parser == null) {
            final String systemDir = "/system/vendor/etc/qti-logkit/";
            final String file = "qti_logkit_command.xml";
            errPath = systemDir + file;
            Log.i(TAG, "Read commands from " + errPath);
            try {
                parser = Xml.newPullParser();
                File cmdFile = new File(errPath);
                cmdInput = new FileInputStream(cmdFile);
                parser.setInput(cmdInput, null);
            }
            catch (Exception err) {
                Log.e(TAG, "Cmd: Error opening commands file:" + errPath + " " + err);
                throw new Exception(errPath);
            }
        }
        // Reached only if both sources produced no parser; the branch above already throws in its
        // own failures.
        if (parser == null) {
            Log.e(TAG, "Cmd: Error opening commands file");
            throw new NullPointerException(errPath);
        }

        int eventType = parser.getEventType();
        // Stack of open element names; pushed for every start tag, popped for every end tag.
        List<String> priorTags = new ArrayList<>();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            cCommand cmd = null;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG: {
                    String tag = parser.getName();
                    String errMsg = "Cmd Tag " + tag + " on line " + parser.getLineNumber() + ": ";
                    Log.i(TAG, "Start tag " + tag);
                    if (tag.equals("LogKitCommands")) {
                        mCommandVersion = parser.getAttributeValue(null, "Version");
                        mCommandName = parser.getAttributeValue(null, "Name");
                        Log.i(TAG, "version " + mCommandVersion);
                        Log.i(TAG, "name " + mCommandName);
                    }
                    else if (tag.equals("HLOSCommand")) {
                        String name = parser.getAttributeValue(null, "Name");
                        String command = parser.getAttributeValue(null, "Command");
                        String type = parser.getAttributeValue(null, "Type");
                        String extension = parser.getAttributeValue(null, "Extension");
                        String condition = parser.getAttributeValue(null, "Condition");
                        // Condition is not required here; it may reach cHLOSCommand as null.
                        if (name == null || command == null || type == null || extension == null) {
                            errMsg += "Missing Name, Command, Type, or Extension attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "name " + name);
                        Log.i(TAG, "cmd " + command);
                        Log.i(TAG, "type " + type);
                        Log.i(TAG, "ext " + extension);
                        Log.i(TAG, "cond " + condition);
                        cmd = new cHLOSCommand(name, command, type, extension, condition);
                        mCommands.add(cmd);
                    }
                    else if (tag.equals("DiagSendCommand")) {
                        String name = parser.getAttributeValue(null, "Name");
                        String command = parser.getAttributeValue(null, "Command");
                        if (name == null || command == null) {
                            errMsg += "Missing Name or Command attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "name " + name);
                        Log.i(TAG, "cmd " + command);
                        // Example: "01ab02" has 6 characters and is accepted; "01a" has 3 and
                        // throws.
                        if (command.length() % 2 != 0) {
                            errMsg += "bad message string, use format like'01ab02cd03ef05'";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        cmd = new cDiagSendCommand(name, command);
                        mCommands.add(cmd);
                    }
                    else if (tag.equals("EnumeratedCommand")) {
                        String name = parser.getAttributeValue(null, "Name");
                        String enumeration = parser.getAttributeValue(null, "Enum");
                        if (name == null || enumeration == null) {
                            errMsg += "Missing Name or Enum attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "name " + name);
                        Log.i(TAG, "enum " + enumeration);
                        cmd = new cEnumeratedCommand(name, enumeration);
                        mCommands.add(cmd);
                    }
                    else if (tag.equals("AnalyticsCommand")) {
                        String name = parser.getAttributeValue(null, "Name");
                        String enumeration = parser.getAttributeValue(null, "Enum");
                        String frequency = parser.getAttributeValue(null, "Frequency");
                        if (name == null || enumeration == null || frequency == null) {
                            errMsg += "Missing Name, Enum, or Frequency attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "name " + name);
                        Log.i(TAG, "enumeration " + enumeration);
                        Log.i(TAG, "frequency " + frequency);
                        cmd = new cAnalyticsCommand(name, enumeration, frequency);
                        mCommands.add(cmd);
                    }
                    else if (tag.equals("MonitorFileClose") || tag.equals("MonitorFileMoveTo")) {
                        String name = parser.getAttributeValue(null, "Name");
                        String path = parser.getAttributeValue(null, "Path");
                        if (name == null || path == null) {
                            errMsg += "Missing Name or Path attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "name " + name);
                        Log.i(TAG, "path " + path);
                        // MonitorFileClose watches for a file closed after writing;
                        // MonitorFileMoveTo watches for a file moved into the path.
                        int flag = FileObserver.CLOSE_WRITE;
                        if (tag.equals("MonitorFileMoveTo")) {
                            flag = FileObserver.MOVED_TO;
                        }
                        cmd = new cMonitorForEvent(name, path, flag);
                        mCommands.add(cmd);
                    }
                    else if (tag.equals("CrashNotification")) {
                        String name = parser.getAttributeValue(null, "Name");
                        if (name == null) {
                            errMsg += "Missing Name attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "name " + name);
                        cmd = new cCommand(name, eCommandType.CrashNotification);
                        mCommands.add(cmd);
                    }
                    else if (tag.equals("CrashCollection")) {
                        String name = parser.getAttributeValue(null, "Name");
                        if (name == null) {
                            errMsg += "Missing Name attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "name " + name);
                        cmd = new cCommand(name, eCommandType.CrashCollection);
                        mCommands.add(cmd);
                    }
                    else if (tag.equals("FWRNotification")) {
                        String name = parser.getAttributeValue(null, "Name");
                        if (name == null) {
                            errMsg += "Missing Name attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "name " + name);
                        cmd = new cCommand(name, eCommandType.FWRNotification);
                        mCommands.add(cmd);
                    }
                    else if (tag.equals("DropboxNotification")) {
                        String name = parser.getAttributeValue(null, "Name");
                        String tagname = parser.getAttributeValue(null, "Tag");
                        String path = parser.getAttributeValue(null, "Path");
                        if (name == null || tagname == null || path == null) {
                            errMsg += "Missing Name or Tag or Path attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "name " + name);
                        Log.i(TAG, "tag " + tagname);
                        Log.i(TAG, "path " + path);
                        cmd = new cDropboxNotify(name, tagname, path);
                        mCommands.add(cmd);
                    }
                    // Every start tag is pushed, including unknown ones, so the stack stays in
                    // step with the END_TAG pops.
                    priorTags.add(tag);
                    break;
                }
                case XmlPullParser.END_TAG: {
                    if (priorTags != null && priorTags.size() > 0) {
                        priorTags.remove(priorTags.size() - 1);
                    }
                    Log.i(TAG, "End tag " + parser.getName());
                    break;
                }
            }
            eventType = parser.next();
        }
        // The stream is closed only for the system file; a resource parser was not opened here.
        if (cmdInput != null) {
            cmdInput.close();
        }
        Log.i(TAG, "Commands parsed successfully");
    }

    // return 1 if vers1 > vers2, 0 if equal, -1 if vers1 < vers2
    public int CompareVersions(String vers1, String vers2) {
        // Both versions must split on "." into exactly two integer parts. Example: "0.10" against
        // "0.8" compares majors 0 and 0, then minors 10 and 8, giving 1. A null or badly shaped
        // version returns -1; a non-numeric part throws NumberFormatException.
        int compare = Integer.MAX_VALUE;
        if (vers1 == null || vers2 == null) {
            Log.i(TAG, "CompareVersions null version");
            return -1;
        }
        String[] configs = vers1.split("\\.");
        String[] prefs = vers2.split("\\.");
        if (configs.length != 2 || prefs.length != 2) {
            Log.i(TAG, "CompareVersions bad version");
            return -1;
        }
        int majConfig = Integer.parseInt(configs[0]);
        int majPrefs = Integer.parseInt(prefs[0]);
        compare = Integer.compare(majConfig, majPrefs);
        if (compare != 0) {
            return compare;
        }
        int minConfig = Integer.parseInt(configs[1]);
        int minPrefs = Integer.parseInt(prefs[1]);
        compare = Integer.compare(minConfig, minPrefs);
        return compare;
    }

    /**
     * Parses every .xml file, and every .xml entry of every .zip, in the shared data directory,
     * then falls back to the system config when none parsed, then fills defaults for anything left
     * undefined and restores persisted selections. ParseCommands must already have run.
     */
    public void ParseConfigs() throws Exception {
        boolean bFoundConfig = false;
        File dir = new File("/data/misc/qti-logkit/shared-privileged/");
        File[] list = dir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, which skips the
        // loop; the listing has no defined order, so when several files could define the same
        // single-definition block the first one parsed is the one kept.
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i].getName().endsWith(".xml")) {
                // check the xml file
                String filename = list[i].getAbsolutePath();
                Log.i(TAG, "Parsing " + filename);
                XmlPullParser parser = Xml.newPullParser();
                FileInputStream input = new FileInputStream(filename);
                parser.setInput(input, null);
                try {
                    // A file counts as found only if ParseConfig finishes without throwing; the
                    // error is logged and the next file is tried. Entries ParseConfig added to
                    // member lists before the throw stay in them.
                    ParseConfig(parser, filename);
                    bFoundConfig = true;
                } catch (Exception configError) {
                    Log.i(TAG, "error parsing config " + filename, configError);
                } finally {
                    input.close();
                }
            }
            if (list[i].getName().endsWith(".zip")) {
                // parse all xml files in zip
                String filename = list[i].getAbsolutePath();
                Log.i(TAG, "Parsing " + filename);
                ZipFile zip = new ZipFile(filename);
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.getName().endsWith(".xml")) {
                        // The "zip path/entry name" form lets ParseConfig cut the archive path
                        // back out to load icons and DMC files from the same zip.
                        String zipFilename = filename + "/" + entry.getName();
                        Log.i(TAG, "Parsing " + zipFilename);
                        XmlPullParser parser = Xml.newPullParser();
                        parser.setInput(zip.getInputStream(entry), null);
                        try {
                            ParseConfig(parser, zipFilename);
                            bFoundConfig = true;
                        } catch (Exception configError) {
                            Log.i(TAG, "error parsing config " + zipFilename, configError);
                        }
                    }
                }
                zip.close();
            }
        }

        // Unlike the shared files, a failure in the system file is not caught and reaches the
        // caller.
        if (!bFoundConfig) {
            // use system file
            final String systemDir = "/system/vendor/etc/qti-logkit/";
            final String file = "/qti_logkit_config.xml";
            String filename = systemDir + file;
            Log.i(TAG, "Parsing " + filename);
            XmlPullParser parser = Xml.newPullParser();
            FileInputStream input = new FileInputStream(filename);
            parser.setInput(input, null);
            try {
                ParseConfig(parser, filename);
            } finally {
                input.close();
            }
        }

        // Defaults used when no parsed file had a StorageLocation block.
        if (mStorageLocations == null) {
            // XML didn't define storage locations
            mStorageLocations = new ArrayList<>();
            mStorageLocations.add(new cPath("internal", "/data/misc/qti-logkit/logdata/", "300"));
            mStorageLocations.add(new cPath("sdcard1",
                    "/storage/sdcard1/Android/data/com.qualcomm.qti.logkit/files/", "500"));
            mStorageLocations.add(new cPath("sdcard0",
                    "/storage/sdcard0/Android/data/com.qualcomm.qti.logkit/files/", "300"));
            mStorageSelected = "internal";
        }
        // Key encodes every storage entry and the default selection. Example with the defaults:
        // StorageLocation Name="internal" Path="…" LowStorageWarning="300" … Selected="internal".
        // A persisted choice is found only while all of these stay the same.
        String key = "StorageLocation";
        for (int x = 0; x < mStorageLocations.size(); x++) {
            cPath storage = mStorageLocations.get(x);
            key += " Name=\"" + storage.mName + "\"";
            key += " Path=\"" + storage.mPath + "\"";
            key += " LowStorageWarning=\"";
            key += Long.toString(storage.mLowStorageThreshold) + "\"";
        }
        key += " Selected=\"" + mStorageSelected + "\"";
        mStorageLocationKey = key;
        // getString falls back to the parsed selection, so with nothing persisted the selection is
        // unchanged.
        String persist = mSharedPrefs.getString(key, mStorageSelected);
        if (persist != null && !persist.equals(mStorageSelected)) {
            Log.i(TAG, "Selected persistent value " + persist);
        }
        mStorageSelected = persist;

        // Default sizes "5", "50" and "500" with "50" (index 1) selected when no LogSize block was
        // parsed; an empty LogSize block leaves an empty non-null list and skips these defaults.
        if (mLogSizes == null) {
            mLogSizes = new ArrayList<>();
            mLogSizes.add(new cLogSize("5"));
            mLogSizes.add(new cLogSize("50"));
            mLogSizes.add(new cLogSize("500"));
            mLogSelectedSizeIndex = 1;
        }
        key = "LogSize";
        for (int x = 0; x < mLogSizes.size(); x++) {
            cLogSize item = mLogSizes.get(x);
            key += " Size=\"" + item.mSize + "\"";
        }
        // Example for the defaults: LogSize Size="5" Size="50" Size="500"Selected="1";
        // SetSelectedLogSizeIndex writes under this exact text.
        key += "Selected=\"" + mLogSelectedSizeIndex + "\"";
        mLogSizeKey = key;
        int persistVal = mSharedPrefs.getInt(key, mLogSelectedSizeIndex);
        if (mLogSelectedSizeIndex != persistVal) {
            Log.i(TAG, "Selected persistent value " + persistVal);
        }
        mLogSelectedSizeIndex = persistVal;

        // Default counts mirror the size defaults: "5", "10", "20" with index 1 selected.
        if (mLogCounts == null) {
            mLogCounts = new ArrayList<>();
            mLogCounts.add(new cLogCount("5"));
            mLogCounts.add(new cLogCount("10"));
            mLogCounts.add(new cLogCount("20"));
            mLogSelectedCountIndex = 1;
        }
        key = "LogCount";
        for (int x = 0; x < mLogCounts.size(); x++) {
            cLogCount item = mLogCounts.get(x);
            key += " Count=\"" + item.mCount + "\"";
        }
        key += "Selected=\"" + mLogSelectedCountIndex + "\"";
        mLogCountKey = key;
        persistVal = mSharedPrefs.getInt(key, mLogSelectedCountIndex);
        if (mLogSelectedCountIndex != persistVal) {
            Log.i(TAG, "Selected persistent value " + persistVal);
        }
        mLogSelectedCountIndex = persistVal;

        // Defaults: QMDL without data buffering and ISF with it, ISF at index 1 selected.
        if (mModemFormats == null) {
            mModemFormats = new ArrayList<>();
            mModemFormats.add(new cModemFormat("QMDL", null, false));
            mModemFormats.add(new cModemFormat("ISF", null, true));
            mSelectedModemFormatIndex = 1;
        }
        key = "ModemFormat";
        for (int x = 0; x < mModemFormats.size(); x++) {
            cModemFormat item = mModemFormats.get(x);
            key += " Format=\"" + item.mFormat;
            // Only formats with a custom size add it to the key, so adding or changing a
            // CustomLogSize attribute starts a fresh persisted selection.
            if (item.mCustomLogSize != 0) {
                key += " CustomLogSize=\"" + item.mCustomLogSize + "\"";
            }
        }
        key += "Selected=\"" + mSelectedModemFormatIndex + "\"";
        mModemFormatKey = key;
        persistVal = mSharedPrefs.getInt(key, mSelectedModemFormatIndex);
        if (mSelectedModemFormatIndex != persistVal) {
            Log.i(TAG, "Selected persistent value " + persistVal);
        }
        mSelectedModemFormatIndex = persistVal;

        // Both views visible with LogView selected when no ConfigView block was parsed.
        if (mConfigViews == null) {
            mConfigViews = new ArrayList<>();
            mConfigViews.add(new cConfigView("LogView", true));
            mConfigViews.add(new cConfigView("ScenarioView", true));
            mConfigViewSelected = eConfigViews.LogView;
        }
        key = "ConfigView";
        for (int x = 0; x < mConfigViews.size(); x++) {
            cConfigView item = mConfigViews.get(x);
            key += " Name=\"" + item.mViewType + "\"";
            key += " Visible=\"" + item.mbVisible + "\"";
        }
        key += "Selected=\"" + mConfigViewSelected + "\"";
        mConfigViewKey = key;
        // The persisted value is an enum name and is turned back into the enum with valueOf.
        persist = mSharedPrefs.getString(key, mConfigViewSelected.name());
        if (mConfigViewSelected.name().equals(persist)) {
            Log.i(TAG, "Selected persistent value " + persist);
        }
        mConfigViewSelected = eConfigViews.valueOf(persist);

        // A scenario chosen during parsing is kept only when the scenario view is selected;
        // otherwise it is dropped. mScenariosKey is set in either view, so a scenario chosen
        // after switching to the scenario view is stored under it.
        key = "ConfigureScenarios";
        // Key lists every scenario name, for example ConfigureScenarios Name="Audio" Name="Video",
        // so adding or renaming a scenario drops the stored choice.
        for (int x = 0; x < mScenarios.size(); x++) {
            cScenario scenario = mScenarios.get(x);
            key += " Name=\"" + scenario.mName + "\"";
        }
        mScenariosKey = key;
        if (mScenarioSelected != null && mConfigViewSelected != eConfigViews.ScenarioView) {
            Log.i(TAG, "Clearing selected scenario since view not selected");
            mScenarioSelected = null;
        }
        else {
            // restore persistent scenarios
            if (mScenarios.size() > 0) {
                // The parsed selection is the fallback; a non-null result is applied through
                // SetSelectedScenario, which switches log options and writes each one, and the
                // scenario, back to preferences.
                persist = mSharedPrefs.getString(key, mScenarioSelected);
                if (mScenarioSelected != null && mScenarioSelected.equals(persist)) {
                    Log.i(TAG, "Selected persistent value " + persist);
                }
                mScenarioSelected = persist;
                if (mScenarioSelected != null)
                    SetSelectedScenario(mScenarioSelected);
            }
        }

        // The XML value, or the field default, is only the fallback; a value the user set through
        // SetIncludeQshrinkDB wins.
        boolean bIncludeQshrinkDB = mSharedPrefs.getBoolean("IncludeQshrinkDB", mbIncludeQshrinkDB);
        if (bIncludeQshrinkDB != mbIncludeQshrinkDB) {
            Log.i(TAG, "bInclude persistent value " + bIncludeQshrinkDB);
        }
        mbIncludeQshrinkDB = bIncludeQshrinkDB;

        boolean bShowDeletedPackages = mSharedPrefs.getBoolean("ShowDeletedPackages", mbShowDeletedPackages);
        if (mbShowDeletedPackages != bShowDeletedPackages) {
            Log.i(TAG, "ShowDeletedPackages persistent value " + bShowDeletedPackages);
        }
        mbShowDeletedPackages = bShowDeletedPackages;

        boolean bQSHCircularBufferEnabled = mSharedPrefs.getBoolean("QSHCircularBufferEnabled", mbQSHCircularBufferEnabled);
        if (mbQSHCircularBufferEnabled != bQSHCircularBufferEnabled) {
            Log.i(TAG, "QSHCircularBufferEnabled persistent value " + bQSHCircularBufferEnabled);
        }
        mbQSHCircularBufferEnabled = bQSHCircularBufferEnabled;
        // Enabled is forced off when the XML made the control invisible; only the in-memory value
        // changes, the stored preference is left as is.
        if (mbQSHCircularBufferVisible == false && mbQSHCircularBufferEnabled == true) {
            Log.i(TAG,"mbQSHCircularBufferEnabled cannot be set without being visible");
            mbQSHCircularBufferEnabled = false;
        }

        boolean bShowWarningsEnabled = mSharedPrefs.getBoolean("ShowWarningsEnabled", mbShowWarningsEnabled);
        if (mbShowWarningsEnabled != bShowWarningsEnabled) {
            Log.i(TAG, "ShowWarningsEnabled persistent value " + bShowWarningsEnabled);
        }
        mbShowWarningsEnabled = bShowWarningsEnabled;
        if (mbShowWarningsVisible == false && mbShowWarningsEnabled == true) {
            Log.i(TAG,"ShowWarningsEnabled cannot be set without being visible");
            mbShowWarningsEnabled = false;
        }
    }

    /**
     * Parses one configuration document. Lists, selections and flags that belong to a single block
     * are collected in locals and published to the members at that block's end tag; options,
     * headings and scenarios are added straight to the member lists. The root must carry Name and
     * Version and the version must not exceed 0.8. After a full parse the version is compared with
     * the one stored in preferences.
     */
    public void ParseConfig(XmlPullParser parser, String errPath) throws Exception {
        // Local collectors: each is handed to its member only when its closing tag is reached, so
        // a block that throws before closing leaves the member untouched.
        List<cPath> storageLocations = new ArrayList<cPath>();
        String selectedStorage = null;
        List<cLogSize> logSizes = new ArrayList<>();
        int logSelectedSizeIndex = 0;
        List<cLogCount> logCounts = new ArrayList<>();
        int logSelectedCountIndex = 0;
        List<cModemFormat> modemFormats = new ArrayList<>();
        int selectedModemFormatIndex = 0;
        List<cConfigView> configViews = new ArrayList<>();
        eConfigViews selectedView = null;

        String version = null;
        String configName = null;
        int eventType = parser.getEventType();
        // Open-element stack; contains() tests for the tag anywhere among the ancestors, not only
        // the direct parent.
        List<String> priorTags = new ArrayList<>();
        // Current submenu name, carried over to every following option until the next Submenu tag;
        // it is not reset when a submenu closes.
        String submenu = null;
        String scenarioName = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            cScenario scenario = null;
            cScenarioItem scenarioItem = null;
            cConfigView view = null;
            cConfigOption option = null;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG: {
                    String tag = parser.getName();
                    String errMsg = "Tag " + tag + " on line " + parser.getLineNumber() + ": ";
                    Log.i(TAG, "Start tag " + tag);
                    if (tag.equals("LogKitConfiguration")) {
                        version = parser.getAttributeValue(null, "Version");
                        configName = parser.getAttributeValue(null, "Name");
                        Log.i(TAG, "version " + version);
                        Log.i(TAG, "name " + configName);
                        // Example: "0.7" and "0.8" are accepted, "0.9" and "1.0" compare above 0.8
                        // and the file is rejected.
                        if (CompareVersions(version, "0.8") > 0) {
                            String temp = "Config version " + version;
                            temp += " not supported. App supports version 0.8 or earlier.";
                            Log.e(TAG, temp);
                            throw new Exception(errPath);
                        }
                    }
                    else if (tag.equals("Submenu") && priorTags.contains("LogKitConfiguration")) {
                        // A Submenu must sit under ConfigureLogs or Settings; ConfigureLogs is
                        // tested first when both are ancestors.
                        boolean bConfig = false;
                        if (priorTags.contains("ConfigureLogs"))
                            bConfig = true;
                        else if (priorTags.contains("Settings"))
                            bConfig = false;
                        else {
                            errMsg += "Submenu must belong to ConfigureLogs or Settings.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        submenu = parser.getAttributeValue(null, "Name");
                        String enable = parser.getAttributeValue(null, "Enable");
                        Log.i(TAG, "name " + submenu);
                        Log.i(TAG, "enable " + enable);
                        if (submenu == null || enable == null) {
                            errMsg += "Missing Name or Enable attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        boolean bEnable = false;
                        if (enable.equals("true"))
                            bEnable = true;
                        // Key example: ConfigSubmenu Name="Modem" Enable="true"; the persisted
                        // boolean under it decides whether the heading starts enabled.
                        String key = "ConfigSubmenu";
                        if (!bConfig)
                            key = "SettingsSubmenu";
                        key += " Name=\"" + submenu + "\"";
                        key += " Enable=\"" + enable + "\"";
                        boolean bPersist = mSharedPrefs.getBoolean(key, bEnable);
                        if (bEnable != bPersist) {
                            Log.i(TAG, "Enabled persistent value " + bPersist);
                        }
                        cConfigHeading heading = new cConfigHeading(key, submenu, bPersist);
                        // A heading already present with the same key and name is skipped silently
                        // rather than rejected.
                        if (bConfig) {
                            if (!mLogHeadings.contains(heading))
                                mLogHeadings.add(heading);
                        }
                        else if (priorTags.contains("Settings")) {
                            if (!mSettingHeadings.contains(heading))
                                mSettingHeadings.add(heading);
                        }
                    }
                    else if (tag.equals("UIElementCmd") && priorTags.contains("ConfigureLogs") &&
                            priorTags.contains("LogKitConfiguration")) {
                        // This branch is tested before the Scenario branch, so a UIElementCmd with
                        // ConfigureLogs among its ancestors is taken as a log option even when a
                        // Scenario is also open.
                        option = ParseUIElementCmd(parser, errPath, errMsg, submenu);
                        if (mLogOptions.contains(option)) {
                            errMsg += "Duplicate element " + option.mHeading +
                                      "/" + option.mName;
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        mLogOptions.add(option);
                    }
                    else if (tag.equals("UIElementCmd") && priorTags.contains("Settings") &&
                            priorTags.contains("LogKitConfiguration")) {
                        // Settings commands use the settings parser, which has no interval or
                        // start/stop attributes.
                        option = ParseUIElementCmdSetting(parser, errPath, errMsg, submenu);
                        if (mSettings.contains(option)) {
                            errMsg += "Duplicate element " + option.mHeading +
                                    "/" + option.mName;
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        mSettings.add(option);
                    }
                    else if ((tag.equals("UIElementDMC") || tag.equals("UIElementSecondaryDMC") ||
                            tag.equals("UIElementCustomDMCPath")) && !priorTags.contains("Scenario") &&
                            priorTags.contains("LogKitConfiguration")) {
                        // Without a ConfigureLogs ancestor the DMC option goes to mSettings,
                        // whether or not Settings is open.
                        boolean bConfig = false;
                        if (priorTags.contains("ConfigureLogs"))
                            bConfig = true;
                        option = ParseUIElementDMC(parser, errPath, errMsg, submenu, tag, bConfig);
                        if (bConfig) {
                            if (mLogOptions.contains(option)) {
                                errMsg += "Duplicate element " + option.mHeading +
                                        "/" + option.mName;
                                Log.e(TAG, errMsg);
                                throw new IllegalArgumentException(errPath);
                            }
                            mLogOptions.add(option);
                        }
                        else {
                            if (mSettings.contains(option)) {
                                errMsg += "Duplicate element " + option.mHeading +
                                        "/" + option.mName;
                                Log.e(TAG, errMsg);
                                throw new IllegalArgumentException(errPath);
                            }
                            mSettings.add(option);
                        }
                    }
                    else if (tag.equals("Scenario") && priorTags.contains("LogKitConfiguration")) {
                        // Scenario elements outside ConfigureScenarios abort the file.
                        if (!priorTags.contains("ConfigureScenarios")) {
                            errMsg += "Scenario must belong to ConfigureScenarios.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        scenarioName = parser.getAttributeValue(null, "Name");
                        String icon = parser.getAttributeValue(null, "Icon");
                        String selected = parser.getAttributeValue(null, "Selected");
                        Log.i(TAG, "name " + scenarioName);
                        Log.i(TAG, "icon " + icon);
                        Log.i(TAG, "selected " + selected);
                        if (scenarioName == null || icon == null) {
                            errMsg += "Missing Name, Icon, or Selected attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        // The first scenario seen, across all files, becomes the selection unless
                        // a later one says Selected="true"; the last one so marked wins.
                        if (mScenarioSelected == null || (selected != null && selected.equals("true")))
                            mScenarioSelected = scenarioName;
                        Bitmap iconBitmap = null;
                        // The Icon path is tried on the device first, then as an entry of the zip
                        // this config came from. errPath is "<zip>/<entry>", so cutting after
                        // ".zip" gives the archive path, also for an entry in a folder.
                        if (new File(icon).exists()) {
                            iconBitmap = BitmapFactory.decodeFile(icon);
                        }
                        else {
                            // check if the icon stored in zip file
                            if (errPath.contains(".zip")) {
                                int zipEnd = errPath.indexOf(".zip/") + 4;
                                String zipFile = errPath.substring(0, zipEnd);
                                ZipFile zip = new ZipFile(zipFile);
                                ZipEntry entry = zip.getEntry(icon);
                                if (entry != null) {
                                    iconBitmap = BitmapFactory.decodeStream(zip.getInputStream(entry));
                                }
                                zip.close();
                            }
                        }
                        // A missing icon is reported to the service but the scenario is still
                        // added, with a null bitmap.
                        if (iconBitmap == null) {
                            mParent.SendNotify(cNotify.eNotificationTypes.BadIcon, icon);
                        }

                        // Duplicate names are rejected here through cScenario.equals, whether the
                        // earlier one came from this file or another.
                        scenario = new cScenario(scenarioName, iconBitmap);
                        if (mScenarios.contains(scenario)) {
                            errMsg += "Duplicate scenario" + scenarioName;
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        mScenarios.add(scenario);
                    }
                    else if (tag.equals("Item") && priorTags.contains("Scenario") &&
                             priorTags.contains("LogKitConfiguration")) {
                        String itemSubmenu = parser.getAttributeValue(null, "Submenu");
                        String item = parser.getAttributeValue(null, "Name");
                        Log.i(TAG, "submenu " + itemSubmenu);
                        Log.i(TAG, "name " + item);
                        if (itemSubmenu == null || item == null) {
                            errMsg += "Missing Name or Submenu attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        // The item belongs to the most recently opened Scenario.
                        scenarioItem = new cScenarioItem(scenarioName, itemSubmenu, item);
                        if (mScenarioItems.contains(scenarioItem)) {
                            errMsg += "Duplicate scenario item " +
                                      scenarioName + ":" + itemSubmenu + "/" + item;
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        mScenarioItems.add(scenarioItem);
                    }
                    else if (tag.equals("UIElementCmd") && priorTags.contains("Scenario") &&
                            priorTags.contains("LogKitConfiguration")) {
                        // Command options inside a scenario are validated against mCommands like
                        // other options but kept aside as zip items until the scenario is
                        // selected.
                        option = ParseUIElementCmd(parser, errPath, errMsg, submenu);
                        cScenarioZipItem zipItem = new cScenarioZipItem(scenarioName, option);
                        if (mScenarioZipItems.contains(zipItem)) {
                            errMsg += "Duplicate scenario item for " + scenarioName;
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        mScenarioZipItems.add(zipItem);
                    }
                    else if (tag.equals("UIElementDMC") && priorTags.contains("Scenario") &&
                            priorTags.contains("LogKitConfiguration")) {
                        // Scenario DMC options are always built as log options, so their keys
                        // start with Config.
                        boolean bConfig = true;
                        option = ParseUIElementDMC(parser, errPath, errMsg, submenu, tag, bConfig);
                        cScenarioZipItem zipItem = new cScenarioZipItem(scenarioName, option);
                        if (mScenarioZipItems.contains(zipItem)) {
                            errMsg += "Duplicate scenario item for " + scenarioName;
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        mScenarioZipItems.add(zipItem);
                    }
                    else if (tag.equals("Storage") && priorTags.contains("StorageLocation") &&
                            priorTags.contains("LogKitConfiguration")) {
                        String name = parser.getAttributeValue(null, "Name");
                        String path = parser.getAttributeValue(null, "Path");
                        String selected = parser.getAttributeValue(null, "Selected");
                        String threshold = parser.getAttributeValue(null, "LowStorageWarning");
                        if (name == null || path == null || threshold == null) {
                            errMsg += "Missing Name, Path, Selected, or Threshold attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "name " + name);
                        Log.i(TAG, "path " + path);
                        Log.i(TAG, "selected " + selected);
                        Log.i(TAG, "threshold " + threshold);
                        // The first storage seen is the default unless a later one says
                        // Selected="true".
                        if (selectedStorage == null ||
                           (selected != null && selected.equals("true")))
                            selectedStorage = name;
                        cPath storage = new cPath(name, path, threshold);
                        storageLocations.add(storage);
                    }
                    else if (tag.equals("Option") && priorTags.contains("LogSize") &&
                            priorTags.contains("LogKitConfiguration")) {
                        String size = parser.getAttributeValue(null, "Size");
                        String selected = parser.getAttributeValue(null, "Selected");
                        if (size == null) {
                            errMsg += "Missing Size attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "size " + size);
                        Log.i(TAG, "selected " + selected);
                        // The selected index is the list position this option is about to take.
                        // Example: options 5, 50, 500 with Selected on 50 give index 1; with none
                        // marked it stays 0.
                        if (selected != null && selected.equals("true"))
                            logSelectedSizeIndex = logSizes.size();
                        cLogSize item = new cLogSize(size);
                        logSizes.add(item);
                    }
                    else if (tag.equals("Option") && priorTags.contains("LogCount") &&
                            priorTags.contains("LogKitConfiguration")) {
                        String count = parser.getAttributeValue(null, "Count");
                        String selected = parser.getAttributeValue(null, "Selected");
                        if (count == null) {
                            errMsg += "Missing Count or Selected attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "count " + count);
                        Log.i(TAG, "selected " + selected);
                        if (selected != null && selected.equals("true"))
                            logSelectedCountIndex = logCounts.size();
                        cLogCount item = new cLogCount(count);
                        logCounts.add(item);
                    }
                    else if (tag.equals("Option") && priorTags.contains("ModemFormat") &&
                            priorTags.contains("LogKitConfiguration")) {
                        String format = parser.getAttributeValue(null, "Format");
                        String customLogSize = parser.getAttributeValue(null, "CustomLogSize");
                        String selected = parser.getAttributeValue(null, "Selected");
                        String bufferOnData = parser.getAttributeValue(null, "BufferOnData");
                        if (format == null) {
                            errMsg += "Missing format attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "Format " + format);
                        Log.i(TAG, "CustomLogSize " + customLogSize);
                        Log.i(TAG, "selected " + selected);
                        Log.i(TAG, "bufferOnData " + bufferOnData);
                        // Same positional rule as LogSize: the last Option marked Selected sets
                        // the index.
                        if (selected != null && selected.equals("true"))
                            selectedModemFormatIndex = modemFormats.size();
                        boolean bBufferOnData = false;
                        if (bufferOnData != null && bufferOnData.equals("true"))
                            bBufferOnData = true;
                        cModemFormat item = new cModemFormat(format, customLogSize, bBufferOnData);
                        modemFormats.add(item);
                    }
                    else if (tag.equals("Option") && priorTags.contains("ConfigView") &&
                           priorTags.contains("LogKitConfiguration")) {
                        String type = parser.getAttributeValue(null, "Type");
                        String sVisible = parser.getAttributeValue(null, "Visible");
                        String selected = parser.getAttributeValue(null, "Selected");
                        if (type == null || sVisible == null) {
                            errMsg += "Missing Type or Visible attribute.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "type " + type);
                        Log.i(TAG, "visible " + sVisible);
                        Log.i(TAG, "selected " + selected);
                        // Boolean.valueOf accepts "true" in any case, unlike the exact "true"
                        // tests used for other flags.
                        boolean bVisible = Boolean.valueOf(sVisible);
                        if (selectedView == null || (selected != null && selected.equals("true")))
                            selectedView = eConfigViews.valueOf(type);
                        view = new cConfigView(type, bVisible);
                        configViews.add(view);
                    }
                    else if (tag.equals("AutoPackage") && priorTags.contains("LogKitConfiguration")) {
                        String enable = parser.getAttributeValue(null, "bEnable");
                        if (enable == null) {
                            Log.i(TAG, "missing parameters");
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "bEnable " + enable);
                        // "true" or "True" gives True, "Events" or "events" gives Events, any
                        // other text gives False.
                        eAutoPackage autoPackage = eAutoPackage.False;
                        if (enable.equals("true") || enable.equals("True"))
                            autoPackage = eAutoPackage.True;
                        else if (enable.equals("Events") || enable.equals("events"))
                            autoPackage = eAutoPackage.Events;
                        mAutoPackage = autoPackage;
                    }
                    else if (tag.equals("AutoZip") && priorTags.contains("LogKitConfiguration")) {
                        String enable = parser.getAttributeValue(null, "bEnable");
                        if (enable == null) {
                            Log.i(TAG, "missing parameters");
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "bEnable " + enable);
                        boolean bEnable = false;
                        if (enable.equals("true"))
                            bEnable = true;
                        mbAutoZip = bEnable;
                    }
                    else if (tag.equals("AutoLaunch") && priorTags.contains("LogKitConfiguration")) {
                        String enable = parser.getAttributeValue(null, "bEnable");
                        if (enable == null) {
                            Log.i(TAG, "missing parameters");
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "bEnable " + enable);
                        boolean bEnable = false;
                        if (enable.equals("true"))
                            bEnable = true;
                        mbAutoLaunch = bEnable;
                    }
                    else if (tag.equals("IncludeQshrinkDB") && priorTags.contains("LogKitConfiguration")) {
                        String include = parser.getAttributeValue(null, "bInclude");
                        if (include == null) {
                            Log.i(TAG, "missing parameters");
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "bInclude " + include);
                        // Only the exact text "false" excludes the database; any other value
                        // includes it.
                        boolean bInclude = true;
                        if (include.equals("false"))
                            bInclude = false;
                        mbIncludeQshrinkDB = bInclude;
                    }
                    else if (tag.equals("DeletedPackages") && priorTags.contains("LogKitConfiguration")) {
                        String visible = parser.getAttributeValue(null, "bVisible");
                        String maxNum = parser.getAttributeValue(null, "MaxNum");
                        if (visible == null || maxNum == null) {
                            Log.i(TAG, "missing parameters");
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "bVisible " + visible);
                        Log.i(TAG, "MaxNum " + maxNum);
                        boolean bVisible = true;
                        if (visible.equals("false"))
                            bVisible = false;
                        mbShowDeletedPackages = bVisible;
                        // MaxNum must be a base-10 long or the file fails with
                        // NumberFormatException.
                        mMaxDeletedPackages = Long.parseLong(maxNum, 10);
                    }
                    else if (tag.equals("QSHCircularBuf") && priorTags.contains("LogKitConfiguration")) {
                        String visible = parser.getAttributeValue(null, "bVisible");
                        String enable = parser.getAttributeValue(null, "bEnable");
                        if (visible == null || enable == null) {
                            Log.i(TAG, "missing parameters");
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "bVisible " + visible);
                        Log.i(TAG, "bEnable " + enable);
                        boolean bVisible = false;
                        if (visible.equals("true"))
                            bVisible = true;
                        boolean bEnable = false;
                        if (enable.equals("true"))
                            bEnable = true;
                        // Both values are taken as given here; ParseConfigs later replaces Enabled
                        // with the persisted value and clears it when not visible.
                        mbQSHCircularBufferVisible = bVisible;
                        mbQSHCircularBufferEnabled = bEnable;
                    }
                    else if (tag.equals("ShowWarnings") && priorTags.contains("LogKitConfiguration")) {
                        String visible = parser.getAttributeValue(null, "bVisible");
                        String enable = parser.getAttributeValue(null, "bEnable");
                        if (visible == null || enable == null) {
                            Log.i(TAG, "missing parameters");
                            throw new IllegalArgumentException(errPath);
                        }
                        Log.i(TAG, "bVisible " + visible);
                        Log.i(TAG, "bEnable " + enable);
                        boolean bVisible = false;
                        if (visible.equals("true"))
                            bVisible = true;
                        boolean bEnable = false;
                        if (enable.equals("true"))
                            bEnable = true;
                        mbShowWarningsVisible = bVisible;
                        mbShowWarningsEnabled = bEnable;
                    }
                    // Pushed after the branch so the tag is not its own ancestor while its
                    // attributes are checked.
                    priorTags.add(tag);
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String tag = parser.getName();
                    // The closing tag is popped before the checks, so contains() below sees only
                    // the enclosing elements.
                    if (priorTags != null && priorTags.size() > 0) {
                        priorTags.remove(priorTags.size() - 1);
                    }
                    Log.i(TAG, "End tag " + tag);
                    if (tag.equals("StorageLocation") && priorTags.contains("LogKitConfiguration")) {
                        if (mStorageLocations != null) {
                            String errMsg = "Duplicate mStorageLocation";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        // Example: names internal, sdcard, internal give a set of 2 against a list
                        // of 3 and the file is rejected.
                        Set<String> names = new HashSet<>();
                        for (int x = 0; x < storageLocations.size(); x++) {
                            cPath storage = storageLocations.get(x);
                            names.add(storage.mName);
                        }
                        if (names.size() != storageLocations.size()) {
                            String errMsg = "StorageLocation names not unique.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        mStorageLocations = storageLocations;
                        mStorageSelected = selectedStorage;
                    }
                    else if (tag.equals("LogSize") && priorTags.contains("LogKitConfiguration")) {
                        if (mLogSizes != null) {
                            String errMsg = "Duplicate mLogSizes";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        // An empty LogSize block still publishes an empty list, which stops
                        // ParseConfigs from supplying defaults.
                        mLogSizes = logSizes;
                        mLogSelectedSizeIndex = logSelectedSizeIndex;
                    }
                    else if (tag.equals("LogCount") && priorTags.contains("LogKitConfiguration")) {
                        if (mLogCounts != null) {
                            String errMsg = "Duplicate mLogCounts";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        mLogCounts = logCounts;
                        mLogSelectedCountIndex = logSelectedCountIndex;
                    }
                    else if (tag.equals("ModemFormat") && priorTags.contains("LogKitConfiguration")) {
                        if (mModemFormats != null) {
                            String errMsg = "Duplicate mModemFormats";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        mModemFormats = modemFormats;
                        mSelectedModemFormatIndex = selectedModemFormatIndex;
                    }
                    else if (tag.equals("ConfigView") && priorTags.contains("LogKitConfiguration")) {
                        if (mConfigViews != null) {
                            String errMsg = "Duplicate mConfigViews";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                        mConfigViews = configViews;
                        mConfigViewSelected = selectedView;
                    }
                    else if (tag.equals("ConfigureScenarios") &&
                             priorTags.contains("LogKitConfiguration")) {
                        // Checks names across every scenario parsed so far, including those from
                        // earlier files.
                        Set<String> names = new HashSet<>();
                        for (int x = 0; x < mScenarios.size(); x++) {
                            cScenario currentScenario = mScenarios.get(x);
                            names.add(currentScenario.mName);
                        }
                        if (names.size() != mScenarios.size()) {
                            String errMsg = "Scenarios names not unique.";
                            Log.e(TAG, errMsg);
                            throw new IllegalArgumentException(errPath);
                        }
                    }
                    break;
                }
            }
            eventType = parser.next();
        }
        // A document without a LogKitConfiguration root carrying both attributes is rejected even
        // if all else parsed.
        if (configName == null || version == null) {
            String errMsg = "No LogKitConfiguration found";
            Log.e(TAG, errMsg);
            throw new IllegalArgumentException(errPath);
        }
        mName = configName;
        mVersion = version;
        // A missing stored version compares as -1, so the first parse, or a config older than the
        // stored one, clears all preferences; options built above keep the values they already
        // read. The new version is stored either way.
        String prefsVers = mSharedPrefs.getString("Config-Version", null);
        if (CompareVersions(mVersion, prefsVers) < 0) {
            Log.i(TAG, "Clearing Prefs");
            mSharedPrefs.edit().clear().commit();
        }
        mSharedPrefs.edit().putString("Config-Version", mVersion).commit();
        Log.i(TAG, errPath + " parsed successfully");
    }

    /**
     * Builds a log-menu command option. Name, CommandName and Enable are required and CommandName
     * must name a parsed command; the enabled state comes from preferences under a key made of the
     * raw attribute text.
     */
    public cConfigOption ParseUIElementCmd(XmlPullParser parser, String errPath,
                                              String errMsg, String submenu) throws Exception {
        String name = parser.getAttributeValue(null, "Name");
        String cmd = parser.getAttributeValue(null, "CommandName");
        String visible = parser.getAttributeValue(null, "Visible");
        String enable = parser.getAttributeValue(null, "Enable");
        String onInterval = parser.getAttributeValue(null, "OnInterval");
        String onStart = parser.getAttributeValue(null, "OnStart");
        String onStop = parser.getAttributeValue(null, "OnStop");
        String userdebug = parser.getAttributeValue(null, "Userdebug");
        String customLogSize = parser.getAttributeValue(null, "CustomLogSize");

        Log.i(TAG, "name " + name);
        Log.i(TAG, "cmd " + cmd);
        Log.i(TAG, "visible " + visible);
        Log.i(TAG, "enable " + enable);
        Log.i(TAG, "onInter " + onInterval);
        Log.i(TAG, "onStart " + onStart);
        Log.i(TAG, "onStop " + onStop);
        Log.i(TAG, "userdebug " + userdebug);
        Log.i(TAG, "customLogSize " + customLogSize);

        if (name == null || cmd == null || enable == null) {
            errMsg += "Missing Name, CommandName, or Enable attribute.";
            Log.e(TAG, errMsg);
            throw new IllegalArgumentException(errPath);
        }
        // Linear scan of mCommands by name; mCommands must be non-null, so ParseCommands must have
        // run.
        boolean bValidCommand = false;
        for (int y = 0; y < mCommands.size(); y++) {
            cCommand command = mCommands.get(y);
            String commandName = command.mName;
            if (commandName.equals(cmd)) {
                bValidCommand = true;
                break;
            }
        }
        if (!bValidCommand) {
            errMsg += "CommandName " + cmd + " undefined.";
            Log.e(TAG, errMsg);
            throw new IllegalArgumentException(errPath);
        }
        // Visible may be absent; "true".equals handles null and gives false.
        boolean bVisible = false;
        if ("true".equals(visible))
            bVisible = true;
        boolean bEnable = false;
        if (enable.equals("true"))
            bEnable = true;
        // Defaults: run on start unless OnStart is "false", run on stop only when OnStop is
        // "true".
        boolean bOnStart = true;
        if (onStart != null && onStart.equals("false"))
            bOnStart = false;
        boolean bOnStop = false;
        if (onStop != null && onStop.equals("true"))
            bOnStop = true;
        boolean bUserdebug = false;
        if (userdebug != null && userdebug.equals("true"))
            bUserdebug = true;
        // Missing attributes appear as the text "null". Example: Config Heading="Modem"
        // Name="Diag" CommandName="X" Visible="true" Enable="false" onStart="null" onStop="null"
        // onInterval="null" userdebug="false".
        String key = "Config";
        key += " Heading=\"" + submenu + "\"";
        key += " Name=\"" + name + "\"";
        key += " CommandName=\"" + cmd + "\"";
        key += " Visible=\"" + visible + "\"";
        key += " Enable=\"" + enable + "\"";
        key += " onStart=\"" + onStart + "\"";
        key += " onStop=\"" + onStop + "\"";
        key += " onInterval=\"" + onInterval + "\"";
        key += " userdebug=\"" + bUserdebug + "\"";
        if (customLogSize != null) {
            key += " CustomLogSize=\"" + customLogSize + "\"";
        }
        // An absent interval means 0; negative values are rejected and non-numeric ones throw
        // NumberFormatException.
        int onInter = 0;
        if (onInterval != null) {
            onInter = Integer.parseInt(onInterval);
            if (onInter < 0) {
                errMsg += "Invalid interval " + onInterval;
                Log.e(TAG, errMsg);
                throw new IllegalArgumentException(errPath);
            }
        }
        // The XML Enable value is only the fallback; a value saved by SetConfigLogOption under
        // this key wins.
        boolean bPersist = mSharedPrefs.getBoolean(key, bEnable);
        if (bEnable != bPersist) {
            Log.i(TAG, "Enabled persistent value " + bPersist);
        }
        cConfigOption option = new cConfigCmd(key, submenu,
                name, cmd, bVisible, bPersist, "Switch", onInter, bOnStart,
                bOnStop, bUserdebug, customLogSize);
        return option;
    }

    /**
     * Builds a settings-menu command option; unlike the log form, Enable is optional and Type is
     * kept, and no interval or start/stop timing is read.
     */
    public cConfigOption ParseUIElementCmdSetting(XmlPullParser parser, String errPath,
                                                     String errMsg, String submenu) throws Exception {
        String name = parser.getAttributeValue(null, "Name");
        String cmd = parser.getAttributeValue(null, "CommandName");
        String visible = parser.getAttributeValue(null, "Visible");
        String enable = parser.getAttributeValue(null, "Enable");
        String type = parser.getAttributeValue(null, "Type");
        String userdebug = parser.getAttributeValue(null, "Userdebug");
        String customLogSize = parser.getAttributeValue(null, "CustomLogSize");

        Log.i(TAG, "name " + name);
        Log.i(TAG, "cmd " + cmd);
        Log.i(TAG, "visible " + visible);
        Log.i(TAG, "enable " + enable);
        Log.i(TAG, "type " + type);
        Log.i(TAG, "userdebug " + userdebug);
        Log.i(TAG, "CustomLogSize " + customLogSize);

        if (name == null || cmd == null) {
            errMsg += "Missing Name or CommandName attribute.";
            Log.e(TAG, errMsg);
            throw new IllegalArgumentException(errPath);
        }
        boolean bValidCommand = false;
        for (int y = 0; y < mCommands.size(); y++) {
            cCommand command = mCommands.get(y);
            String commandName = command.mName;
            if (commandName.equals(cmd)) {
                bValidCommand = true;
                break;
            }
        }
        if (!bValidCommand) {
            errMsg += "CommandName " + cmd + " undefined.";
            Log.e(TAG, errMsg);
            throw new IllegalArgumentException(errPath);
        }
        boolean bVisible = false;
        if ("true".equals(visible))
            bVisible = true;
        boolean bEnable = false;
        // A missing Enable means disabled unless a persisted value says otherwise.
        if (enable != null && enable.equals("true"))
            bEnable = true;
        boolean bUserdebug = false;
        if (userdebug != null && userdebug.equals("true"))
            bUserdebug = true;

        // Key starts with Setting so it never collides with a log option of the same heading and
        // name; Type is added only when present.
        String key = "Setting";
        key += " Heading=\"" + submenu + "\"";
        key += " Name=\"" + name + "\"";
        key += " CommandName=\"" + cmd + "\"";
        key += " Visible=\"" + visible + "\"";
        key += " Enable=\"" + enable + "\"";
        if (type != null) {
            key += " Type=\"" + type + "\"";
        }
        key += " userdebug=\"" + bUserdebug + "\"";
        if (customLogSize != null) {
            key += " CustomLogSize=\"" + customLogSize + "\"";
        }
        boolean bPersist = mSharedPrefs.getBoolean(key, bEnable);
        if (bEnable != bPersist) {
            Log.i(TAG, "Enabled persistent value " + bPersist);
        }
        // A null Type becomes "Switch" in the cConfigOption constructor.
        cConfigOption option = new cConfigCmd(key, submenu,
                name, cmd, bVisible, bPersist, type, bUserdebug, customLogSize);
        return option;
    }

    /**
     * Builds an option backed by a DMC file path. The file must exist on the device or, for a
     * config read from a zip, as an entry of that zip; otherwise the file is rejected.
     */
    public cConfigOption ParseUIElementDMC(XmlPullParser parser, String errPath, String errMsg,
                                              String submenu, String tag, boolean bConfig) throws Exception {
        String name = parser.getAttributeValue(null, "Name");
        String path = parser.getAttributeValue(null, "Path");
        String visible = parser.getAttributeValue(null, "Visible");
        String enable = parser.getAttributeValue(null, "Enable");
        String type = parser.getAttributeValue(null, "Type");
        String userdebug = parser.getAttributeValue(null, "Userdebug");

        Log.i(TAG, "name " + name);
        Log.i(TAG, "path " + path);
        Log.i(TAG, "visible " + visible);
        Log.i(TAG, "enable " + enable);
        Log.i(TAG, "type " + type);
        Log.i(TAG, "userdebug " + userdebug);

        if (name == null || path == null) {
            errMsg += "Missing Name or Path attribute.";
            Log.e(TAG, errMsg);
            throw new IllegalArgumentException(errPath);
        }
        boolean bVisible = false;
        if ("true".equals(visible))
            bVisible = true;
        boolean bEnable = false;
        if ("true".equals(enable))
            bEnable = true;
        boolean bUserdebug = false;
        if ("true".equals(userdebug))
            bUserdebug = true;

        // The key is built from the path as written in XML, before any zip rewrite below, so the
        // persisted value does not depend on where the file was found.
        String key = "Setting";
        if (bConfig)
            key = "Config";
        key += " Heading=\"" + submenu + "\"";
        key += " Name=\"" + name + "\"";
        key += " Path=\"" + path + "\"";
        key += " Visible=\"" + visible + "\"";
        key += " Enable=\"" + enable + "\"";
        if (type != null) {
            key += " Type=\"" + type + "\"";
        }
        key += " userdebug=\"" + bUserdebug + "\"";
        {
            // check if the file is stored inside the zip package or not
            File dmcfile = new File(path);
            // A path that exists on the device is used unchanged.
            if (dmcfile.exists()) {
                // DMC file exists in phone
            }
            else {
                // check if the DMC file stored in zip file
                if (errPath.contains(".zip")) {
                    // Cuts errPath just after ".zip"; example "/d/pack.zip/cfg.xml" gives
                    // "/d/pack.zip".
                    int zipEnd = errPath.indexOf(".zip/") + 4;
                    String zipFile = errPath.substring(0, zipEnd);
                    ZipFile zip = new ZipFile(zipFile);
                    ZipEntry entry = zip.getEntry(path);
                    zip.close();
                    if (entry != null) {
                        // Example: entry "dmc/a.dmc" in "/d/pack.zip" becomes
                        // "/d/pack.zip/dmc/a.dmc".
                        path = zipFile + "/" + path;
                        Log.i(TAG, "using DMC from zip " + path);
                    } else {
                        errMsg += "Missing DMC file from zip " + path;
                        Log.e(TAG, errMsg);
                        throw new IllegalArgumentException(errPath);
                    }
                } else {
                    errMsg += "Missing DMC file " + path;
                    Log.e(TAG, errMsg);
                    throw new IllegalArgumentException(errPath);
                }
            }
        }

        boolean bPersist = mSharedPrefs.getBoolean(key, bEnable);

        if (bEnable != bPersist) {
            Log.i(TAG, "Enabled persistent value " + bPersist);
        }
        // The tag picks the type: UIElementSecondaryDMC and UIElementCustomDMCPath map to their
        // own types, anything else to ConfigDMC.
        eConfigType configType = eConfigType.ConfigDMC;
        if (tag.equals("UIElementSecondaryDMC")) {
            configType = eConfigType.ConfigSecondaryDMC;
        }
        else if (tag.equals("UIElementCustomDMCPath")) {
            configType = eConfigType.ConfigCustomDMCPath;
        }
        cConfigOption option = new cConfigDMC(key, submenu,
                name, path, bVisible, bPersist, configType, type, bUserdebug);
        return option;
    }

    /**
     * The getters return the member objects themselves, so callers see later changes, such as
     * scenario options added to the log list.
     */
    public synchronized String GetVersion() {
        return mVersion;
    }

    public synchronized String GetName() {
        return mName;
    }

    public synchronized List<cPath> GetStorageOptions() {
        return mStorageLocations;
    }

    public synchronized String GetSelectedStorageName() {
        return mStorageSelected;
    }

    /**
     * Only a name present in the storage list is accepted; mStorageLocationKey must already be
     * built by ParseConfigs.
     */
    public synchronized boolean SetSelectedStorageName(String name) {
        if (name == null) {
            Log.i(TAG, "SetSelectedStorageName invalid NULL parameter");
            return false;
        }
        for (int x = 0; x < mStorageLocations.size(); x++) {
            cPath item = mStorageLocations.get(x);
            if (item.mName.equals(name)) {
                mStorageSelected = name;
                mSharedPrefs.edit().putString(mStorageLocationKey, mStorageSelected).commit();
                Log.i(TAG, "SetSelectedStorageName " + name);
                if (mParent.mHistory != null) {
                    List<String> params = new ArrayList<>();
                    params.add("SetSelectedStorageName");
                    params.add(name);
                    mParent.mHistory.AddHistory(cHistory.eTag.ConfigChanged, params);
                }
                return true;
            }
        }
        Log.i(TAG, "SetSelectedStorageName invalid parameter " + name);
        return false;
    }

    public synchronized List<cLogSize> GetLogSizeOptions() {
        return mLogSizes;
    }

    public synchronized int GetSelectedLogSizeIndex() {
        return mLogSelectedSizeIndex;
    }

    /**
     * Accepts 0 to size - 1; example with three sizes, 3 is rejected and 2 is stored under
     * mLogSizeKey.
     */
    public synchronized boolean SetSelectedLogSizeIndex(int index) {
        if (index < 0 || index >= mLogSizes.size()) {
            Log.i(TAG, "SetSelectedLogSizeIndex invalid param " + index);
            return false;
        }
        mLogSelectedSizeIndex = index;
        mSharedPrefs.edit().putInt(mLogSizeKey, index).commit();
        Log.i(TAG, "SetSelectedLogSizeIndex " + index);
        if (mParent.mHistory != null) {
            List<String> params = new ArrayList<>();
            params.add("SetSelectedLogSizeIndex");
            params.add(Long.toString(index));
            mParent.mHistory.AddHistory(cHistory.eTag.ConfigChanged, params);
        }
        return true;
    }

    public synchronized List<cLogCount> GetLogCountOptions() {
        return mLogCounts;
    }

    public synchronized int GetSelectedLogCountIndex() {
        return mLogSelectedCountIndex;
    }

    public synchronized boolean SetSelectedLogCountIndex(int index) {
        if (index < 0 || index >= mLogCounts.size()) {
            Log.i(TAG, "SetSelectedLogCountIndex invalid param " + index);
            return false;
        }
        mLogSelectedCountIndex = index;
        mSharedPrefs.edit().putInt(mLogCountKey, index).commit();
        Log.i(TAG, "SetSelectedLogCountIndex " + index);
        if (mParent.mHistory != null) {
            List<String> params = new ArrayList<>();
            params.add("SetSelectedLogCountIndex");
            params.add(Long.toString(index));
            mParent.mHistory.AddHistory(cHistory.eTag.ConfigChanged, params);
        }
        return true;
    }

    public synchronized List<cModemFormat> GetModemFormatOptions() {
        return mModemFormats;
    }

    public synchronized int GetSelectedModemFormatIndex() {
        return mSelectedModemFormatIndex;
    }

    public synchronized boolean SetSelectedModemFormatIndex(int index) {
        if (index < 0 || index >= mModemFormats.size()) {
            Log.i(TAG, "SetSelectedModemFormatIndex invalid param " + index);
            return false;
        }
        mSelectedModemFormatIndex = index;
        mSharedPrefs.edit().putInt(mModemFormatKey, index).commit();
        Log.i(TAG, "SetSelectedModemFormatIndex " + index);
        if (mParent.mHistory != null) {
            List<String> params = new ArrayList<>();
            params.add("SetSelectedModemFormatIndex");
            params.add(Long.toString(index));
            mParent.mHistory.AddHistory(cHistory.eTag.ConfigChanged, params);
        }
        return true;
    }

    public synchronized List<cConfigOption> GetConfigLogOptions() {
        return mLogOptions;
    }

    /**
     * The index addresses mLogOptions, which includes scenario-only options while a scenario is
     * selected; the new state is written under the option's own key.
     */
    public synchronized boolean SetConfigLogOption(int index, boolean bEnable) {
        if (index < 0 || index >= mLogOptions.size()) {
            Log.i(TAG, "SetConfigLogOption index out of range " + index);
            return false;
        }
        cConfigOption option = mLogOptions.get(index);
        option.mbEnabled = bEnable;
        mSharedPrefs.edit().putBoolean(option.mKey, bEnable).commit();
        Log.i(TAG, "SetConfigLogOption " + index + " " + bEnable);
        if (mParent.mHistory != null) {
            List<String> params = new ArrayList<>();
            params.add("SetConfigLogOption");
            params.add(Long.toString(index));
            params.add(String.valueOf(bEnable));
            mParent.mHistory.AddHistory(cHistory.eTag.ConfigChanged, params);
        }
        return true;
    }

    public synchronized List<cConfigOption> GetConfigSettings() {
        return mSettings;
    }

    /**
     * Same as SetConfigLogOption but for the settings list.
     */
    public synchronized boolean SetConfigSetting(int index, boolean bEnable) {
        if (index < 0 || index >= mSettings.size()) {
            Log.i(TAG, "SetConfigSetting index out of range " + index);
            return false;
        }
        cConfigOption option = mSettings.get(index);
        option.mbEnabled = bEnable;
        mSharedPrefs.edit().putBoolean(option.mKey, bEnable).commit();
        Log.i(TAG, "SetConfigSetting " + index + " " + bEnable);
        if (mParent.mHistory != null) {
            List<String> params = new ArrayList<>();
            params.add("SetConfigSetting");
            params.add(Long.toString(index));
            params.add(String.valueOf(bEnable));
            mParent.mHistory.AddHistory(cHistory.eTag.ConfigChanged, params);
        }
        return true;
    }

    public synchronized List<cConfigHeading> GetConfigLogHeadings() {
        return mLogHeadings;
    }

    public synchronized List<cConfigHeading> GetConfigSettingHeadings() {
        return mSettingHeadings;
    }

    public synchronized List<cScenario> GetConfigScenarios() {
        return mScenarios;
    }

    public synchronized List<cScenarioItem> GetConfigScenarioItems() {
        return mScenarioItems;
    }

    public synchronized List<cConfigView> GetConfigViews() { return mConfigViews; }

    public synchronized String GetSelectedScenario() { return mScenarioSelected; }

    /**
     * Removal matches through cConfigOption.equals, by heading and name; preferences are not
     * touched.
     */
    public synchronized void ClearSelectedScenario() {
        mScenarioSelected = null;
        // iterate through all scenario zipitems
        Iterator<cScenarioZipItem> itemIterator = mScenarioZipItems.iterator();
        while (itemIterator.hasNext()) {
            cScenarioZipItem item = itemIterator.next();
            // remove the option if it is in mLogOptions
            if (mLogOptions.contains(item.mOption)) {
                // remove drops the first option equal to the zip option, so each zip option added
                // by SetSelectedScenario is taken out once.
                mLogOptions.remove(item.mOption);
            }
        }
    }

    /**
     * Applies a scenario: the previous scenario's options are removed first, every log option is
     * then switched on or off, and finally the new scenario's own options are appended. An unknown
     * name returns false after the previous scenario has already been cleared.
     */
    public synchronized boolean SetSelectedScenario(String selectedName) {
        if (selectedName == null) {
            Log.i(TAG, "SetSelectedScenario invalid NULL parameter");
            return false;
        }
        // Apply selected scenario to log settings
        ClearSelectedScenario();
        // The nested calls below are synchronized on the same object; Java monitors are reentrant,
        // so they do not block.
        for (int x = 0; x < mScenarios.size(); x++) {
            cScenario scenario = mScenarios.get(x);
            if (scenario.mName.equals(selectedName)) {
                mScenarioSelected = selectedName;
                mSharedPrefs.edit().putString(mScenariosKey, mScenarioSelected).commit();
                if (mParent.mHistory != null) {
                    List<String> params = new ArrayList<>();
                    params.add("SetSelectedScenario");
                    params.add(selectedName);
                    mParent.mHistory.AddHistory(cHistory.eTag.ConfigChanged, params);
                }
                // Each option turns on only when an item names this scenario, its heading and its
                // name. Example: scenario "Audio" with item Submenu="Modem" Name="Diag" enables
                // option Modem/Diag and disables every other log option.
                List<cConfigOption> options = GetConfigLogOptions();
                for ( int i = 0; i < options.size(); i++) {
                    cConfigOption option = options.get(i);
                    boolean bTurnOn = false;
                    List<cScenarioItem> items = GetConfigScenarioItems();
                    for (int y = 0; y < items.size(); y++) {
                        cScenarioItem item = items.get(y);
                        if (scenario.mName.equals(item.mScenarioName) &&
                           option.mHeading.equals(item.mConfigSubmenu) &&
                            option.mName.equals(item.mConfigName)) {
                            Log.i(TAG, "Scenario " + item.mScenarioName +
                                       " Enabling: " + item.mConfigSubmenu +
                                       ":" + item.mConfigName);
                            bTurnOn = true;
                            break;
                        }
                    }
                    // Going through SetConfigLogOption persists and records each option's new
                    // state.
                    SetConfigLogOption(i, bTurnOn);
                }
                // add scenario zip items into the configuration
                Iterator<cScenarioZipItem> itemIterator = mScenarioZipItems.iterator();
                // Appended after the switching loop, so these options keep their own persisted
                // enabled state instead of being turned off.
                while (itemIterator.hasNext()) {
                    cScenarioZipItem item = itemIterator.next();
                    // add the option if it belongs to the selected scenario
                    if (item.mScenarioName.equals(selectedName)) {
                        mLogOptions.add(item.mOption);
                        Log.i(TAG, "Scenario option " + item.mOption.mName + " enabled " + item.mOption.mbEnabled);
                    }
                }

                return true;
            }
        }
        Log.i(TAG, "SetSelectedScenario invalid parameter " + selectedName);
        return false;
    }

    public synchronized eConfigViews GetSelectedConfigView() { return mConfigViewSelected; }

    /**
     * Begin, End and any view not listed in mConfigViews are rejected; the name of the new view is
     * stored under mConfigViewKey.
     */
    public synchronized boolean SetSelectedConfigView(eConfigViews newView) {
        if (newView.ordinal() <= eConfigViews.Begin.ordinal() ||
            newView.ordinal() >= eConfigViews.End.ordinal()) {
            Log.i(TAG, "SetSelectedConfigView invalid param " + newView);
            return false;
        }
        for (int x = 0; x < mConfigViews.size(); x++) {
            cConfigView view = mConfigViews.get(x);
            if (newView == view.mViewType) {
                mConfigViewSelected = newView;
                mSharedPrefs.edit().putString(mConfigViewKey, mConfigViewSelected.name()).commit();
                Log.i(TAG, "SetSelectedConfigView " + newView.name());
                if (mParent.mHistory != null) {
                    List<String> params = new ArrayList<>();
                    params.add("SetSelectedConfigView");
                    params.add(newView.name());
                    mParent.mHistory.AddHistory(cHistory.eTag.ConfigChanged, params);
                }
                return true;
            }
        }
        Log.i(TAG, "SetSelectedConfigView invalid parameter " + newView.name());
        return false;
    }

    /**
     * Set from XML only; no setter exists for the auto flags.
     */
    public synchronized eAutoPackage GetAutoPackage() {
        return mAutoPackage;
    }

    public synchronized boolean GetAutoZip() {
        return mbAutoZip;
    }

    public synchronized boolean GetAutoLaunch() {
        return mbAutoLaunch;
    }
    public synchronized boolean GetIncludeQshrinkDB() {
        return mbIncludeQshrinkDB;
    }

    /**
     * Persisted under a fixed key, which ParseConfigs reads back on the next start.
     */
    public synchronized boolean SetIncludeQshrinkDB(boolean bInclude) {
        mbIncludeQshrinkDB = bInclude;
        mSharedPrefs.edit().putBoolean("IncludeQshrinkDB", mbIncludeQshrinkDB).commit();
        Log.i(TAG, "SetIncludeQshrinkDB " + bInclude);
        return true;
    }
    public synchronized boolean GetShowDeletedPackages() {
        return mbShowDeletedPackages;
    }

    public synchronized boolean SetShowDeletedPackages(boolean bVisible) {
        mbShowDeletedPackages = bVisible;
        mSharedPrefs.edit().putBoolean("ShowDeletedPackages",
                mbShowDeletedPackages).commit();
        Log.i(TAG, "SetShowDeletedPackages " + bVisible);
        return true;
    }

    public synchronized boolean GetQSHCircularBufferVisible() {
        return mbQSHCircularBufferVisible;
    }

    public synchronized boolean GetQSHCircularBufferEnabled() {
        return mbQSHCircularBufferEnabled;
    }

    /**
     * Persisted under a fixed key; on the next ParseConfigs the stored value is cleared in memory
     * when the XML hides the control.
     */
    public synchronized boolean SetQSHCircularBufferEnabled(boolean bEnabled) {
        mbQSHCircularBufferEnabled = bEnabled;
        mSharedPrefs.edit().putBoolean("QSHCircularBufferEnabled",
                mbQSHCircularBufferEnabled).commit();
        Log.i(TAG, "SetQSHCircularBufferEnabled " + bEnabled);
        return true;
    }

    public synchronized boolean GetShowWarningsVisible() {
        return mbShowWarningsVisible;
    }

    public synchronized boolean GetShowWarningsEnabled() {
        return mbShowWarningsEnabled;
    }

    public synchronized boolean SetShowWarningsEnabled(boolean bEnabled) {
        mbShowWarningsEnabled = bEnabled;
        mSharedPrefs.edit().putBoolean("ShowWarningsEnabled",
                mbShowWarningsEnabled).commit();
        Log.i(TAG, "SetShowWarningsEnabled " + bEnabled);
        return true;
    }

    /**
     * Returns the first enabled command setting whose command is a dropbox notification with this
     * tag, or null when none matches.
     */
    public synchronized cDropboxNotify GetDropboxConfig(String tag) {
        List<cConfigOption> configs = GetConfigSettings();
        for (int x = 0; x < configs.size(); x++) {
            cConfigOption config = configs.get(x);
            if (config.mConfigType != eConfigType.ConfigCmd) {
                continue;
            }
            if (!config.mbEnabled) {
                continue;
            }
            cConfigCmd cfg = (cConfigCmd) config;
            cCommand cmd = cfg.GetCommand();
            // Options of type ConfigCmd are the only ones cast; the command is found by name
            // through GetCommand.
            if (cmd.mCommandType != eCommandType.DropboxNotification) {
                continue;
            }
            cDropboxNotify dropbox = (cDropboxNotify) cmd;
            if (dropbox.mTag.equals(tag)) {
                return dropbox;
            }
        }
        return null;
    }
}
