/*
 * Streams non-diag data into log files, with one data type per thread: packet captures for rmnet,
 * wlan or all interfaces, or Bluetooth HCI snoop logs. For capture types, data is requested from
 * the service's socket class with this object as the target and written through WriteData into
 * chunks handled by the base class. For Bluetooth, snoop logging is switched on and off through
 * the adapter, and the snoop files are read straight from the paths named in the Bluetooth stack
 * config. GetLogs and GetSizes report those files for Bluetooth instead of the chunks.
 */
package com.qualcomm.qti.logkit;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class cEnumStreamingThread extends cStreamingThread
{
	private static final String TAG = "qti-logkit.cEnumStreamingThread";
	enum eEnumDataType
	{
		TCPDump_rmnet,
		TCPDump_wlan,
		TCPDump_all,
		Bluetooth,
		End
	};
	protected eEnumDataType mType;
	public cEnumStreamingThread(String name, eEnumDataType type, cService parent, long logSize)
	{
		super(null, name, ".data", parent, logSize);
		Log.i(TAG, "constructed ENUM streaming thread for " + name);
		mType = type;
	}
	@Override
	public synchronized void StartLog()
	{
		if(mState != eState.Stopped)
		{
			Log.i(TAG, "StartLog from wrong state");
			return;
		}
		Log.i(TAG, "StartLog()");
		{
			List<String> params = new ArrayList<String>();
			params.add(mName);
			params.add(eState.Running.name());
			params.add(mSuffix);
			params.add(mType.name());
			params.add(Long.toString(mCustomLogSize));
			mParent.mHistory.AddHistory(cHistory.eTag.StreamingThreadState, params);
		}
		// Snoop logging is turned on by calling the adapter's configHciSnoopLog(boolean) through
		// reflection. A missing adapter or a failed call is reported to the service as a read
		// error.
		if(mType == eEnumDataType.Bluetooth)
		{
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (null == btAdapter)
			{
				Log.i(TAG, "No bluetooth adapter");
				mParent.ThreadError(cService.eThreadError.readError, mName);
				return;
			}
			try
			{
				BluetoothAdapter.class.getMethod("configHciSnoopLog", boolean.class).invoke(btAdapter, true);
			}
			catch(Exception | Error e)
			{
				Log.i(TAG, "Exception finding configHciSnoopLog " + e);
				mParent.ThreadError(cService.eThreadError.readError, mName);
				// As without an adapter, the thread stays Stopped.
				return;
			}
			Log.i(TAG, "BT logging enabled");
		}
		else
			mParent.mSocketClass.HLOSRequestData(mType, true, this);
		mState = eState.Running;
	}
	/**
	 * Unlike StartLog, a failure to switch snoop logging off is reported but the stop still
	 * completes. Only a missing adapter leaves the thread Running.
	 */
	@Override
	public synchronized void StopLog()
	{
		if(mState != eState.Running)
		{
			Log.i(TAG, "StopLog from wrong state");
			return;
		}
		if(mType == eEnumDataType.Bluetooth)
		{
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (null == btAdapter)
			{
				Log.i(TAG, "No bluetooth adapter");
				mParent.ThreadError(cService.eThreadError.readError, mName);
				return;
			}
			try
			{
				BluetoothAdapter.class.getMethod("configHciSnoopLog", boolean.class).invoke(btAdapter, false);
			}
			catch(Exception | Error e)
			{
				Log.i(TAG, "Exception finding configHciSnoopLog " + e);
				mParent.ThreadError(cService.eThreadError.readError, mName);
			}
			Log.i(TAG, "BT logging disabled");
		}
		else
			mParent.mSocketClass.HLOSRequestData(mType, false, this);
		// Any open chunk stream is flushed and closed, and the current file joins the finished
		// files before the state changes.
		if(null != mFOS)
		{
			try
			{
				mFOS.flush();
				mFOS.close();
			}
			catch(Exception err)
			{
				Log.i(TAG, "cannot close fos", err);
			}
		}
		if(null != mCurFile)
		{
			mTempFiles.add(mCurFile);
			mCurFile = null;
		}
		mState = eState.Stopped;
		{
			List<String> params = new ArrayList<String>();
			params.add(mName);
			params.add(mState.name());
			params.add(mSuffix);
			params.add(mType.name());
			params.add(Long.toString(mCustomLogSize));
			mParent.mHistory.AddHistory(cHistory.eTag.StreamingThreadState, params);
		}
	}
	/**
	 * Writes one block of captured data. On an exception the method calls cleanup(), reports a
	 * write error, and drops the data.
	 */
	public synchronized void WriteData(byte[] data)
	{
		if(mState != eState.Running)
		{
			Log.i(TAG, "WriteData from wrong state");
			return;
		}
		try
		{
			WriteToLog(data, data.length);
		}
		catch(Exception err)
		{
			Log.i(TAG, "Write exception " + err);
			cleanup();
			mParent.ThreadError(cService.eThreadError.writeError, mName);
		}
	}
	/**
	 * Reads the Bluetooth stack config for the two snoop-file keys and stops reading once both are
	 * found. Each value is split at its last '/' into a directory and a name, and every file in
	 * that directory whose absolute path contains the name is returned. For example,
	 * "/data/log/btsnoop.log" matches both btsnoop.log and btsnoop.log.last. A value with no '/'
	 * adds nothing, and an unreadable config reports a read error and returns an empty list.
	 */
	protected List<File> GetBTFiles()
	{
		List<File> out = new ArrayList<File>();
		final String btConf = "/etc/bluetooth/bt_stack.conf";
		final String btTag = "BtSnoopFileName=";
		final String btExtTag = "ExtBtSnoopFileName=";
		String snoopFileName;
		String snoopFileNameExt;
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(btConf));
			String line;
			snoopFileName = null;
			snoopFileNameExt = null;
			line = br.readLine();
			while(line != null)
			{
				if(line.startsWith(btTag))
					snoopFileName = line.substring(btTag.length());
				if(line.startsWith(btExtTag))
					snoopFileNameExt = line.substring(btExtTag.length());
				if((null != snoopFileName) && (null != snoopFileNameExt))
					break;
				line = br.readLine();
			}
			br.close();
		}
		catch(Exception e)
		{
			Log.i(TAG, "File read error " + e);
			mParent.ThreadError(cService.eThreadError.readError, mName);
			return out;
		}
		if(null != snoopFileName)
		{
			int last = snoopFileName.lastIndexOf('/');
			if(-1 != last)
			{
				String path = snoopFileName.substring(0, last);
				String file = snoopFileName.substring(last + 1);
				File dir = new File(path);
				File[] files = dir.listFiles();
				// listFiles() returns null if the directory does not exist
				if(null != files)
				{
					for(int i = 0; i < files.length; i++)
					{
						if(files[i].getAbsolutePath().contains(file))
							out.add(files[i]);
					}
				}
			}
		}
		if(null != snoopFileNameExt)
		{
			int last = snoopFileNameExt.lastIndexOf('/');
			if(-1 != last)
			{
				String path = snoopFileNameExt.substring(0, last);
				String file = snoopFileNameExt.substring(last + 1);
				File dir = new File(path);
				File[] files = dir.listFiles();
				if(null != files)
				{
					for(int i = 0; i < files.length; i++)
					{
						if(files[i].getAbsolutePath().contains(file))
							out.add(files[i]);
					}
				}
			}
		}
		return out;
	}
	/**
	 * For Bluetooth, the tags are ignored and the current snoop files are returned. With bCopy,
	 * each file is copied into temp storage under "out-" plus its name (btsnoop.log becomes
	 * out-btsnoop.log), and the copies are returned instead.
	 */
	@Override
	public synchronized List<File> GetLogs(String startTag, String endTag, boolean bCopy)
	{
		if(mType != eEnumDataType.Bluetooth)
			return super.GetLogs(startTag, endTag, bCopy);
			
		List<File> out = GetBTFiles();
		if(bCopy)
		{
			List<File> copy = new ArrayList<File>();
			for(int i = 0; i < out.size(); i++)
			{
				File dest = new File(mParent.mTempStorage, "out-" + out.get(i).getName());
				cService.CopyFile(out.get(i), dest);
				copy.add(dest);
			}
			out = copy;
		}
	    return out;
	}
	/**
	 * For Bluetooth, returns the total byte length of the snoop files found at this moment; the
	 * tags are not used.
	 */
	@Override
	public synchronized long GetSizes(String startTag, String endTag)
	{
		if(mType != eEnumDataType.Bluetooth)
			return super.GetSizes(startTag, endTag);
		List<File> out = GetBTFiles();
		long size = 0;
		for(int i = 0; i < out.size(); i++)
		{
			size += out.get(i).length();
		}
	    return size;
	}
}
