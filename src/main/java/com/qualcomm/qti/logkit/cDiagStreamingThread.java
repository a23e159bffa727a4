/*
 * Records modem diagnostic packets into rolling log files, choosing at construction between a QMDL
 * writer and an ISF store and deciding whether a copy thread exists. StartLog opens the first
 * chunk, connects to the diag socket, and builds the diag mask from the DMC files. WriteToISF
 * takes each packet as it arrives, passes it to the extractor, writes it while Running, and opens
 * a new chunk once the current one reaches the size limit. SendRawReq blocks until WriteToISF sees
 * a response that matches its request, using the shared mWriteOutstanding field.
 */
package com.qualcomm.qti.logkit;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class cDiagStreamingThread extends cStreamingThread
{
	private static final String TAG = "qti-logkit.cDiagStreamingThread";
	/**
	 * Copy of the DMC paths given to the constructor. Each is parsed in StartLog to build the
	 * mask, and the list is added to every state history entry.
	 */
	protected List<String> mDMCs;
	protected cISFStore mLog = null;
	protected cCopyThread mCopyThread = null;
	protected cSocketThread mSocketThread;
	protected cDiagExtractor mDiagExtractor;
	/**
	 * Bytes of the request SendRawReq is waiting on, which WriteToISF clears when a matching
	 * response arrives. It is volatile because SendRawReq polls it without holding the lock that
	 * WriteToISF takes.
	 */
	protected volatile byte mWriteOutstanding[] = null;
	/**
	 * Set after the first dropped-packet notification, so ProcessStringMsg notifies at most once
	 * for this object; nothing shown resets it.
	 */
	protected boolean mbShowedDroppedDiag = false;
	
	public cDiagStreamingThread(String name, List<String> DMCs, cService parent, cSocketThread diagSocket)
	{
		super(null, name, "", parent, 0L);
		Log.i(TAG, "constructed Diag streaming thread for " + name);
		mDMCs = new ArrayList<String>(DMCs);
		mSocketThread = diagSocket;
		// The option selected at this moment fixes the writer class, the file suffix and whether a
		// copy thread exists, for the whole life of this object.
		cConfig.cModemFormat mf = parent.GetModemFormatOptions().get(parent.GetSelectedModemFormatIndex());
		if(mf.mFormat == cConfig.eModemLogFormat.QMDL)
		{
			mLog = new cQMDLFile();
			mSuffix = ".qmdl";
		}
		else
		{
			mLog = new cISFStore();
			mSuffix = ".isf";
		}
		if(mf.mbBufferOnData)
			mCopyThread = new cCopyThread(this);
		mDiagExtractor = new cDiagExtractor(diagSocket);
	}
	/**
	 * Only a Stopped thread starts; a call made in any other state is logged and ignored.
	 */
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
			params.addAll(mDMCs);
			mParent.mHistory.AddHistory(cHistory.eTag.StreamingThreadState, params);
		}
		cConfig.cModemFormat mf = mParent.GetModemFormatOptions().get(mParent.GetSelectedModemFormatIndex());
		String parent = mParent.mTempStorage;
		if(mf.mbBufferOnData)
		{
			// Formats that buffer on data write their chunks to this shared directory instead of
			// the service's temp storage.
			parent = "/data/misc/qti-logkit/shared-privileged/"; 
		}
		// Chunk names count the finished chunks, so each new chunk gets a new name. For example,
		// name "diag" with two finished chunks and suffix ".qmdl" gives "diag2.qmdl".
		mCurFile = new File(parent, mName + mTempFiles.size() + mSuffix);
		{
			List<String> params = new ArrayList<String>();
			params.add(mName);
			params.add(mCurFile.getAbsolutePath());
			mParent.mHistory.AddHistory(cHistory.eTag.LogChunkCreated, params);
		}
		Log.i(TAG, "Current filename for " + mName + " = " + mCurFile.getAbsolutePath());
		boolean bRC = mLog.OpenLog(mCurFile.getAbsolutePath());
		Log.i(TAG, "open ISF " + mCurFile.getAbsolutePath() + " " + bRC);
		// The extractor replays its collected messages into the newly opened log, and WriteToISF
		// does the same after each rollover.
		mDiagExtractor.ReplayMessages(mLog);
		mSocketThread.DiagRequestConnect(true, this);
		mSocketThread.DiagRequestRealtimeMode(true);
		SendNewFileRequests();
		List<Long> events = new ArrayList<Long>();
		List<Long> logs = new ArrayList<Long>();
		List<cDMCParser.cMsg> messages = new ArrayList<cDMCParser.cMsg>();
		// Each DMC adds its event IDs, its log codes, its OTA types (merged into the log list) and
		// its messages. A DMC that cannot be read is logged and skipped, so the mask holds only
		// what the readable files contribute.
		for(int i = 0; i < mDMCs.size(); i++)
		{
			Log.i(TAG, "Reading DMC " + mDMCs.get(i));
			cDMCParser parsed = new cDMCParser();
			if(!parsed.Read(mDMCs.get(i)))
			{
				Log.e(TAG, "unable to read " + mDMCs.get(i));
				continue;
			}
			events.addAll(parsed.mEventIDs);
			logs.addAll(parsed.mLogCodes);
			logs.addAll(parsed.mOTATypes);
			messages.addAll(parsed.mMessages);
			Log.i(TAG, "Events:   " + events);
			Log.i(TAG, "Logs:     " + logs);
			Log.i(TAG, "Messages: " + messages);
		}
		// One fixed event ID is added on top of whatever the DMCs supply, even when no DMC could
		// be read.
		events.add((long)2869);
		mSocketThread.DiagSetMask(events, logs, messages);
		mSocketThread.DiagSendRawReq("7c");
		mState = eState.Running;
	}
	/**
	 * Only a Running thread stops. The closed chunk joins mTempFiles, so the next StartLog names
	 * its file with the next number.
	 */
	@Override
	public synchronized void StopLog()
	{
		if(mState != eState.Running)
		{
			Log.i(TAG, "StopLog from wrong state");
			return;
		}
		mSocketThread.DiagRequestConnect(false, this);
		mLog.CloseLog();
		mTempFiles.add(mCurFile);
		if(null != mCopyThread)
			mCopyThread.StopThread();
		mState = eState.Stopped;
		{
			List<String> params = new ArrayList<String>();
			params.add(mName);
			params.add(mState.name());
			params.add(mSuffix);
			params.addAll(mDMCs);
			mParent.mHistory.AddHistory(cHistory.eTag.StreamingThreadState, params);
		}
	}
	/**
	 * Handles one diag packet. Every packet goes through the string-message check and the
	 * extractor, even when the thread is not Running. Only a Running thread writes the packet, and
	 * the method returns -1 otherwise, or else the writer's result, where 0 is success.
	 */
	public synchronized int WriteToISF(byte Diag[])
	{
		{
			if((Diag.length >= 4) &&
				(2 == Diag[0]) && (2 == Diag[1]))
			{
				// string message
				if((0 == Diag[2]) && (0 == Diag[3]))
				{
					ProcessStringMsg(Diag);
				}
			}
		}
		mDiagExtractor.ParseMsg(Diag);
		if(mState != eState.Running)
		{
			Log.i(TAG, "WriteToISF from wrong state");
			return -1;
		}
		// A failed write is reported to the service, but the packet still counts toward rollover
		// and the ack check below.
		int iRC = mLog.WriteToLog(Diag);
		if(0 != iRC)
		{
			Log.i(TAG, "WriteToLog failed: " + iRC);
			mParent.ThreadError(cService.eThreadError.writeError, "Diag");
		}
		// A non-zero custom size for the format overrides the service chunk size. For example, a
		// custom size of 1000000 rolls over once the file holds 1000000 bytes.
		long chunkSize = mParent.GetLogChunkSize();
		cConfig.cModemFormat mf = mParent.GetModemFormatOptions().get(mParent.GetSelectedModemFormatIndex());
		if(0 != mf.mCustomLogSize)
			chunkSize = mf.mCustomLogSize;
		if(mCurFile.length() >= chunkSize)
		{
			mLog.CloseLog();
			mTempFiles.add(mCurFile);
			String parent = mParent.mTempStorage;
			// Buffering follows the format this thread was built with: a buffer-on-data format
			// picked later has no copy thread here.
			if(mf.mbBufferOnData && (null != mCopyThread))
			{
				parent = "/data/misc/qti-logkit/shared-privileged/";
				mCopyThread.KickThread();
			}
			mCurFile = new File(parent, mName + mTempFiles.size() + mSuffix);
			{
				List<String> params = new ArrayList<String>();
				params.add(mName);
				params.add(mCurFile.getAbsolutePath());
				mParent.mHistory.AddHistory(cHistory.eTag.LogChunkCreated, params);
			}
			Log.i(TAG, "Current filename for " + mName + " = " + mCurFile.getAbsolutePath());
			boolean bRC = mLog.OpenLog(mCurFile.getAbsolutePath());
			Log.i(TAG, "open ISF " + mCurFile.getAbsolutePath() + " " + bRC);
			mDiagExtractor.ReplayMessages(mLog);
			SendNewFileRequests();
		}
		// A packet that starts with the bytes 4,0,0,0 and whose remaining bytes equal the pending
		// request acknowledges that request, which ends the wait in SendRawReq.
		if((4 == Diag[0]) && (0 == Diag[1]) && (0 == Diag[2]) && (0 == Diag[3]))
		{
			// check for ack
			if(null != mWriteOutstanding)
			{
				if(Arrays.equals(mWriteOutstanding, Arrays.copyOfRange(Diag, 4, Diag.length)))
					mWriteOutstanding = null;
			}
		}
		return iRC;
	}
	/**
	 * Sends a hex request and waits up to time seconds, polling once a second, for WriteToISF to
	 * see the matching response. The method is not synchronized, so WriteToISF can take the lock
	 * and clear mWriteOutstanding while this one sleeps.
	 */
	public void SendRawReq(String raw, int time)
	{
		if(mState != eState.Running)
		{
			Log.i(TAG, "SendRawReq from wrong state");
			return;
		}
		// raw must hold an even number of hex digits. For example, "4b08" becomes the two bytes
		// 0x4b and 0x08.
		byte match[] = new byte[raw.length() / 2];
		for(int i = 0; i < raw.length(); i += 2)
		{
			String TwoDigits = raw.substring(i, i + 2);
			match[i / 2] = (byte)Integer.parseInt(TwoDigits, 16);
		}
		mWriteOutstanding = match;
		mSocketThread.DiagSendRawReq(raw);
		int maxWait = time;
		while((null != mWriteOutstanding) && (time > 0))
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception err)
			{
				Log.i(TAG, "wait error " + err);
			}
			time--;
		}
		// With time 5 and the match seen after two sleeps, time is 3 and the log reports 5 - 3 = 2
		// seconds. On a timeout the pending bytes are cleared, so later packets are not compared
		// with them.
		if(null == mWriteOutstanding)
			Log.i(TAG, "observed write after " + (maxWait - time) + " seconds");
		else
		{
			Log.i(TAG, "write timeout after " + maxWait + " seconds");
			mWriteOutstanding = null;
		}
	}
	/**
	 * Sends the same fixed list of raw requests each time a log file is opened, from StartLog and
	 * on each rollover. It does not wait for any responses.
	 */
	public void SendNewFileRequests()
	{
		Log.i(TAG, "SendNewFileRequests");
		mSocketThread.DiagSendRawReq("00");
		mSocketThread.DiagSendRawReq("1d");
		mSocketThread.DiagSendRawReq("4b080100");
		mSocketThread.DiagSendRawReq("80630000");
		mSocketThread.DiagSendRawReq("80120f0201000000");
		mSocketThread.DiagSendRawReq("8012160801000000");
		mSocketThread.DiagSendRawReq("8012100e01000000");
		mSocketThread.DiagSendRawReq("80121f1401000000");
		mSocketThread.DiagSendRawReq("8012181a01000000");
		mSocketThread.DiagSendRawReq("80120f0203000000");
		mSocketThread.DiagSendRawReq("8012160803000000");
		mSocketThread.DiagSendRawReq("8012100e03000000");
		mSocketThread.DiagSendRawReq("80121f1403000000");
		mSocketThread.DiagSendRawReq("8012181a03000000");
	}
	public List<String> GetQshrinkGuids()
	{
		return mDiagExtractor.GetQshrinkGuids();
	}
	/**
	 * The text starts after an 8-byte header and is decoded as UTF-16LE. If it contains the
	 * drop-count prefix and the next character is not '0', as in "LogKit drop count = 12", the
	 * service is notified. A count of "0" is ignored.
	 */
	public void ProcessStringMsg(byte Diag[])
	{
		if((null == Diag) || (Diag.length < 8))
			return;
		String msg = null;
		try
		{
			msg = new String(Diag, 8, Diag.length - 8, "UTF-16LE");
		}
		catch(Exception e)
		{
			Log.i(TAG, "Cannot parse string");
			return;
		}
		Log.i(TAG, "ProcessStringMsg " + msg);
		final String prefix = "LogKit drop count = ";
		int countPos = msg.indexOf(prefix);
		if(countPos < 0)
			return;
		countPos += prefix.length();
		if(mbShowedDroppedDiag)
			return;
		if((countPos < msg.length()) && ('0' != msg.charAt(countPos)))
		{
			Log.i(TAG, "non-zero drop count");
			mParent.SendNotify(cNotify.eNotificationTypes.DroppedDiagPackets);
			mbShowedDroppedDiag = true;
		}
	}
	/**
	 * Initialization counts as complete once the extractor's command sequence has reached its End
	 * step.
	 */
	@Override
	public synchronized boolean InitCompleted()
	{
		return (cDiagExtractor.eCMD.End == mDiagExtractor.GetCurrentCommand());
	}
	/**
	 * Enabling appends the value "02" to a fixed request prefix, and disabling appends "00".
	 */
	public void QSHSetCircularBufReq(boolean bEnable)
	{
		Log.i(TAG, "setting qsh circular buffer mode to " + bEnable);
		String value = "00";
		if(bEnable)
		{
			value = "02";
		}
		String msg = "4b" + "12" + "0c080001" + value;
		mSocketThread.DiagSendRawReq(msg);
	}
	/**
	 * Sends one fixed request, then blocks the caller for five seconds; an interrupted sleep is
	 * only logged.
	 */
	public void QSHFlushCircularBufReq()
	{
		Log.i(TAG, "Running qsh circular buffer flush command");
		mSocketThread.DiagSendRawReq("4B4400900B000000010000000200000001000000000000000000000000000000801A060001000000404B4C0000000000");
		try
		{
			Thread.sleep(5000);
		}
		catch(Exception err)
		{
			Log.i(TAG, "sleep error " + err);
		}
	}
}
