/*
 * Appends records to a file. OpenLog opens the file in append mode, WriteToLog HDLC-encodes each
 * accepted record through native code and writes it, and CloseLog flushes and closes. The native
 * methods come from the UserAgent library, loaded when the class is initialised.
 */
package com.qualcomm.qti.logkit;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class cQMDLFile extends cISFStore
{
	public static final String TAG = new String("qti-logkit.cQMDLFile");
	protected File mFile = null;
	protected FileOutputStream mFOS = null;
	
	@Override
	public boolean
	OpenLog(String filename)
	{
		// Reopening first closes any file already open, so one instance writes to at most one file
		// at a time.
		if (mFile != null || mFOS != null)
			CloseLog();
		
		try
		{
			mFile = new File(filename);
			mFOS = new FileOutputStream(mFile, true);
		}
		catch (Exception e)
		{
			Log.i(TAG, "file creation error " + e);
			return false;
		}
		Log.i(TAG, "opened file " + filename);
		return true;
	}
	
	public static native byte[]
	HDLCEncode(byte in[]);
	
	public static native byte[]
	GetVerInfo(byte in[]);
	
	@Override
	public int WriteToLog(byte[] input)
	{
		if (mFile == null || mFOS == null)
		{
			Log.i(TAG, "no valid QMDL file");
			return 2;
		}
		
		// A record not starting with the bytes 03 00 00 00 is skipped but still returns 0, the
		// success value. A missing file returns 2 and a write failure returns -1.
		if (input.length < 4 || input[0] != 0x03 || input[1] != 0x00 ||
								input[2] != 0x00 || input[3] != 0x00)
		{
			Log.i(TAG, "Ignoring request");
			return 0;
		}
		
		// For a record of at least 13 bytes whose fifth byte is 0x1D, the bytes from index 5 on go
		// to GetVerInfo. Any non-null result is encoded and written ahead of the record itself.
		if (input.length >= 13 && input[4] == 0x1D)
		{
			byte[] data = Arrays.copyOfRange(input, 5, input.length);
			byte[] output = GetVerInfo(data);
			if (output != null)
			{
				Log.i(TAG, "Writting tool version");
				
				byte[] encodedVer = HDLCEncode(output);
				try
				{
					mFOS.write(encodedVer);
				}
				catch (Exception e)
				{
					Log.i(TAG, "write error " + e);
					return -1;
				}
			}
		}
		
		byte [] encodedData = HDLCEncode(input);
		try
		{
			mFOS.write(encodedData);
			mFOS.flush();
		}
		catch (Exception e)
		{
			Log.i(TAG, "write error " + e);
			return -1;
		}
		
		return 0;
	}
	
	@Override
	public int
	CloseLog()
	{
		if (mFile != null)
			Log.i(TAG, "Closing file " + mFile.getAbsolutePath());
		if (mFOS != null)
		{
			try
			{
				mFOS.flush();
				mFOS.close();
			}
			catch(Exception e)
			{
				Log.i(TAG, "Close error " + e);
			}
			mFOS = null;
		}
		
		mFile = null;
		return 0;
	}
	
	static
	{
		System.loadLibrary("UserAgent");
	}
}
