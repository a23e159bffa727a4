/*
 * Models a log package: a directory of captured log files plus a Package.xml manifest that records
 * package metadata and, for each file, its size, modification time, origin, location, network
 * type, position and MD5. A package is built in one of three ways: from a new file list (which
 * writes the manifest and queues packaging), from an existing directory's Package.xml, or from the
 * comma-separated record that GetDeleteString produces. RePackage, ZipFiles and Rescan only post
 * messages to one static Handler, which calls the synchronized InternalPerform methods; these step
 * mState through eState and report back to the parent cService. While work runs, mLockedBy is set
 * and CreateXML renames the directory to a locked_ sibling. It renames it back once the lock is
 * cleared.
 */
package com.qualcomm.qti.logkit;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public
class cPackage
{
  //
  // Protected data
  //
  protected String   mLocation    = null;
  /**
   * Display name of the package. mLocation above holds the unlocked package directory, which the
   * file-list constructor and ReadPackage keep ending in '/'; GetLockDir derives the locked_ twin
   * from it.
   */
  protected String   mName        = null;
  /**
   * Serves as the package identity: equals compares only this value, Sort orders by it newest
   * first and drops repeats, and ReadPackage rejects a manifest whose timestamp is 0 or absent.
   */
  protected long     mTimestamp   = 0;
  /**
   * Lifecycle state, written to Package.xml and the delete record by enum name and parsed back
   * with valueOf.
   */
  protected eState   mState       = eState.Begin;
  /**
   * Entries are replaced, not edited, when a file is copied, zipped or found under the other
   * directory; the copy constructor of cFileInfo carries the metadata across.
   */
  protected List<cFileInfo> mFiles = null;
  protected cService mParent      = null;
  /**
   * Non-null while the package is locked and holds the Android package name of the locker.
   * CreateXML uses it to choose between the locked and unlocked directory, and the InternalPerform
   * methods refuse to run when it names a different owner.
   */
  protected String   mLockedBy    = null;
  /**
   * Only read from the manifest and written back to it; nothing here sets it.
   */
  protected String   mUnlockedBy  = null;
  protected String   mDeviceID    = null;
  protected String   mUsername    = null;
  protected String   mMetabuildID = null;
  protected String   mClientName  = null;
  protected String   mClientVersion = null;
  protected String   mModemVersion = null;
  protected String   mSOCID       = null;
  protected String   mPlatformID  = null;
  protected String   mTrigger     = null;
  protected String   mRuleID      = null;
  /**
   * Opaque upload marker passed in by the creator, stored in the manifest and the delete record.
   */
  protected String   mUploadStatus = null;
  protected String   mConfigVer    = null;
  protected String   mLKCoreVer    = null;
  /**
   * Counts rescans queued again in a row while the package looks locked; capped below 10 and reset
   * to 0 once a rescan reports its state.
   */
  protected int      mRescanRetries = 0;

  /**
   * One Handler shared by every package, built with the no-argument constructor, so it is bound to
   * the Looper of the thread that first loads this class. Message.what carries an eMsgType ordinal
   * and obj the package, so all packaging, zipping and rescanning run one message at a time on
   * that thread.
   */
  static Handler mHandler = new Handler()
  {
    @Override
    public void handleMessage( Message msg )
    {
      // Begin and End are never posted, so any other what value is ignored.
      if (msg.what == eMsgType.PerformPackage.ordinal())
      {
        // The cast relies on every poster putting the package itself in obj, as RePackage,
        // ZipFiles, Rescan and the file-list constructor do.
        cPackage data = (cPackage)msg.obj;
        data.InternalPerformPackage();
      }
      else if (msg.what == eMsgType.PerformZip.ordinal())
      {
        cPackage data = (cPackage)msg.obj;
        data.InternalPerformZip();
      }
      else if (msg.what == eMsgType.PerformRescan.ordinal())
      {
        cPackage data = (cPackage)msg.obj;
        data.InternalPerformRescan();
      }
    }
  };

  //
  // Enums, Static classes
  //
  public static
  class cFileInfo
    extends File
  {
    /**
     * Each metadata field is a string copied verbatim to and from the manifest attributes,
     * defaulting to "unknown" until set; mMD5 is replaced by the zip's digest once the file is
     * zipped.
     */
    public String mOrigPath;
    public String mOrigSize;
    public String mNetworkType;
    public String mLat;
    public String mLong;
    public String mAlt;
    public String mMD5;

    public cFileInfo( String path )
    {
      super( path );
      mOrigPath = "unknown";
      mOrigSize = "unknown";
      mNetworkType = "unknown";
      mLat = "unknown"; mLong = "unknown"; mAlt = "unknown";
      mMD5 = "unknown";
    }

    /**
     * Same defaults, with the path given as directory plus name in the manner of File(String,
     * String).
     */
    public cFileInfo( String p, String n )
    {
      super( p, n );
      mOrigPath = "unknown";
      mOrigSize = "unknown";
      mNetworkType = "unknown";
      mLat = "unknown"; mLong = "unknown"; mAlt = "unknown";
      mMD5 = "unknown";
    }

    /**
     * Builds an entry at a new path that keeps every metadata field of orig. It is used each time
     * a file is moved, copied or zipped, so the manifest still describes where the file came from.
     */
    public cFileInfo( String p, cFileInfo orig )
    {
      super( p );
      mOrigPath = orig.mOrigPath;
      mOrigSize = orig.mOrigSize;
      mNetworkType = orig.mNetworkType;
      mLat = orig.mLat;
      mLong = orig.mLong;
      mAlt = orig.mAlt;
      mMD5 = orig.mMD5;
    }
  }

  /**
   * Ordinals are used as Message.what values; Begin and End only bracket the real message kinds.
   */
  enum eMsgType
  {
    Begin,
    PerformPackage,
    PerformZip,
    PerformRescan,
    End
  }

  /**
   * Names are persisted in Package.xml and the delete record, so renaming a constant makes
   * existing records fail in valueOf with IllegalArgumentException.
   */
  enum eState
  {
    Begin,
    Packaging,
    Packaged,
    PackagingFailed,
    Zipping,
    Zipped,
    ZippingFailed,
    Invalid,
    Deleted,
    End
  }

  /**
   * Throws IllegalArgumentException for an unknown name and NullPointerException for null, as
   * Enum.valueOf does.
   */
  public static eState FromString( String str )
  {
    return eState.valueOf( str );
  }
  public static
  String ToString( eState state )
  {
    return state.name();
  }

  //
  // Public Methods
  //
  // String is a list separated by a comma:
  //  timestamp, name, location, state, upload status, files
  public cPackage( cService parent, String str ) throws Exception
  {
    // Parses the record written by GetDeleteString. Fields 0 to 4 are timestamp, name, location,
    // state and upload status, and every later field is a file path. For example
    // "12345,run1,/data/logs/run1/,Zipped,Pending,/data/logs/run1/a.log.zip" gives one file.
    // Splitting is on every comma, so the fields are taken to contain none.
    String[] strs = str.split( "," );
    if (strs.length < 5)
    {
      throw new IllegalArgumentException();
    }

    mParent    = parent;
    // A non-numeric timestamp throws NumberFormatException and an unknown state name throws
    // IllegalArgumentException, so the whole construction fails.
    mTimestamp = Long.parseLong( strs[ 0 ], 10 );
    mName      = strs[ 1 ];
    mLocation  = strs[ 2 ];
    mState     = eState.valueOf( strs[ 3 ] );
    mUploadStatus = strs[ 4 ];
    // The record holds paths only, so each entry keeps the "unknown" metadata defaults.
    mFiles     = new ArrayList<cFileInfo>();

    for (int i=5; i<strs.length; i++)
    {
      mFiles.add( new cFileInfo( strs[ i ] ) );
    }
  }

  // dir is the parent of the Package.xml file
  public cPackage( String dir, cService parent ) throws Exception
  {
    // All state comes from ReadPackage, which throws if Package.xml is missing, malformed or lacks
    // required attributes; the caller then gets no object.
    mParent = parent;
    ReadPackage( dir );
  }

  /**
   * Starts a new package from files that are still in their original places. It stamps each file
   * with the current best location fix and network type, writes Package.xml already locked by this
   * app, and queues PerformPackage so the files are copied into the package on the handler thread.
   */
  public cPackage(
    String          dir,
    String          name,
    long            timestamp,
    List<File>      files,
    cService        parent,
    String          deviceID,
    String          username,
    String          metabuildID,
    String          clientName,
    String          clientVersion,
    String          modemVersion,
    String          socID,
    String          platformID,
    String          trigger,
    String          ruleID,
    String          uploadStatus,
    String          configVer,
    String          lkCoreVer
  )
  {
    // Add a trailing / if one isn't already there
    String newDir = dir;
    // An empty dir would throw StringIndexOutOfBoundsException here; the trailing slash is needed
    // for GetLockDir and for the path comparisons in CreateXML.
    if (newDir.charAt( newDir.length() - 1 ) != '/')
    {
      newDir += "/";
    }

    mParent      = parent;
    mLocation    = newDir;
    mName        = name;
    mTimestamp   = timestamp;
    mState       = eState.Packaging;
    mTrigger     = trigger;
    mRuleID      = ruleID;
    mUploadStatus = uploadStatus;
    mConfigVer   = configVer;
    mLKCoreVer   = lkCoreVer;

    String lat  = "unknown";
    String lon  = "unknown";
    String alt  = "unknown";
    String con  = "unknown";
    try
    {
      //Get the location manager
      LocationManager locationManager = (LocationManager)mParent.getSystemService(Context.LOCATION_SERVICE);
      //Get the most accurate location
      Location location = null;
      // Keeps the enabled provider whose last fix has the smallest accuracy radius. For example,
      // gps at 8 m beats network at 40 m. If no provider has a fix, location stays null and
      // getLatitude throws, so the catch below leaves all three values as "unknown".
      List<String> providers = locationManager.getProviders( true );
      for (int i=0; i<providers.size(); i++)
      {
        String provider = providers.get( i );
        Location myloc  = locationManager.getLastKnownLocation( provider );
        if (myloc != null && (location == null || myloc.getAccuracy() < location.getAccuracy()))
        {
          location = myloc;
        }
      }
      lat = Double.toString( location.getLatitude() );
      lon = Double.toString( location.getLongitude() );
      alt = Double.toString( location.getAltitude() );
    }
    catch (Exception e)
    {
      // Also covers a missing location permission, which makes getLastKnownLocation throw
      // SecurityException; packaging goes on without coordinates.
      Log.e( "qti-logkit.cPackage", "location service failure " + e );
    }
    con = GetConnectionStatus();

    mFiles = new ArrayList<cFileInfo>();
    for (int i=0; i<files.size(); i++)
    {
      File origFile = files.get( i );
      // Each entry starts at the file's original path; InternalPerformPackage later copies it into
      // the locked directory and repoints the entry.
      cFileInfo file = new cFileInfo( origFile.getAbsolutePath() );

      file.mOrigPath = origFile.getAbsolutePath();
      // Size at capture time as a decimal string, kept as OrigSize even after the file is zipped.
      file.mOrigSize = Long.toString( origFile.length() );

      file.mLat = lat;
      file.mLong = lon;
      file.mAlt = alt;
      file.mNetworkType = con;

      mFiles.add( file );
    }
    mDeviceID    = deviceID;
    mUsername    = username;
    mMetabuildID = metabuildID;
    mClientName  = clientName;
    mClientVersion = clientVersion;
    mModemVersion = modemVersion;
    mSOCID       = socID;
    mPlatformID  = platformID;
    // The package starts locked by this app. CreateXML therefore writes the manifest into the
    // locked_ directory and leaves it there, and the ownership check in InternalPerformPackage
    // passes.
    mLockedBy    = mParent.getPackageName();
    try
    {
      // Failure marks the package Invalid and returns before any message is queued, so the files
      // are never copied.
      CreateXML(
        mLocation,
        mName,
        mTimestamp,
        mState,
        mFiles );
    }
    catch (Exception e)
    {
      // Send a notification
      mState = eState.Invalid;
      Log.i( "qti-logkit.cPackage", "Package.xml creation error ", e );
      String err = mParent.getResources().getString( R.string.PkgCreateError );
      mParent.SendNotify( cNotify.eNotificationTypes.PackageError, err );
      return;
    }

    // Now render the package
    Message msg = new Message();
    // Copying is deferred to the handler thread, so the constructor returns before the package
    // holds any files.
    msg.what = eMsgType.PerformPackage.ordinal();
    msg.obj  = this;
    mHandler.sendMessage( msg );
  }

  // returns a list of packages at the location
  static
  public List<cPackage> ScanForPackages(
    String          dir,
    cService        parent )
  {
    // Each subdirectory holding a Package.xml is read with ReadPackage; a failing one is logged
    // and skipped. A locked_ directory and its unlocked twin both resolve to the same timestamp,
    // and Sort keeps only one. A missing or non-directory dir gives an empty list.
    List<cPackage> out = new ArrayList<cPackage>();
    File root = new File( dir );
    if (root.exists() && root.isDirectory())
    {
      File list[] = root.listFiles();
      for (int i=0; i<list.length; i++)
      {
        try
        {
          if (list[ i ].isDirectory())
          {
            File test = new File(list[ i ], "Package.xml" );
            if (test.exists())
            {
              cPackage pkg =
                new cPackage(
                  list[ i ].getAbsolutePath(),
                  parent );
              out.add( pkg );
            }
          }
        }
        catch (Exception e)
        {
          Log.i( "qti-logkit.cPackage", "error creating package in " + dir, e );
        }
      }

      // Sort the list
      cPackage.Sort( out );
    }
    else
    {
      Log.i( "qti-logkit.cPackage", "bad directory " + dir );
    }
    return out;
  }

  @Override
  public boolean equals( Object other )
  {
    // Equality rests only on the timestamp, so packages with different names or directories but
    // the same timestamp compare equal.
    if (other instanceof cPackage)
    {
      cPackage pkg = (cPackage)other;
      if (mTimestamp == pkg.GetTimestamp())
      {
        return true;
      }
    }
    return false;
  }

  //
  // Used for sorting
  //
  public static
  int Compare( final cPackage pkg1, final cPackage pkg2 )
  {
    // Order is latest date/time first
    if (pkg1.GetTimestamp() > pkg2.GetTimestamp())
    {
      // Larger timestamps come first: Compare(200, 100) is -1, so the package stamped 200 sorts
      // ahead.
      return -1;
    }
    else if (pkg1.GetTimestamp() < pkg2.GetTimestamp())
    {
      return 1;
    }
    return 0;
  }

  //
  // Used to sort packages
  //
  public static
  void Sort( final List<cPackage> packages )
  {
    // Sorting first puts equal timestamps next to each other, so the one-pass scan below can drop
    // repeats. Collections.sort is stable, so the first of the equals in input order is kept.
    Collections.sort(
      packages, new Comparator<cPackage>()
      {
        public int compare( cPackage a, cPackage b )
        {
          return cPackage.Compare( a, b );
        }
      }
    );

    // Remove packages that have the same ID as the one before them
    long lastID = 0;
    // Compares each timestamp with the last one kept; after a removal i is stepped back because
    // the next element has shifted into slot i. For example, [300, 200, 200, 100] becomes [300,
    // 200, 100]. Because lastID starts at 0, a package with timestamp 0 would also be removed.
    for (int i=0; i<packages.size(); i++)
    {
      if (packages.get( i ).GetTimestamp() == lastID)
      {
        Log.i( "qti-logkit.cPackage", "Duplicate package " + lastID + " removed" );
        packages.remove( i );
        i--;
      }
      else
      {
        lastID = packages.get( i ).GetTimestamp();
      }
    }
  }

  //
  // Protected Methods
  //
  protected
  void ReadPackage( String newDir ) throws Exception
  {
    // Parses into local temporaries and copies them to the members only at the end, so an
    // exception anywhere leaves this object unchanged.
    String tempName           = null;
    long tempTimestamp        = 0;
    eState tempState          = eState.Begin;
    String tempLockedBy       = null;
    String tempUnlockedBy     = null;
    String tempDeviceID       = null;
    String tempUsername       = null;
    String tempMetabuildID    = null;
    String tempClientName     = null;
    String tempClientVersion  = null;
    String tempModemVersion   = null;
    String tempSOCID          = null;
    String tempPlatformID     = null;
    String tempTrigger        = null;
    String tempRuleID         = null;
    String tempUploadStatus   = null;
    String tempConfigVer      = null;
    String tempLKCoreVer      = null;

    // This initial value is always replaced below by the directory with any locked_ removed.
    String tempLocation = mLocation;

    // Add a trailing / if one isn't already there
    String dir = newDir;
    if (dir.charAt( dir.length() - 1 ) != '/')
    {
      dir = dir + "/";
    }

    Log.i( "qti-logkit.cPackage", "Reading package from " + dir );

    // Remove a locked_ from the path to get the unlocked location
    int at = dir.indexOf( "locked_" );
    if (at != -1)
    {
      // Drops the first locked_ occurrence. For example, "/data/logs/locked_run1/" becomes
      // "/data/logs/run1/", which becomes mLocation whichever twin was read.
      tempLocation = dir.substring( 0, at ) + dir.substring( at + "locked_".length() );
      Log.i( "qti-logkit.cPackage", "unlocked dir " + tempLocation );
    }
    else
    {
      tempLocation = dir;
    }

    List<cFileInfo> tempFiles = new ArrayList<cFileInfo>();

    XmlPullParser parser = Xml.newPullParser();
    // The stream is closed once the parse ends, whether it completes or throws.
    InputStream is = new FileInputStream( new File( dir, "Package.xml" ) );
    try
    {
      // A null encoding lets the parser work out the encoding from the document itself.
      parser.setInput(
        is,
        null );
      for(
        int eventType = parser.getEventType();
        eventType != XmlPullParser.END_DOCUMENT;
        eventType = parser.next() )
      {
        if(eventType == XmlPullParser.START_TAG)
        {
          Log.i( "qti-logkit.cPackage", "Start tag " + parser.getName() );
          String name = parser.getName();
          // The Package element carries the package attributes; File elements carry one file each.
          // Other tags are only logged.
          if (name.equals( "Package" ))
          {
            String version  = parser.getAttributeValue( null, "Version" );
            String location = parser.getAttributeValue( null, "Location" );

            tempName       = parser.getAttributeValue( null, "Name" );
            String timestamp = parser.getAttributeValue( null, "Timestamp" );
            String state   = parser.getAttributeValue( null, "State" );
            tempLockedBy   = parser.getAttributeValue( null, "LockedBy" );
            tempUnlockedBy = parser.getAttributeValue( null, "UnlockedBy" );
            tempDeviceID   = parser.getAttributeValue( null, "DeviceID" );
            tempUsername   = parser.getAttributeValue( null, "User" );
            tempMetabuildID= parser.getAttributeValue( null, "MetabuildID" );
            tempClientName = parser.getAttributeValue( null, "Client" );
            tempClientVersion = parser.getAttributeValue( null, "ClientVersion" );
            tempModemVersion= parser.getAttributeValue( null, "ModemVersion" );
            tempSOCID      = parser.getAttributeValue( null, "SOCID" );
            tempPlatformID = parser.getAttributeValue( null, "PlatformID" );
            tempTrigger    = parser.getAttributeValue( null, "Trigger" );
            tempRuleID     = parser.getAttributeValue( null, "RuleID" );
            tempUploadStatus = parser.getAttributeValue( null, "UploadStatus" );
            tempConfigVer  = parser.getAttributeValue( null, "ConfigVer" );
            tempLKCoreVer  = parser.getAttributeValue( null, "LKCoreVer" );

            Log.i( "qti-logkit.cPackage", "Package:"
                + "\n  Version:        " + version
                + "\n  Location:       " + location
                + "\n  Name:           " + tempName
                + "\n  Timestamp:      " + timestamp
                + "\n  State:          " + state
                + "\n  LockedBy:       " + tempLockedBy
                + "\n  UnlockedBy:     " + tempUnlockedBy
                + "\n  DeviceID:       " + tempDeviceID
                + "\n  Username:       " + tempUsername
                + "\n  MetabuildID:    " + tempMetabuildID
                + "\n  Client:         " + tempClientName
                + "\n  ClientVersion:  " + tempClientVersion
                + "\n  ModemVersion:   " + tempModemVersion
                + "\n  SOCID:          " + tempSOCID
                + "\n  PlatformID:     " + tempPlatformID
                + "\n  Trigger:        " + tempTrigger
                + "\n  RuleID:         " + tempRuleID
                + "\n  UploadStatus:   " + tempUploadStatus
                + "\n  ConfigVer:   " + tempConfigVer
                + "\n  LKCoreVer:   " + tempLKCoreVer
                );

            // Long.parseLong and valueOf throw if their attribute is absent or malformed, so a
            // missing Timestamp or State fails here; the check below still catches a missing
            // Version, Location or Name.
            tempTimestamp = Long.parseLong( timestamp, 10 );
            tempState     = FromString( state );
            if (version == null || location == null || tempName == null || timestamp == null || state == null)
            {
              Log.e( "qti-logkit.cPackage", "missing a required item" );
              throw new IllegalArgumentException();
            }
            // A recorded location that differs from both twins is only logged: the directory the
            // manifest was read from wins, so a moved package still loads.
            if (!location.equals( tempLocation ))
            {
              // The recorded location matches neither the unlocked nor the locked directory
              if (!location.equals( GetLockDir( tempLocation ) ))
              {
                Log.i( "qti-logkit.cPackage", "location mismatch, Package.xml moved.\n location:  " + location
                                      + " mLocation: " + tempLocation
                                      + " lockDir:   " + GetLockDir( tempLocation ) );
              }
            }
          }
          else if (name.equals( "File" ))
          {
            String name2 = parser.getAttributeValue( null, "Name" );
            String location2 = parser.getAttributeValue( null, "Location" );
            String size2     = parser.getAttributeValue( null, "Size" );
            String modified2 = parser.getAttributeValue( null, "Modified" );
            String origPath  = parser.getAttributeValue( null, "OrigPath" );
            String origSize  = parser.getAttributeValue( null, "OrigSize" );
            String networkType = parser.getAttributeValue( null, "NetworkType" );
            String latitude = parser.getAttributeValue( null, "Latitude" );
            String longitude = parser.getAttributeValue( null, "Longitude" );
            String altitude = parser.getAttributeValue( null, "Altitude" );
            String md5 = parser.getAttributeValue( null, "MD5" );

            Log.i( "qti-logkit.cPackage", "File:"
                                  + "\n  Name:     " + name2
                                  + "\n  Location: " + location2
                                  + "\n  Size:     " + size2
                                  + "\n  Modified: " + modified2
                                  + "\n  OrigPath: " + origPath
                                  + "\n  OrigSize: " + origSize
                                  + "\n  NetworkType: " + networkType
                                  + "\n  Latitude: " + latitude
                                  + "\n  Longitude: " + longitude
                                  + "\n  Altitude: " + altitude
                                  + "\n  MD5: " + md5);

            // The location is null if it didn't change
            if (location2 == null)
            {
              // CreateXML omits Location for files inside the manifest's own directory, so the
              // unlocked location is the default.
              location2 = tempLocation;
            }

            // Tries the recorded directory first, then its locked_ twin, because the directory may
            // have been renamed since the manifest was written.
            cFileInfo file = new cFileInfo( location2, name2 );
            if (!file.exists())
            {
              file = new cFileInfo( GetLockDir( location2 ), name2 );
            }
            file.mOrigPath = origPath;
            file.mOrigSize = origSize;
            file.mNetworkType = networkType;
            file.mLat = latitude; file.mLong = longitude; file.mAlt = altitude;
            file.mMD5 = md5;
            // Rules: a missing file or a size mismatch makes the package Invalid. A changed
            // modification time alone is forgiven when the file's MD5 still equals the recorded
            // one, since copying or moving can change times without changing content.
            if (file.exists())
            {
              long fSize = Long.parseLong( size2, 10 );
              if (fSize != file.length())
              {
                Log.i( "qti-logkit.cPackage", "bad size for file " + name2 + " " + file.length() );
                tempState = eState.Invalid;
              }
              else if (Long.parseLong( modified2, 10 ) != file.lastModified())
              {
                Log.i( "qti-logkit.cPackage", "bad modified date for file " + name2 + " " + file.lastModified() );
                // The digest is computed only in this branch, because reading the whole file costs
                // more than the size and time checks.
                if (md5.equals( CalculateMD5(file.getAbsolutePath()) ))
                {
                  Log.i( "qti-logkit.cPackage", "md5 match, modified date ignored" );
                }
                else
                {
                  tempState = eState.Invalid;
                }
              }
              else
              {
                Log.i( "qti-logkit.cPackage", "found file " + name2 + " all fields match" );
              }
            }
            else
            {
              Log.i( "qti-logkit.cPackage", "missing file " + name2 );
              tempState = eState.Invalid;
            }
            // The entry is kept even when missing or mismatched, so the package still lists every
            // file its manifest named.
            tempFiles.add( file );
          }
        }
        else if(eventType == XmlPullParser.END_TAG)
        {
          Log.i( "qti-logkit.cPackage", "End tag " + parser.getName() );
        }
      }
    }
    finally
    {
      is.close();
    }

    // Now update the member variables, if all tests passed
    if (tempTimestamp == 0)
    {
      Log.e( "qti-logkit.cPackage", "missing a required item" );
      throw new IllegalArgumentException();
    }

    // Update member variables
    mLocation         = tempLocation;
    mName             = tempName;
    mTimestamp        = tempTimestamp;
    mState            = tempState;
    mFiles            = tempFiles;
    mLockedBy         = tempLockedBy;
    mUnlockedBy       = tempUnlockedBy;
    mDeviceID         = tempDeviceID;
    mUsername         = tempUsername;
    mMetabuildID      = tempMetabuildID;
    mClientName       = tempClientName;
    mClientVersion    = tempClientVersion;
    mModemVersion     = tempModemVersion;
    mSOCID            = tempSOCID;
    mPlatformID       = tempPlatformID;
    mTrigger          = tempTrigger;
    mRuleID           = tempRuleID;
    mUploadStatus     = tempUploadStatus;
    mConfigVer        = tempConfigVer;
    mLKCoreVer        = tempLKCoreVer;

    Log.i( "qti-logkit.cPackage", dir + "Package.xml" + " parsed successfully" );
  }

  //
  // Public Getters / Setters
  //
  public String GetName()
  {
    return mName;
  }

  public String GetLocation()
  {
    return mLocation;
  }

  public long GetTimestamp()
  {
    return mTimestamp;
  }

  public eState GetState()
  {
    return mState;
  }

  /**
   * Returns plain File copies of the current paths without the metadata, so callers cannot alter
   * the list.
   */
  public List<File>  GetFiles()
  {
    List<File> out = new ArrayList<File>();
    for (int i=0; i<mFiles.size(); i++)
    {
      cFileInfo cfile = mFiles.get( i );
      File file = new File( cfile.getAbsolutePath() );
      out.add( file );
    }
    return out;
  }

  /**
   * Sums the current on-disk lengths (File.length gives 0 for a missing file) plus Package.xml,
   * taken from the locked directory while locked. For example, two files of 1000 and 500 bytes
   * with a 2000-byte manifest give 3500.
   */
  public long GetPackageSize()
  {
    long size = 0;

    for (cFileInfo file : mFiles)
    {
      size += file.length();
    }

    // Add in the size of the package file
    try
    {
      String loc = mLocation;
      if (mLockedBy != null)
      {
        loc = GetLockDir();
      }
      File pkg = new File( loc, "Package.xml" );
      size += pkg.length();
    }
    catch (Exception e)
    {
      Log.i( "qti-logkit.cPackage", "Error finding pkg file ", e );
    }

    return size;
  }

  /**
   * Only queues work. InternalPerformPackage ignores it unless the state is Packaging or
   * PackagingFailed, so it acts as a retry after a failed copy.
   */
  public synchronized void RePackage()
  {
    // Now render the package
    Message msg = new Message();
    msg.what = eMsgType.PerformPackage.ordinal();
    msg.obj  = this;
    mHandler.sendMessage( msg );
  }

  /**
   * Queued zipping runs only from Packaged, Zipping or ZippingFailed; files already ending in .zip
   * are skipped, so a retry zips only the rest.
   */
  public synchronized void ZipFiles()
  {
    // Queue the zip
    Message msg = new Message();
    msg.what = eMsgType.PerformZip.ordinal();
    msg.obj  = this;
    mHandler.sendMessage( msg );
  }

  /**
   * Re-reads Package.xml on the handler thread and reports the state that results.
   */
  public synchronized void Rescan()
  {
    // Queue the rescan
    Message msg = new Message();
    msg.what = eMsgType.PerformRescan.ordinal();
    msg.obj  = this;
    mHandler.sendMessage( msg );
  }

  /**
   * Writes Package.xml for the given state and files and keeps the directory consistent with the
   * lock. While locked, it renames the unlocked directory to the locked_ twin and writes there.
   * Once unlocked, it writes, then renames the locked_ twin back. After each rename it repoints
   * mFiles entries that no longer exist, so callers must set or clear mLockedBy before calling.
   */
  protected
  void CreateXML(
    String          dir,
    String          name,
    long            timestamp,
    eState          state,
    List<cFileInfo> files ) throws Exception
  {
    // An unlocked package lives in <parent>/<folder>, a locked one in
    // <parent>/locked_<folder>. While the package is locked its directory
    // is moved to the locked location; once unlocked it is moved back.
    String lockDir = GetLockDir( dir );

    // If the package is locked, then we need to move to the new location
    if (mLockedBy != null)
    {
      // The rename is skipped when the unlocked directory is gone, as on a second locked write
      // after the first already moved it.
      File directory = new File( dir );
      if (directory.exists())
      {
        // Move the files to the lockDir
        if (!directory.renameTo( new File( lockDir ) ))
        {
          Log.i( "qti-logkit.cPackage", "Rename failure for " + dir + " to " + lockDir );
          throw new IllegalArgumentException();
        }
      }

      // Update the locations
      for (int i=0; i<mFiles.size(); i++)
      {
        cFileInfo file = mFiles.get( i );
        // Only entries that vanished in the rename are repointed, by literal prefix replacement.
        // For example, "/data/logs/run1/a.log" becomes "/data/logs/locked_run1/a.log", and it is
        // kept only if that path exists.
        if (!file.exists())
        {
          String path = file.getAbsolutePath();
          path = path.replace( mLocation, GetLockDir() );
          cFileInfo newFile = new cFileInfo( path, file );
          if (newFile.exists())
          {
            mFiles.set( i, newFile );
          }
        }
      }
      // From here the manifest and any new directory go under the locked path.
      dir = lockDir;
    }

    // Use the locked directory whenever it exists
    if (new File( lockDir ).exists())
    {
      dir = lockDir;
    }

    // Check and create the directory
    File directory = new File( dir );
    // Only a directory created here gets world read and execute bits; an existing directory keeps
    // its permissions.
    if (!directory.exists())
    {
      if (directory.mkdirs())
      {
        Log.i( "qti-logkit.cPackage", "made " + dir );
      }
      else
      {
        Log.i( "qti-logkit.cPackage", "mkdir failure for " + dir );
        throw new IllegalArgumentException();
      }

      // Update the permissions
      if (directory.setExecutable( true, false )
       && directory.setReadable( true, false ))
      {
        // All good!
      }
      else
      {
        Log.i( "qti-logkit.cPackage", "Setting permissions on " + dir + " failed" );
      }
    }

    // open the output stream
    File pkg = new File( dir, "Package.xml" );
    // The manifest is rewritten in full each time, replacing any previous content.
    FileWriter fw = new FileWriter( pkg );
    // start the serializer
    XmlSerializer serializer = Xml.newSerializer();
    serializer.setOutput( fw );
    serializer.startDocument( "UTF-8", null );
    serializer.comment( "Generated file, do not modify!!!" );
    // add the package
    serializer.startTag( null, "Package" );
    serializer.attribute( null, "Version",  "1.0" );
    // Records the directory actually written, which may be the locked path; ReadPackage accepts
    // either twin.
    serializer.attribute( null, "Location", dir );
    serializer.attribute( null, "Name",     name );
    serializer.attribute( null, "Timestamp",Long.toString( timestamp ) );
    serializer.attribute( null, "State",    ToString( state ) );
    serializer.attribute( null, "DeviceID",    mDeviceID );
    serializer.attribute( null, "User",        mUsername );
    serializer.attribute( null, "MetabuildID", mMetabuildID );
    serializer.attribute( null, "Client",      mClientName );
    serializer.attribute( null, "ClientVersion",mClientVersion );
    serializer.attribute( null, "ModemVersion",mModemVersion );
    serializer.attribute( null, "SOCID",     mSOCID );
    serializer.attribute( null, "PlatformID",mPlatformID );
    // Optional attributes are written only when set, so ReadPackage reads them back as null when
    // they were absent.
    if (mTrigger != null)
    {
      serializer.attribute( null, "Trigger",   mTrigger );
    }
    if (mRuleID != null)
    {
      serializer.attribute( null, "RuleID",    mRuleID );
    }
    serializer.attribute( null, "UploadStatus",mUploadStatus );
    if (mLockedBy != null)
    {
      serializer.attribute( null, "LockedBy",  mLockedBy );
    }
    if (mUnlockedBy != null)
    {
      serializer.attribute( null, "UnlockedBy",mUnlockedBy );
    }
    if (mConfigVer != null)
    {
      serializer.attribute( null, "ConfigVer", mConfigVer );
    }
    if (mLKCoreVer != null)
    {
      serializer.attribute( null, "LKCoreVer", mLKCoreVer );
    }
    serializer.startTag( null, "Files" );

    // Add each file as a file tag
    for (int i=0; i<files.size(); i++)
    {
      cFileInfo file = files.get( i );
      long size   = file.length();
      long mod    = file.lastModified();
      serializer.startTag( null, "File" );
      serializer.attribute( null, "Name", file.getName() );
      // getParent has no trailing slash, so one is added to compare with dir. Location is written
      // only for files outside the manifest's directory, and ReadPackage then defaults missing
      // Locations to its own directory.
      String loc = file.getParent() + "/";
      if (!loc.equals( dir ))
      {
        serializer.attribute( null, "Location", loc );
        Log.i( "qti-logkit.cPackage", "source = " + loc
                              + "\n dir = " + dir );
      }
      serializer.attribute( null, "Size", Long.toString( size ) );
      serializer.attribute( null, "Modified", Long.toString( mod ) );
      serializer.attribute( null, "OrigPath", file.mOrigPath );
      serializer.attribute( null, "OrigSize", file.mOrigSize );
      serializer.attribute( null, "NetworkType", file.mNetworkType );
      serializer.attribute( null, "Latitude", file.mLat );
      serializer.attribute( null, "Longitude", file.mLong );
      serializer.attribute( null, "Altitude", file.mAlt );
      serializer.attribute( null, "MD5", file.mMD5 );
      serializer.endTag( null, "File" );
    }
    // finish
    serializer.endTag( null, "Files" );
    serializer.endTag( null, "Package" );
    serializer.endDocument();

    // write xml data to the file
    fw.flush();
    fw.close();

    // The manifest becomes world-readable.
    pkg.setReadable( true, false );

    // If the file is not locked, then force to proper location
    if (mLockedBy == null)
    {
      // Remove a locked_ from the path to get the unlocked location
      int at = dir.indexOf( "locked_" );
      // Turns the written directory back into its unlocked form, for example
      // "/data/logs/locked_run1/" into "/data/logs/run1/".
      if (at != -1)
      {
        dir = dir.substring( 0, at ) + dir.substring( at + "locked_".length() );
        Log.i( "qti-logkit.cPackage", "unlocked dir " + dir );
      }

      // lockDir was computed from the dir argument on entry, so this moves the whole locked
      // directory, manifest included, back to the unlocked path.
      File oldDir = new File( lockDir );
      if (oldDir.exists())
      {
        // Move the files back to the parent dir
        if (!oldDir.renameTo( new File( dir ) ))
        {
          Log.i( "qti-logkit.cPackage", "Rename failure for " + lockDir + " to " + dir );
          throw new IllegalArgumentException();
        }
      }

      // Go back through the files and fix the names
      for (int i=0; i<mFiles.size(); i++)
      {
        cFileInfo file = mFiles.get( i );
        // This reverses the earlier repointing: entries left pointing inside the locked_ directory
        // are mapped back under mLocation once the rename has made the old paths vanish.
        if (!file.exists())
        {
          String path = file.getAbsolutePath();
          path = path.replace( GetLockDir(), mLocation );
          cFileInfo newFile = new cFileInfo( path, file );
          if (newFile.exists())
          {
            mFiles.set( i, newFile );
          }
        }
      }
    }

    Log.i( "qti-logkit.cPackage", "Package created at " + dir + "Package.xml" );
  }

  // Performs the packaging
  synchronized
  protected
  void InternalPerformPackage()
  {
    // Only run while packaging or after a packaging failure
    if (mState != eState.PackagingFailed
        && mState != eState.Packaging)
    {
      Log.i( "qti-logkit.cPackage", "InternalPerformPackage: Package is not in failed state " + ToString( mState ) );
      return;
    }

    // Make sure package isn't locked
    if (mLockedBy != null && !mLockedBy.equals( mParent.getPackageName() ))
    {
      // Bad news, the package is locked!
      Log.i( "qti-logkit.cPackage", "InternalPerformPackage failed as package is locked by " + mLockedBy );
      mState = eState.PackagingFailed;
      String err = mParent.getResources().getString( R.string.PkgLocked );
      mParent.SendNotify( cNotify.eNotificationTypes.PackageError, err );
      mParent.PackageStateChanged( this, mState );
      return;
    }

    Log.i( "qti-logkit.cPackage", "InternalPerformPackage" );

    // Mark the package as packaging
    mState = eState.Packaging;
    mParent.PackageStateChanged( this, mState );

    // Lock the package, if it isn't
    if (mLockedBy == null)
    {
      mLockedBy = mParent.getPackageName();

      // Now create the Package.xml, moving the directory in the process
      try
      {
        CreateXML(
          mLocation,
          mName,
          mTimestamp,
          mState,
          mFiles );
      }
      catch (Exception e)
      {
        // Send a notification
        mState = eState.Invalid;
        Log.i( "qti-logkit.cPackage", "Package.xml creation error ", e );
        String err = mParent.getResources().getString( R.string.PkgCreateError );
        mParent.SendNotify( cNotify.eNotificationTypes.PackageError, err );
        return;
      }
    }

    // Fill in the lockDir with the files
    for (int i=0; i<mFiles.size(); i++)
    {
      cFileInfo file = mFiles.get( i );

      // If this file is already in the correct location, skip it
      String loc = file.getParent() + "/";
      // A file whose parent directory equals the locked directory is already inside the package,
      // for instance after an earlier partial run.
      if (loc.equals( GetLockDir() ))
      {
        Log.i( "qti-logkit.cPackage", "File exists in correct location" );
        continue;
      }

      Log.i( "qti-logkit.cPackage", "Copying file " + file.getAbsolutePath() + " to " + GetLockDir() + file.getName() );

      // update the history
      List<String> params = new ArrayList<>();
      params.add( file.getAbsolutePath() );
      params.add( mLocation + file.getName() );
      mParent.mHistory.AddHistory( cHistory.eTag.FileMoving, params );

      // The file is not in the correct location, copy it
      File dst = new File( GetLockDir(), file.getName() );
      // The original is deleted only after a successful copy, and the entry is repointed to the
      // copy with its metadata intact.
      if (cService.CopyFile( file, dst ))
      {
        // dst file created, update permissions
        dst.setReadable( true, false );

        // update the history
        mParent.mHistory.AddHistory( cHistory.eTag.FileMoved, dst.getAbsolutePath() );

        // Send the broadcast
        Intent myIntent = new Intent( "com.qualcomm.qti.logkit.intent.action.cAutomation.Automation" );
        myIntent.putExtra( "LogCreated", dst.getAbsolutePath() );
        mParent.sendBroadcastAsUser( myIntent, android.os.Process.myUserHandle( ) );

        // Update the file in the list
        cFileInfo newFile = new cFileInfo( dst.getAbsolutePath(), file );
        mFiles.set( i, newFile );

        // Delete the original file
        file.delete();

        // Generate PCAP output for SecondDiag logs
        if (dst.getName().contains( "SecondDiag" ))
        {
          cISFStore.GeneratePCAP( dst.getAbsolutePath() );

          // Do a directory listing on the locked dir, adding anything new
          File pcapList[] = new File( GetLockDir() ).listFiles();
          for (int j=0; j<pcapList.length; j++)
          {
            // If this file isn't already in the list, then add it
            boolean bFound = false;
            for (int k=0; k<mFiles.size(); k++)
            {
              if (pcapList[ j ].getAbsolutePath().equals( mFiles.get( k ).getAbsolutePath() )
              ||  pcapList[ j ].getName().equals( "Package.xml" ))
              {
                // aready in the list
                bFound = true;
                break;
              }
            }
            if (!bFound)
            {
              Log.i( "qti-logkit.cPackage", "File " + pcapList[ j ].getName() + " generated by PCAP, adding to package" );

              // Add the file
              cFileInfo pcapFile = new cFileInfo( pcapList[ j ].getAbsolutePath(), newFile );

              pcapFile.mOrigPath = pcapList[ j ].getAbsolutePath();
              pcapFile.mOrigSize = Long.toString( pcapList[ j ].length() );
              pcapFile.mMD5 = CalculateMD5( pcapList[ j ].getAbsolutePath() );
              mFiles.add( pcapFile );
            }
          }
        }
      }
      else
      {
        // A failed copy marks PackagingFailed but the loop goes on with the remaining files. The
        // state then never returns to Packaging, so the run ends failed, and RePackage can retry.
        mState = eState.PackagingFailed;
        String err = mParent.getResources().getString( R.string.PkgCopyError );
        mParent.SendNotify( cNotify.eNotificationTypes.PackageError, err );
      }
    }

    if (mState == eState.Packaging)
    {
      // Everything is successful
      mState = eState.Packaged;
    }

    // remove the lock
    mLockedBy = null;

    // Now create the Package.xml, moving the directory in the process
    try
    {
      CreateXML(
        mLocation,
        mName,
        mTimestamp,
        mState,
        mFiles );
    }
    catch (Exception e)
    {
      // Send a notification
      mState = eState.Invalid;
      Log.i( "qti-logkit.cPackage", "Package.xml creation error ", e );
      String err = mParent.getResources().getString( R.string.PkgCreateError );
      mParent.SendNotify( cNotify.eNotificationTypes.PackageError, err );
      // no return because we need to update the GUI
    }

    // Broadcast the change
    mParent.PackageStateChanged( this, mState );
  }

  // Performs the zip
  synchronized
  protected
  void InternalPerformZip()
  {
    // Only run when packaged, zipping or after a zip failure
    if (mState != eState.Packaged
        && mState != eState.ZippingFailed
        && mState != eState.Zipping)
    {
      Log.i( "qti-logkit.cPackage", "InternalPerformZip: Package is not in correct state " + ToString( mState ) );
      return;
    }

    // Make sure package isn't locked
    if (mLockedBy != null && !mLockedBy.equals( mParent.getPackageName() ))
    {
      // Bad news, the package is locked!
      Log.i( "qti-logkit.cPackage", "InternalPerformZip failed as package is locked by " + mLockedBy );
      mState = eState.ZippingFailed;
      String err = mParent.getResources().getString( R.string.PkgLocked );
      mParent.SendNotify( cNotify.eNotificationTypes.PackageError, err );
      mParent.PackageStateChanged( this, mState );
      return;
    }

    // Lock the package, if it isn't.
    if (mLockedBy == null)
    {
      // With the lock set, the CreateXML call below moves the directory into the locked path
      // before any zip is written.
      mLockedBy = mParent.getPackageName();
    }

    Log.i( "qti-logkit.cPackage", "InternalPerformZip" );

    // Mark the package as zipping
    mState = eState.Zipping;
    mParent.PackageStateChanged( this, mState );

    // Create the Package.xml with the new state
    try
    {
      CreateXML(
        mLocation,
        mName,
        mTimestamp,
        mState,
        mFiles );
    }
    catch (Exception e)
    {
      // Send a notification
      mState = eState.Invalid;
      Log.i( "qti-logkit.cPackage", "Package.xml creation error ", e );
      String err = mParent.getResources().getString( R.string.PkgCreateError );
      mParent.SendNotify( cNotify.eNotificationTypes.PackageError, err );
      return;
    }

    // Original files to delete once the zips are recorded
    List<File> deleteFiles = new ArrayList<File>();

    // Zip each file
    // NOTE: Make sure to delete the original file at the end
    mParent.PackageZipProgress( this, 0, mFiles.size() );
    for (int i=0; i<mFiles.size(); i++)
    {
      boolean success = true;
      cFileInfo file = mFiles.get( i );

      String filename = file.getName();
      // Names already ending in the exact lowercase ".zip" are left alone. For example, "a.log"
      // becomes "a.log.zip", "b.zip" is skipped, and a name of four characters or fewer, such as
      // "a.b", is zipped.
      if (filename.length() <= 4
          || !filename.substring( filename.length() - 4 ).equals( ".zip" ))
      {
        // Create zip file (so it is in correct location)
        cFileInfo zipFile = new cFileInfo( GetLockDir(), file.getName() + ".zip" );

        Log.i( "qti-logkit.cPackage", "new zip file " + zipFile.getAbsolutePath() );

        // update the history
        List<String> params = new ArrayList<>();
        params.add( file.getAbsolutePath() );
        params.add( zipFile.getAbsolutePath() );
        mParent.mHistory.AddHistory( cHistory.eTag.FileZipping, params );

        ZipOutputStream zos = null;
        FileInputStream is = null;
        try
        {
          // Leftovers from an earlier failed attempt are removed so the new archive starts empty.
          if (zipFile.exists())
          {
            zipFile.delete();
          }

          zos =
            new ZipOutputStream(
              new
                FileOutputStream(
                 zipFile ) );

          is =
            new
              FileInputStream( file );

          zos.putNextEntry(
            new
              ZipEntry( file.getName() ));
          // Copies the file into a single entry in 1 KB chunks until read reports end of stream.
          byte bytes[] = new byte[ 1024 ];
          int  size = is.read( bytes, 0, bytes.length );
          while (size > 0)
          {
             zos.write( bytes, 0, size );
             size = is.read( bytes, 0, bytes.length );
          }
          zos.closeEntry();
          is.close();
          zos.close();

          // Update the md5
          file.mMD5 = CalculateMD5( zipFile.getAbsolutePath() );
        }
        catch (Exception e)
        {
          Log.e( "qti-logkit.cPackage", "zip exception: " + e );
          success = false;
          // Close what the failure left open
          try
          {
            if (is != null)
            {
              is.close();
            }
            if (zos != null)
            {
              zos.close();
            }
          }
          catch (Exception e2)
          {
          }
        }

        // Now delete the file if successful or clean up the zip file
        if (success)
        {
          // Queue the original file for deletion
          deleteFiles.add(file);

          // Update the file in the list
          cFileInfo newFile = new cFileInfo( zipFile.getAbsolutePath(), file );
          mFiles.set( i, newFile );

          // Update the file access
          newFile.setReadable( true, false );

          // update the history
          mParent.mHistory.AddHistory( cHistory.eTag.FileZipped, zipFile.getAbsolutePath() );

          // Send the broadcast
          Intent myIntent = new Intent( "com.qualcomm.qti.logkit.intent.action.cAutomation.Automation" );
          myIntent.putExtra( "ZipCreated", zipFile.getAbsolutePath() );
          mParent.sendBroadcastAsUser( myIntent, android.os.Process.myUserHandle( ) );

        }
        else
        {
          // Something went wrong, clean up and mark the package as bad.
          mState = eState.ZippingFailed;
          zipFile.delete();
          String err = mParent.getResources().getString( R.string.PkgZippingError );
          mParent.SendNotify( cNotify.eNotificationTypes.PackageError, err );
          continue;
        }
      }
      mParent.PackageZipProgress( this, i+1, mFiles.size() );
    }

    if (mState == eState.Zipping)
    {
      // Everything successful
      mState = eState.Zipped;
    }

    // remove the lock
    mLockedBy = null;

    // Create the Package.xml with the new state
    try
    {
      CreateXML(
        mLocation,
        mName,
        mTimestamp,
        mState,
        mFiles );
    }
    catch (Exception e)
    {
      // Send a notification
      mState = eState.Invalid;
      Log.i( "qti-logkit.cPackage", "Package.xml creation error ", e );
      String err = mParent.getResources().getString( R.string.PkgCreateError );
      mParent.SendNotify( cNotify.eNotificationTypes.PackageError, err );
      // no return because we need to update the GUI
    }

    // delete the original files
    for (int i=0; i<deleteFiles.size(); i++)
    {
      File file = deleteFiles.get( i );
      // The queued File objects still hold locked-directory paths; after the move they are mapped
      // to the same names under mLocation.
      if (!file.exists())
      {
        String path = file.getAbsolutePath();
        path = path.replace( GetLockDir(), mLocation );
        file = new File( path );
      }
      Log.i( "qti-logkit.cPackage", "deleting file " + file.getAbsolutePath() );
      file.delete();
    }

    // Broadcast the change
    mParent.PackageStateChanged( this, mState );
  }

  // Performs the rescan
  synchronized
  protected
  void InternalPerformRescan()
  {
    // Look for lockDir/Package.xml. If it exists, then
    // we are locked.
    boolean bLocked = false;
    // A Package.xml inside the locked twin is taken to mean the package is locked or mid-move, and
    // that copy is read instead of the one in mLocation.
    File pkgFile = new File( GetLockDir(), "Package.xml" );
    if (pkgFile.exists())
    {
      bLocked = true;
    }

    // Now read the package
    try
    {
      if (bLocked)
      {
        // Update the package from inside lockDir
        ReadPackage( GetLockDir() );
      }
      else
      {
        // Update the package from inside mLocation
        ReadPackage( mLocation );
      }
    }
    catch (Exception e)
    {
      Log.i( "qti-logkit.cPackage", "Package read failure " + e );
      // A locked package may be in the middle of a move or rewrite, so the read is queued again,
      // up to 10 times. An unlocked package, or a locked one that still fails to read, is reported
      // as modified instead.
      if (bLocked && ++mRescanRetries < 10)
      {
        // try again
        Rescan();
        return;
      }
      else
      {
        // Package was modified, don't automatically retry
        mParent.SendNotify(
          cNotify.eNotificationTypes.PackageError,
          mParent.getResources().getString( R.string.PkgModified) );
      }
    }

    // If we read the package from the lockDir but the lock isn't set,
    // rescan again.
    if (bLocked && mLockedBy == null && ++mRescanRetries < 10)
    {
      // A Package.xml in the lock dir without LockedBy is read as a transitional state, so the
      // rescan is queued again, up to 10 times in all. After that the state read is reported.
      Rescan();
      return;
    }
    // Reached after a successful read, after a non-retried failure, or once the retry cap is hit;
    // in each case the counter is cleared and the current state, possibly unchanged, is broadcast.
    mRescanRetries = 0;

    // broadcast the change
    mParent.PackageStateChanged( this, mState );
  }

  /**
   * Derives the locked twin by prefixing the last path segment with locked_. For example,
   * "/data/logs/run1/" gives "/data/locked_run1/"... no: "/data/logs/locked_run1/". The path must
   * end in '/': "/data/logs/run1" would become "/data/locked_logs/run1". A path already containing
   * locked_ anywhere is returned as is, and one with fewer than two slashes gives null.
   */
  public static String GetLockDir( String newDir )
  {
    // An unlocked dir is
    //   <parent>/folder
    // and the locked one is
    //   <parent>/locked_folder

    // Case 1: already locked
    if (newDir.contains( "locked_" ))
    {
      return newDir;
    }

    // Case 2: not locked
    // Assumption is that the last / is the start of the name
    // and the one before it is where locked_ will be added.

    int slash = newDir.lastIndexOf( '/' );
    if (slash == -1)
    {
      // Bad folder name
      return null;
    }

    String beforeLastSlash = newDir.substring( 0, slash );
    slash = beforeLastSlash.lastIndexOf( '/' );
    if (slash == -1)
    {
      // Bad folder name
      return null;
    }

    // slash now indexes the separator before the last segment, so the prefix is inserted right
    // after it.
    String lockDir = newDir.substring( 0, slash + 1 ) + "locked_";
    lockDir = lockDir + newDir.substring( slash + 1 );

    return lockDir;
  }

  public String GetLockDir()
  {
    return GetLockDir( mLocation );
  }

  public String GetLockInfo()
  {
    return mLockedBy;
  }

  /**
   * Streams the file through a DigestInputStream, discarding the bytes, and returns the digest as
   * 32 lowercase hex characters. BigInteger drops leading zero nibbles, so the text is
   * left-padded: a 31-digit "a3..." becomes "0a3...". On any error the result is the empty string.
   */
  public
  static String CalculateMD5( String file )
  {
    String md5 = "";
    InputStream is = null;
    try
    {
      MessageDigest md = MessageDigest.getInstance("MD5");
      is = new DigestInputStream( new FileInputStream( file ), md );
      byte[] buffer = new byte[1024];
      int size = is.read( buffer, 0, buffer.length );
      while (size > 0)
      {
        size = is.read( buffer, 0, buffer.length );
      }
      byte[] bytes = md.digest();
      is.close();
      BigInteger out = new BigInteger( 1, bytes );
      String output = out.toString( 16 );
      md5 = String.format( "%32s", output ).replace( ' ', '0' );
    }
    catch (Exception e)
    {
      Log.e( "qti-logkit.cPackage", "MD5 exception " + file + " " + e );
      try
      {
        if (is != null)
        {
          is.close();
        }
      }
      catch (Exception e2)
      {
      }
    }
    Log.i( "qti-logkit.cPackage", "File = " + file + " MD5 = " + md5 );
    return md5;
  }

  /**
   * Returns the active network's type name, such as "WIFI" or "MOBILE", or "None" when there is no
   * active network; the value is stored as each file's NetworkType.
   */
  public String GetConnectionStatus()
  {
    ConnectivityManager connectivityManager = (ConnectivityManager) mParent.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
    if (activeInfo != null)
    {
      return activeInfo.getTypeName();
    }
    return "None";
  }

  /**
   * Marks the package Deleted and records it in history and the deleted list before removing
   * anything, then deletes each listed file, the manifest and finally the directory. Each step
   * fails on its own without stopping the rest.
   */
  public
  synchronized
  void DeletePackage()
  {
    Log.e( "qti-logkit.cPackage", "DeletePackage: " + mName );

    // Mark this as deleted
    mState = eState.Deleted;

    // update the history
    mParent.mHistory.AddHistory( cHistory.eTag.PackageDeleted, Long.toString( GetTimestamp() ) );

    // Add the package to the deleted list
    cDeletedPackages.AddDeletedPackage( this, mParent );

    // Go through all of the files and delete them
    for (int i=0; i<mFiles.size(); i++)
    {
      try
      {
        File file = mFiles.get( i );
        if (file.delete())
        {
          Log.e( "qti-logkit.cPackage", "Deleted: " + file.getAbsolutePath() );
        }
      }
      catch (Exception e)
      {
        Log.e( "qti-logkit.cPackage", "Exception deleting file: " + e );
      }
    }

    // Delete the package file
    String loc = mLocation;
    // While locked, the manifest and directory live under the locked_ path, so that is the one
    // removed.
    if (mLockedBy != null)
    {
      loc = GetLockDir();
    }
    try
    {
      File file = new File( loc, "Package.xml" );
      if (file.delete())
      {
        Log.e( "qti-logkit.cPackage", "Deleted: " + file.getAbsolutePath() );
      }
    }
    catch (Exception e)
    {
      Log.e( "qti-logkit.cPackage", "Exception deleting: " + loc + "Package.xml " + e );
    }

    // Delete the directory
    try
    {
      File file = new File( loc );
      // File.delete removes only an empty directory, so any file not in mFiles, such as unlisted
      // output, leaves the directory in place.
      if (file.isDirectory() && file.delete())
      {
        Log.e( "qti-logkit.cPackage", "Deleted: " + file.getAbsolutePath() );
      }
    }
    catch (Exception e)
    {
      Log.e( "qti-logkit.cPackage", "Exception deleting: " + loc + " " + e );
    }
  }

  /**
   * Builds the comma-separated record that the String constructor parses back. For example,
   * timestamp 12345, name run1, location "/data/logs/run1/", state Zipped, status Pending and one
   * file give "12345,run1,/data/logs/run1/,Zipped,Pending,/data/logs/run1/a.log.zip".
   */
  public String GetDeleteString()
  {
    String out = new String();
    out += Long.toString( mTimestamp );
    out += ","+mName;
    out += ","+mLocation;
    out += ","+mState.name();
    out += ","+mUploadStatus;

    // Append the path of each file
    for (File file : mFiles)
    {
      out += ","+file.getAbsolutePath();
    }

    return out;
  }
}
