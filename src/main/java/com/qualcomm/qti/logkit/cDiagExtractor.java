package com.qualcomm.qti.logkit;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Drives a fixed sequence of DIAG requests, one outstanding at a time, and saves selected
 * responses to files so they can later be replayed into a log with their capture timestamps. It
 * also follows QSHRINK list, open, read and close traffic and keeps one replay file per GUID.
 */
public class cDiagExtractor
{
    /**
     * The declaration order is the request order. next() steps through it, so inserting a constant
     * inserts a stage.
     */
    enum eCMD
    {
        Begin,
        UIM_GetATR,
        UIM_GetICCID,
        UIM_GetApps,
        UIM_ReadSessionInfo,
        UIM_ReadCacheFileTrans,
        UIM_ReadCacheFileLinear,
        EFS_ReadTarFile,
        End;

        /**
         * End is terminal: End.next() is End, so repeated timeouts or responses never step past
         * the last constant.
         */
        eCMD next()
        {
            if (this == End)
            {
                return this;
            }
            else
            {
                return eCMD.values()[ordinal()+1];
            }
        }
    }

    protected cSocketThread mSocketThread;

    protected eCMD mCurCmd = eCMD.Begin;

    /**
     * Slots are consumed from the head. Each ATR response removes the first entry of mSlotsToTry,
     * and successful slots are appended to mSlotsSuccess, which GetICCID consumes from the head in
     * the same order.
     */
    protected List<Long> mSlotsToTry = new ArrayList<Long>();
    protected List<Long> mSlotsSuccess = new ArrayList<Long>();

    /**
     * The Send methods reset mSessionIndex to 0 when it runs past the end, so each later stage
     * starts again at the first session.
     */
    protected List<Long> mSessions = new ArrayList<Long>();
    protected int mSessionIndex = 0;

    protected List<Long> mEFTrans = new ArrayList<Long>();
    /**
     * Byte offset within the current transparent file; reset to 0 whenever the file changes.
     */
    protected long mTransOffset = 0;

    protected List<Long> mEFLinear = new ArrayList<Long>();
    /**
     * Record numbers start at 1 and stay below 0xfe (254).
     */
    protected long mLinearRecord = 1;

    /**
     * Shared index into mEFTrans during the transparent stage and into mEFLinear during the linear
     * stage. It wraps to 0 at the end of each list, so the linear stage starts at 0.
     */
    protected int mEFIndex = 0;

    // if QSH messages exist, if so store the last QSH message
    protected byte [] mQSHTimestamp = null;

    protected int mQshrinkErrors = 0;
    protected List<String> mGUIDs = new ArrayList<String>();
    /**
     * Only read and close responses carry the FD, so this map is how they find their GUID. Entries
     * live from the open response to the close response.
     */
    protected Map<Integer, String> mFDtoGUID = new TreeMap<Integer, String>();

    protected HandlerThread mHandlerThread = new HandlerThread("handler");
    protected Handler mTimerHandler = null;
    protected boolean mbSentNotification = false;
    /**
     * Fires 10 s after the last request or QSHRINK response. It advances to the next command,
     * abandoning whatever slots, sessions or files that command had left, so one silent command
     * cannot stall the sequence.
     */
    protected Runnable mTicker = new Runnable()
    {
        public void run()
        {
            Log.i("qti-logkit.cDiagExtractor", "Response timeout out on command " + mCurCmd);
            // The timeout notification goes out at most once per instance, however many commands
            // time out.
            if (mSocketThread != null && mSocketThread.mParent != null && !mbSentNotification)
            {
                mSocketThread.mParent.SendNotify(cNotify.eNotificationTypes.DiagTimeout);
                mbSentNotification = true;
            }

            // pretend we got a response... under the lock that ParseMsg holds on the socket thread
            synchronized (cDiagExtractor.this)
            {
                mCurCmd = mCurCmd.next();
                // the next stage starts at the first session and file, as it does after a response
                mSessionIndex = 0;
                mEFIndex = 0;
                SendNextReq();
            }
        }
    };

    public cDiagExtractor(cSocketThread diagSocket)
    {
        mSocketThread = diagSocket;

        // GetICCID maps only slots 1 and 2 to a session type; any other slot added here ends that
        // stage.
        mSlotsToTry.add(Long.valueOf(1));
        mSlotsToTry.add(Long.valueOf(2));

        // UIM sessions to query
        mSessions.add(Long.valueOf(0));
        mSessions.add(Long.valueOf(1));
        mSessions.add(Long.valueOf(2));
        mSessions.add(Long.valueOf(3));

        // these are all transparent files based on the EFEnum enum
        mEFTrans.add(Long.valueOf(110));
        mEFTrans.add(Long.valueOf(111));
        mEFTrans.add(Long.valueOf(113));
        mEFTrans.add(Long.valueOf(115));
        mEFTrans.add(Long.valueOf(119));
        mEFTrans.add(Long.valueOf(123));
        mEFTrans.add(Long.valueOf(124));
        mEFTrans.add(Long.valueOf(125));
        mEFTrans.add(Long.valueOf(140));
        mEFTrans.add(Long.valueOf(141));
        mEFTrans.add(Long.valueOf(127));
        mEFTrans.add(Long.valueOf(126));
        mEFTrans.add(Long.valueOf(143));
        mEFTrans.add(Long.valueOf(144));
        mEFTrans.add(Long.valueOf(145));
        mEFTrans.add(Long.valueOf(109));
        mEFTrans.add(Long.valueOf(156));
        mEFTrans.add(Long.valueOf(5));
        mEFTrans.add(Long.valueOf(6));
        mEFTrans.add(Long.valueOf(21));
        mEFTrans.add(Long.valueOf(29));
        mEFTrans.add(Long.valueOf(36));
        mEFTrans.add(Long.valueOf(42));
        mEFTrans.add(Long.valueOf(19));
        mEFTrans.add(Long.valueOf(61));
        mEFTrans.add(Long.valueOf(23));
        mEFTrans.add(Long.valueOf(20));
        mEFTrans.add(Long.valueOf(15));
        mEFTrans.add(Long.valueOf(0));
        mEFTrans.add(Long.valueOf(489));
        mEFTrans.add(Long.valueOf(490));
        mEFTrans.add(Long.valueOf(505));
        mEFTrans.add(Long.valueOf(567));
        mEFTrans.add(Long.valueOf(521));
        mEFTrans.add(Long.valueOf(504));
        mEFTrans.add(Long.valueOf(510));
        mEFTrans.add(Long.valueOf(499));
        mEFTrans.add(Long.valueOf(503));
        mEFTrans.add(Long.valueOf(544));
        mEFTrans.add(Long.valueOf(523));
        mEFTrans.add(Long.valueOf(568));
        mEFTrans.add(Long.valueOf(519));
        mEFTrans.add(Long.valueOf(525));
        mEFTrans.add(Long.valueOf(541));
        mEFTrans.add(Long.valueOf(507));
        mEFTrans.add(Long.valueOf(500));
        mEFTrans.add(Long.valueOf(258));
        mEFTrans.add(Long.valueOf(259));
        mEFTrans.add(Long.valueOf(260));
        mEFTrans.add(Long.valueOf(263));
        mEFTrans.add(Long.valueOf(265));
        mEFTrans.add(Long.valueOf(302));
        mEFTrans.add(Long.valueOf(269));
        mEFTrans.add(Long.valueOf(272));
        mEFTrans.add(Long.valueOf(274));
        mEFTrans.add(Long.valueOf(279));
        mEFTrans.add(Long.valueOf(306));
        mEFTrans.add(Long.valueOf(307));
        mEFTrans.add(Long.valueOf(390));
        mEFTrans.add(Long.valueOf(261));
        mEFTrans.add(Long.valueOf(308));
        mEFTrans.add(Long.valueOf(310));
        mEFTrans.add(Long.valueOf(312));
        mEFTrans.add(Long.valueOf(273));
        mEFTrans.add(Long.valueOf(257));
        mEFTrans.add(Long.valueOf(391));
        mEFTrans.add(Long.valueOf(275));
        mEFTrans.add(Long.valueOf(321));
        mEFTrans.add(Long.valueOf(422));
        mEFTrans.add(Long.valueOf(403));
        mEFTrans.add(Long.valueOf(320));
        mEFTrans.add(Long.valueOf(673));

        // these are all linear fixed files based on the EFEnum enum
        mEFLinear.add(Long.valueOf(135));
        mEFLinear.add(Long.valueOf(119));
        mEFLinear.add(Long.valueOf(150));
        mEFLinear.add(Long.valueOf(11));
        mEFLinear.add(Long.valueOf(39));
        mEFLinear.add(Long.valueOf(522));
        mEFLinear.add(Long.valueOf(404));
        mEFLinear.add(Long.valueOf(277));
        mEFLinear.add(Long.valueOf(314));
        mEFLinear.add(Long.valueOf(315));

        // remove old temp files
        File temp = new File("/data/misc/qti-logkit/shared-privileged/DiagReplay.data");
        // The replay file is opened in append mode, so the previous run's responses must be
        // removed or they would be replayed again.
        if (temp.exists()) temp.delete();

        // The thread must be started before getLooper(), which returns null for a thread that is
        // not running.
        mHandlerThread.start();
        mTimerHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    protected void finalize()
            throws Throwable
    {
        Log.i("qti-logkit.cDiagExtractor", "finalize");

        // Stops the looper so a pending timeout does not run after the object is collected.
        mHandlerThread.quit();

        super.finalize();
    }

    // look for the DIAG command blast response and start sequencing our messages
    public synchronized void ParseMsg(byte [] diag)
    {
        // Shorter messages cannot hold the 4-byte header checked below; null and short input are
        // ignored.
        if (diag == null || diag.length < 4)
        {
            return;
        }

        // The first acceptable message only starts the sequence. It is not stored or matched
        // against any response.
        if (mCurCmd == eCMD.Begin)
        {
            mCurCmd = eCMD.UIM_GetATR;
            SendNextReq();
            return;
        }

        // Responses are matched in two layouts: the command bytes start at index 4, or at index 5
        // behind a leading 0x13. These saves run before the header check below, so matching
        // responses are kept whatever bytes 0-3 hold.
        if ((diag.length > 5 && diag[4] == (byte)0x80 && diag[5] == (byte)0x21) ||  // 802100fa00000000000000004d0000000700000012008156fa63320000
            (diag.length > 6 && diag[4] == (byte)0x13 && diag[5] == (byte)0x80 && diag[6] == (byte)0x21))
        {
            // write this response to our temp file
            WriteToTemp(diag);
        }

        // EFS read response
        if ((diag.length > 7 && diag[4] == (byte)0x80 && diag[5] == (byte)0x13 && diag[6] == (byte)0xEA && diag[7] == (byte)0x03) ||
            (diag.length > 8 && diag[4] == (byte)0x13 && diag[5] == (byte)0x80 && diag[6] == (byte)0x13 && diag[7] == (byte)0xEA && diag[8] == (byte)0x03))
        {
            WriteToTemp(diag);
        }

        // look for QSH response
        if (diag.length > 8 && diag[4] == (byte)0x60 && diag[7] == (byte)0x35 && ((diag[8] & 0xF) == (byte)0x0B))
        {
            // Stored as an 8-byte timestamp followed by the message, the same layout the replay
            // file hands to WriteToLogWithTS. Only the most recent match is kept.
            byte [] packet = new byte [diag.length + 8];

            // get the time stamp
            final long ts = GetFiletime();
            final ByteBuffer buf = ByteBuffer.allocate(8);
            buf.putLong(ts);
            // order() affects only later reads and writes, so the bytes above stay big-endian.
            // Because GetFiletime already returns the value byte-reversed, the copied bytes end up
            // as the FILETIME in little-endian. Moving this call before putLong would reverse them
            // again.
            buf.order(ByteOrder.LITTLE_ENDIAN);

            System.arraycopy(buf.array(), 0, packet, 0, 8);
            System.arraycopy(diag, 0, packet, 8, diag.length);

            mQSHTimestamp = packet;
        }

        // make sure this is the DIAG message we want
        if (diag[0] != (byte)0x03 ||
            diag[1] != (byte)0x00 ||
            diag[2] != (byte)0x00 ||
            diag[3] != (byte)0x00)
        {
            // Everything below, including QSHRINK handling and command sequencing, requires bytes
            // 0-3 to be 03 00 00 00.
            return;
        }

        // QSH shrink, see if enabled
        if ((diag.length > 5 && diag[4] == (byte)0x80 && diag[5] == (byte)0x12) ||
            (diag.length > 6 && diag[4] == (byte) 0x13 && diag[5] == (byte) 0x80 && diag[6] == (byte)0x12))
        {
            // QSHRINK traffic is handled regardless of which command is pending.
            ProcessQshrinkMsg(diag);
        }

        // first process the command response
        if (mCurCmd == eCMD.UIM_GetATR)
        {
            if ((diag.length > 7 && diag[4] == (byte)0x80 && diag[5] == (byte)0x21 && diag[6] == (byte)0x55 && diag[7] == (byte)0xfa) ||
                (diag.length > 8 && diag[4] == (byte)0x13 && diag[5] == (byte)0x80 && diag[6] == (byte)0x21 && diag[7] == (byte)0x55 && diag[8] == (byte)0xfa))
            {
                // Each ATR response consumes one slot, whatever its result. Only the 0x80 layout
                // with both status words zero counts as a success; the 0x13 layout is always
                // logged as a failure.
                long slot = mSlotsToTry.get(0);
                mSlotsToTry.remove(0);

                // success
                if (diag[4] == (byte)0x80 && cSocketThread.GetULONG(diag, 8) == 0 && cSocketThread.GetULONG(diag, 16) == 0)
                {
                    mSlotsSuccess.add(Long.valueOf(slot));

                    Log.i("qti-logkit.cDiagExtractor", "Success on slot " + slot);
                }
                else
                {
                    Log.i("qti-logkit.cDiagExtractor", "Failure on slot " + slot);
                }

                // request the data from the next slot we want to try
                SendNextReq();
            }
        }
        // get the data from the next session
        else if (mCurCmd == eCMD.UIM_GetICCID)
        {
            if ((diag.length > 7 && diag[4] == (byte)0x80 && diag[5] == (byte)0x21 && diag[6] == (byte)0x57 && diag[7] == (byte)0xfa) ||
                (diag.length > 8 && diag[4] == (byte)0x13 && diag[5] == (byte)0x80 && diag[6] == (byte)0x21 && diag[7] == (byte)0x57 && diag[8] == (byte)0xfa))
            {
                // remove the head
                mSlotsSuccess.remove(0);

                // Once mSlotsSuccess is empty, SendNextReq moves on to GetApps.
                SendNextReq();
            }
        }
        // get the SIM info next
        else if (mCurCmd == eCMD.UIM_GetApps)
        {
            if ((diag.length > 7 && diag[4] == (byte)0x80 && diag[5] == (byte)0x21 && diag[6] == (byte)0x56 && diag[7] == (byte)0xfa) ||
                (diag.length > 8 && diag[4] == (byte)0x13 && diag[5] == (byte)0x80 && diag[6] == (byte)0x21 && diag[7] == (byte)0x56 && diag[8] == (byte)0xfa))
            {
                // jump to the next command
                mCurCmd = mCurCmd.next();
                // GetApps is a single request, so its response advances the stage directly.
                SendNextReq();
            }
        }
        else if (mCurCmd == eCMD.UIM_ReadSessionInfo)
        {
            if ((diag.length > 7 && diag[4] == (byte)0x80 && diag[5] == (byte)0x21 && diag[6] == (byte)0x05 && diag[7] == (byte)0xfa) ||
                (diag.length > 8 && diag[4] == (byte)0x13 && diag[5] == (byte)0x80 && diag[6] == (byte)0x21 && diag[7] == (byte)0x05 && diag[8] == (byte)0xfa))
            {
                // When the index passes the last session, SendUIMReadSessionInfo resets it and
                // moves on to the transparent stage.
                mSessionIndex++;
                SendNextReq();
            }
        }
        else if (mCurCmd == eCMD.UIM_ReadCacheFileTrans)
        {
            if ((diag.length > 7 && diag[4] == (byte)0x80 && diag[5] == (byte)0x21 && diag[6] == (byte)0x57 && diag[7] == (byte)0xfa) ||
                (diag.length > 8 && diag[4] == (byte)0x13 && diag[5] == (byte)0x80 && diag[6] == (byte)0x21 && diag[7] == (byte)0x57 && diag[8] == (byte)0xfa))
            {
                // While the response succeeds and the value at byte 30 is nonzero, the same file
                // is read again from an offset advanced by the value at byte 34. Any other
                // response, including an error, moves on to the next file, and after the last file
                // to the next session. With 4 sessions and 72 transparent files, this stage makes
                // at least 288 requests.
                if ((diag[4] == (byte)0x80 && cSocketThread.GetULONG(diag, 8) == 0 && cSocketThread.GetULONG(diag, 16) == 0 &&
                    (cSocketThread.GetULONG(diag, 30) != 0)))
                {
                    // get more data
                    mTransOffset += (cSocketThread.GetULONG(diag, 34));
                }
                else
                {
                    // get data from the next file
                    mTransOffset = 0;
                    mEFIndex++;
                    if (mEFIndex >= mEFTrans.size())
                    {
                        mEFIndex = 0;
                        mSessionIndex++;
                    }
                }

                SendNextReq();
            }
        }
        else if (mCurCmd == eCMD.UIM_ReadCacheFileLinear)
        {
            if ((diag.length > 7 && diag[4] == (byte)0x80 && diag[5] == (byte)0x21 && diag[6] == (byte)0x57 && diag[7] == (byte)0xfa) ||
                (diag.length > 8 && diag[4] == (byte)0x13 && diag[5] == (byte)0x80 && diag[6] == (byte)0x21 && diag[7] == (byte)0x57 && diag[8] == (byte)0xfa))
            {
                // Only a successful 0x80 response stays within the file. Any other response moves
                // on to the next file, and after the last of the 10 linear files to the next
                // session.
                if ((diag[4] == (byte)0x80 && cSocketThread.GetULONG(diag, 8) == 0 && cSocketThread.GetULONG(diag, 16) == 0))
                {
                    // The record number advances by the count in byte 28. Starting at 1 and adding
                    // 1 per response, records 1 to 253 are read; reaching 254 moves on to the next
                    // file.
                    mLinearRecord += diag[28];
                    if (mLinearRecord >= 0xfe)
                    {
                        // get data from the next file
                        mLinearRecord = 1;
                        mEFIndex++;
                        if (mEFIndex >= mEFLinear.size())
                        {
                            mEFIndex = 0;
                            mSessionIndex++;
                        }
                    }
                }
                else
                {
                    // get data from the next file
                    mLinearRecord = 1;
                    mEFIndex++;
                    if (mEFIndex >= mEFLinear.size())
                    {
                        mEFIndex = 0;
                        mSessionIndex++;
                    }
                }

                SendNextReq();
            }
        }
        else if (mCurCmd == eCMD.EFS_ReadTarFile)
        {
            if ((diag.length > 7 && diag[4] == (byte)0x80 && diag[5] == (byte)0x13 && diag[6] == (byte)0xEA && diag[7] == (byte)0x03) ||
                (diag.length > 8 && diag[4] == (byte)0x13 && diag[5] == (byte)0x80 && diag[6] == (byte)0x13 && diag[7] == (byte)0xEA && diag[8] == (byte)0x03))
            {
                // successful response
                mCurCmd = mCurCmd.next();
                // This is the last stage: after its response next() reaches End, and SendNextReq
                // leaves no timer pending.
                SendNextReq();
            }
        }
    }

    // replay the messages in the temp zone
    public synchronized void ReplayMessages(cISFStore log)
    {
        // Replay order: the saved UIM and EFS responses, then the last QSH message, then each
        // closed QSHRINK replay file in the order its GUID was first listed. Files still ending in
        // .temp are not replayed.
        Log.i("qti-logkit.cDiagExtractor", "ReplayMessages()");

        ReplayMessagesFromFile(log, "/data/misc/qti-logkit/shared-privileged/DiagReplay.data");

        // if we had saved a QSH message put it back
        if (mQSHTimestamp != null)
        {
            log.WriteToLogWithTS(mQSHTimestamp);
        }

        // replay any saved QSHRINK files
        for (int i = 0; i < mGUIDs.size(); i++)
        {
            String guid = mGUIDs.get(i);
            String filename = "/data/misc/qti-logkit/shared-privileged/replay-" + guid + ".data";

            ReplayMessagesFromFile(log, filename);
        }

        Log.i("qti-logkit.cDiagExtractor", "ReplayMessages() success");
    }

    // read from the file and put those messages back into the log
    public synchronized void ReplayMessagesFromFile(cISFStore log, String filename)
    {
        // Reads records written by WriteToTemp: a 4-byte total length that counts itself, then
        // that length minus 4 bytes (8-byte timestamp plus message). Those bytes go to
        // WriteToLogWithTS unchanged. A missing file is not an error.
        Log.i("qti-logkit.cDiagExtractor", "ReplayMessages from " + filename);

        File temp = new File(filename);
        if (!temp.exists())
        {
            Log.i("qti-logkit.cDiagExtractor", "no temp file to replay");
            return;
        }

        try
        {
            FileInputStream fis = new FileInputStream(temp);
            byte [] size = new byte [4];
            // Fewer than 4 trailing bytes end the loop without an error.
            while (fis.available() >= 4)
            {
                // get the size
                int rc = fis.read(size);
                if (rc != size.length)
                {
                    // bad read
                    Log.i("qti-logkit.cDiagExtractor", "Read error, size " + rc + " of " + size.length);
                    fis.close();
                    return;
                }

                // allocate the return msg
                final long total = cSocketThread.GetULONG(size, 0);
                final int remaining = fis.available();
                // A length below 4, or one past the end of the file, stops the replay; records
                // already written to the log stay there. A record for a 20-byte message has length
                // 32 and needs 28 more bytes.
                if (total < size.length || (total - size.length) > remaining)
                {
                    // bad size
                    Log.i("qti-logkit.cDiagExtractor", "Read error, size " + total + " with " + remaining + " remaining");
                    fis.close();
                    return;
                }
                final int sz = (int)(total - size.length);
                byte [] diag = new byte [sz];
                rc = fis.read(diag);
                if (rc != sz)
                {
                    // bad read
                    Log.i("qti-logkit.cDiagExtractor", "Read error, size " + rc + " of " + sz);
                    fis.close();
                    return;
                }

                log.WriteToLogWithTS(diag);
            }

            fis.close();
        }
        catch (Exception e)
        {
            Log.i("qti-logkit.cDiagExtractor", "Read exception ", e);
        }
    }

    /**
     * End means the sequence has finished, whether by responses or by timeouts.
     */
    public synchronized eCMD GetCurrentCommand()
    {
        Log.i("qti-logkit.cDiagExtractor", "current command " + mCurCmd);

        return mCurCmd;
    }

    /**
     * Returns the current time as a FILETIME (100-ns units since 1601) with its byte order
     * reversed, so a caller's default big-endian putLong produces little-endian bytes. For
     * getTime() = 0 the value before reversal is 11644473600000 × 10000 = 116444736000000000.
     * Returns -1 when the value needs more than 8 bytes.
     */
    protected static long GetFiletime()
    {
        // java time starts 01/01/1970 - microsoft FILETIME starts 01/01/1601
        // get constant to go from java to MS by converting dates to milliseconds then taking difference
        // MS date/time in milliseconds - java date/time in milliseconds
        Date now = new Date();
        BigInteger millis = BigInteger.valueOf(now.getTime());
        millis = millis.add(new BigInteger("11644473600000"));     // convert java date/timestamp to binary date/timestamp
        // Values from 2^56 to 2^63 - 1 give exactly 8 bytes here. Current times, at about
        // 1.3×10^17, fall in that range.
        byte [] ba = millis.multiply(new BigInteger("10000")).toByteArray();
        if (ba.length > 8)
        {
            // can't create FILETIME
            return(-1);
        }

        // create a byte buffer to hold the time value
        ByteBuffer out = ByteBuffer.wrap(ba);
        while (out.limit() < 8)
        {
            out.put((byte)0);   // add 0's
        }

        // convert from big endian to little endian
        ((Buffer) out).rewind();
        // Reading the big-endian bytes as little-endian is what reverses the byte order of the
        // returned long.
        out.order(ByteOrder.LITTLE_ENDIAN);
        return(out.getLong());
    }

    // write the DIAG response to disk
    protected void WriteToTemp(byte [] diag)
    {
        // All UIM and EFS responses share one replay file, the one the constructor clears.
        WriteToTemp(diag, "/data/misc/qti-logkit/shared-privileged/DiagReplay.data");
    }

    /**
     * Appends one record: a 4-byte length (message length + 12), the 8-byte timestamp, then the
     * message. A 30-byte message becomes a 42-byte record with length 42. Write errors are only
     * logged.
     */
    protected synchronized void WriteToTemp(byte [] diag, String filename)
    {
        // create the size of the message, the actual size of the message, and a timestamp to be
        // used when this is read in
        byte [] header = new byte [4 + 8];

        // first the size of the message
        cSocketThread.SetULONG(header, 0, diag.length + header.length);

        // copy in the timestamp
        final long ts = GetFiletime();
        final ByteBuffer buf = ByteBuffer.allocate(8);
        buf.putLong(ts);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        System.arraycopy(buf.array(), 0, header, 4, 8);

        // open the temp file and write the DIAG msg there
        FileOutputStream fos;
        try
        {
            fos = new FileOutputStream(filename, true);
            try
            {
                fos.write(header);
                fos.write(diag);
            }
            finally
            {
                fos.close();
            }
        }
        catch (Exception e)
        {
            Log.i("qti-logkit.cDiagExtractor", "Write error ", e);
        }
    }

    /**
     * Sends the request for the current stage. A stage with nothing left returns false from its
     * Send method, and the recursion steps on until a stage sends or End is reached. GetApps and
     * EFS_ReadTarFile always send.
     */
    protected void SendNextReq()
    {
        Log.i("qti-logkit.cDiagExtractor", "SendNextReq " + mCurCmd);

        if (mCurCmd == eCMD.UIM_GetATR)
        {
            if (!SendUIMGetATR())
            {
                // move to the next command
                mCurCmd = mCurCmd.next();
                SendNextReq();
            }
        }
        else if (mCurCmd == eCMD.UIM_GetICCID)
        {
            if (!SendUIMGetICCID())
            {
                // move to the next command
                mCurCmd = mCurCmd.next();
                SendNextReq();
            }
        }
        else if (mCurCmd == eCMD.UIM_GetApps)
        {
            SendUIMGetApps();
        }
        else if (mCurCmd == eCMD.UIM_ReadSessionInfo)
        {
            if (!SendUIMReadSessionInfo())
            {
                // move to the next command
                mCurCmd = mCurCmd.next();
                SendNextReq();
            }
        }
        else if (mCurCmd == eCMD.UIM_ReadCacheFileTrans)
        {
            if (!SendUIMReadCacheFileTrans())
            {
                // move to the next command
                mCurCmd = mCurCmd.next();
                SendNextReq();
            }
        }
        else if (mCurCmd == eCMD.UIM_ReadCacheFileLinear)
        {
            if (!SendUIMReadCacheFileLinear())
            {
                // move to the next command
                mCurCmd = mCurCmd.next();
                SendNextReq();
            }
        }
        else if (mCurCmd == eCMD.EFS_ReadTarFile)
        {
            SendEFSReadTarFile();
        }

        // remove the timeout
        mTimerHandler.removeCallbacks(mTicker);
        // At End no timer is left pending, so the ticker stops for good.
        if (mCurCmd == eCMD.End)
        {
            Log.i("qti-logkit.cDiagExtractor", "All commands sent");
        }
        else
        {
            // set the ticker to go off in the future: every request reposts it,
            // so it only fires when the timer expires without a response
            long upTime = SystemClock.uptimeMillis() + 10000;
            mTimerHandler.postAtTime(mTicker, upTime);
        }
    }

    /**
     * Requests the ATR for the head slot without removing it; the response handler removes it.
     * Returns false once every slot has been tried.
     */
    protected boolean SendUIMGetATR()
    {
        if (mSlotsToTry.size() == 0)
        {
            return (false);
        }

        long slot = mSlotsToTry.get(0);
        Log.i("qti-logkit.cDiagExtractor", "SendUIMGetATR slot " + slot);

        final String req = "802155fa0000000000000000" + ToHexString(slot);
        mSocketThread.DiagSendRawReq(req);
        return(true);
    }

    /**
     * Queries the head of mSlotsSuccess; the response handler removes it. Returns false when none
     * remain or the slot has no session type, which ends the stage.
     */
    protected boolean SendUIMGetICCID()
    {
        if (mSlotsSuccess.size() == 0)
        {
            return (false);
        }

        long slot = mSlotsSuccess.get(0);
        Log.i("qti-logkit.cDiagExtractor", "SendUIMGetICCID slot " + slot);

        final long sessionType;
        if (slot == 1)
        {
            sessionType = 6;
        }
        else if (slot == 2)
        {
            sessionType = 7;
        }
        else
        {
            Log.i("qti-logkit.cDiagExtractor", "Unknown session type for slot " + slot);
            return(false);
        }

        final String req = "802157fa" + ToHexString(sessionType) + "000000000000000000000000";
        mSocketThread.DiagSendRawReq(req);
        return(true);
    }

    protected void SendUIMGetApps()
    {
        final String req = "802156fa0000000000000000";
        mSocketThread.DiagSendRawReq(req);
    }

    /**
     * Returns false after the last session and resets the index to 0 for the next stage.
     */
    protected boolean SendUIMReadSessionInfo()
    {
        if (mSessionIndex >= mSessions.size())
        {
            mSessionIndex = 0;
            return(false);
        }

        // DiagMsg cmd 21 subcmd 5 ver 1, followed by the session
        long session = mSessions.get(mSessionIndex);
        Log.i("qti-logkit.cDiagExtractor", "SendUIMReadSessionInfo session " + session);

        final String req = "802105fa000000000000000001000000" + ToHexString(session);
        mSocketThread.DiagSendRawReq(req);
        return(true);
    }

    /**
     * Reads file mEFTrans[mEFIndex] of the current session from mTransOffset. Past the last
     * session the index resets and the stage ends. Each field is 8 hex digits from ToHexString.
     */
    protected boolean SendUIMReadCacheFileTrans()
    {
        if (mSessionIndex >= mSessions.size())
        {
            mSessionIndex = 0;
            return(false);
        }

        long session = mSessions.get(mSessionIndex);

        if (mEFIndex >= mEFTrans.size())
        {
            return(false);
        }

        long EFEnum = mEFTrans.get(mEFIndex);
        Log.i("qti-logkit.cDiagExtractor", "SendUIMReadCacheFileTrans session=" + session + " EFEnum=" + EFEnum);

        final String EFEnumStr = ToHexString(EFEnum);
        final String offset = ToHexString(mTransOffset);

        final String req = "802157fa" + ToHexString(session) + EFEnumStr + offset + "00000000";
        mSocketThread.DiagSendRawReq(req);
        return(true);
    }

    /**
     * Same as the transparent read, but with offset 0 and mLinearRecord as the last field.
     */
    protected boolean SendUIMReadCacheFileLinear()
    {
        if (mSessionIndex >= mSessions.size())
        {
            mSessionIndex = 0;
            return(false);
        }

        long session = mSessions.get(mSessionIndex);

        if (mEFIndex >= mEFLinear.size())
        {
            return(false);
        }

        long EFEnum = mEFLinear.get(mEFIndex);
        Log.i("qti-logkit.cDiagExtractor", "SendUIMReadCacheFileLinear session=" + session + " EFEnum=" + EFEnum);

        final String EFEnumStr = ToHexString(EFEnum);
        final String recNum = ToHexString(mLinearRecord);

        final String req = "802157fa" + ToHexString(session) + EFEnumStr + "00000000" + recNum;
        mSocketThread.DiagSendRawReq(req);
        return(true);
    }

    /**
     * Fixed request. Its response is recognised in ParseMsg by the same leading bytes 80 13 ea 03
     * and stored in the replay file.
     */
    protected void SendEFSReadTarFile()
    {
        Log.i("qti-logkit.cDiagExtractor", "SendEFSReadTarFile");

        final String req = "8013ea0301000000" +
                "01" +
                "02" +
                "00" +
                "2f00";

        mSocketThread.DiagSendRawReq(req);
    }

    // convert a GUID to a string
    public static String CreateGUID(byte [] diag, int offset)
    {
        // is the data valid
        if (diag == null || (diag.length < (offset+16)))
        {
            return(null);
        }

        // format:
        //  0-3 - first 8 hex chars, little endian
        //  4-5 - next 4 hex chars, little endian
        //  6-7 - next 4 hex chars, little endian
        //  8-9 - 2-byte big endian
        // 10-15 - in order
        final StringBuilder strB = new StringBuilder(36);

        // 00 01 02 03
        // 3e 3c e4 e9
        // 04 05
        // a2 ed
        // 06 07
        // f0 5a
        // 08 09
        // b2 d4
        // 10 11 12 13 14 15
        // da 39 aa eb 71 63
        // e9e43c3e-eda2-5af0-b2d4-da39aaeb7163
        strB.append(String.format("%02x", diag[offset+3]));
        strB.append(String.format("%02x", diag[offset+2]));
        strB.append(String.format("%02x", diag[offset+1]));
        strB.append(String.format("%02x", diag[offset+0]));
        strB.append("-");

        strB.append(String.format("%02x", diag[offset+5]));
        strB.append(String.format("%02x", diag[offset+4]));
        strB.append("-");

        strB.append(String.format("%02x", diag[offset+7]));
        strB.append(String.format("%02x", diag[offset+6]));
        strB.append("-");

        strB.append(String.format("%02x", diag[offset+8]));
        strB.append(String.format("%02x", diag[offset+9]));
        strB.append("-");

        strB.append(String.format("%02x", diag[offset+10]));
        strB.append(String.format("%02x", diag[offset+11]));
        strB.append(String.format("%02x", diag[offset+12]));
        strB.append(String.format("%02x", diag[offset+13]));
        strB.append(String.format("%02x", diag[offset+14]));
        strB.append(String.format("%02x", diag[offset+15]));

        final String guid = strB.toString();
        Log.i("qti-logkit.cDiagExtractor", "QSHRINK GUID " + guid);
        return(guid);
    }

    /**
     * Handles QSHRINK responses by opcode. A list opens each new GUID or replays its saved file;
     * an open maps an FD to the GUID and starts a .temp file; a read appends to that file; a close
     * appends and renames it to .data so it becomes replayable. Responses in the 0x13 layout are
     * only counted as errors.
     */
    public void ProcessQshrinkMsg(byte [] diag)
    {
        // pull out the response if it was not supported
        if (diag[4] == (byte)0x13)
        {
            mQshrinkErrors++;

            // Logged once, on the fifth error, and only if no GUID has been listed.
            if (mQshrinkErrors == 5 && mGUIDs.size() == 0)
            {
                Log.i("qti-logkit.cDiagExtractor", "QSHRINK not supported");
            }
            return;
        }

        //
        // we have a QSHRINK response
        //

        // Check the size
        if (diag == null || (diag.length < 22))
        {
            return;
        }

        // restart the timer on activity
        mTimerHandler.removeCallbacks(mTicker);
        // Restarting the timeout here keeps it from firing while QSHRINK traffic is still flowing,
        // even if the pending command has not answered.
        if (mCurCmd != eCMD.End)
        {
            // set the ticker to go off in the future: every response reposts it,
            // so it only fires when the timer expires without a response
            long upTime = SystemClock.uptimeMillis() + 10000;
            mTimerHandler.postAtTime(mTicker, upTime);
        }

        // is the message one of the 4 we need to process?
        // list (0) open (1) read (2) close (3)
        final int opCode = diag[18] + (diag[19] * 256);
        // The opcode is bytes 18-19, low byte first; e.g. 02 00 gives 2 (read).
        if (opCode == 0)
        {
            // The list response itself is stored in the main replay file.
            WriteToTemp(diag);

            // extract all the GUIDs to be opened
            int offset = 22;
            // Entries are 20 bytes each, starting at offset 22, with the GUID in the first 16. For
            // example, 2 entries need a message of at least 62 bytes. A short message stops the
            // loop, and GUIDs already taken are kept.
            final int entries = diag[21];
            for (int x = 0; x < entries; x++)
            {
                if (diag.length < (offset + 20))
                {
                    // bad size
                    Log.i("qti-logkit.cDiagExtractor", "QSHRINK data too small");
                    return;
                }

                // convert the GUID into a string
                final String guid = CreateGUID(diag, offset);

                // do we already have this GUID?
                if (!mGUIDs.contains(guid))
                {
                    // add it to the list
                    mGUIDs.add(guid);

                    // is it in the saved file?
                    final File file = new File("/data/misc/qti-logkit/shared-privileged/", "replay-" + guid + ".data");
                    // A .data file exists only after a close response, so its content is replayed
                    // rather than opening the GUID again.
                    if (!file.exists())
                    {
                        // not present, open it now
                        final byte [] req = new byte [24];

                        // copy the first 4 bytes from the original data -- this changes from logging chain to logging chain
                        System.arraycopy(diag, 4, req, 0, 4);

                        // open is 0x01
                        req[4] = (byte)1;

                        // there will be only 1 GUID in the request
                        req[6] = (byte)1;

                        // copy in the GUID
                        System.arraycopy(diag, offset, req, 8, 16);

                        // turn the request into a hex string
                        StringBuilder strB = new StringBuilder(req.length * 2);
                        // Bytes 5 and 7 stay zero. The 24 bytes become 48 hex digits.
                        for (int i = 0; i < req.length; i++)
                        {
                            strB.append(String.format("%02x", req[i]));
                        }

                        // send the request
                        Log.i("qti-logkit.cDiagExtractor", "QSHRINK sending OPEN req " + strB.toString());
                        mSocketThread.DiagSendRawReq(strB.toString());
                    }
                    else
                    {
                        // we have an existing log file, so replay that
                        if (mSocketThread != null && mSocketThread.mDiagStream != null && mSocketThread.mDiagStream.mLog != null)
                        {
                            final cISFStore log = mSocketThread.mDiagStream.mLog;
                            ReplayMessagesFromFile(log, file.getAbsolutePath());
                        }
                    }
                }

                // move forward 20 bytes to the next data
                offset += 20;
            }

            return;
        }

        if (opCode == 1)
        {
            // Check the size of the open response
            if (diag.length < 38)
            {
                Log.i("qti-logkit.cDiagExtractor", "QSHRINK open response too small");
                return;
            }

            // copy out the GUID
            final String guid = CreateGUID(diag, 20);
            // The GUID is at bytes 20-35 and the FD at 36-37, low byte first, hence the 38-byte
            // minimum; e.g. 05 00 gives FD 5. A later open with the same FD replaces the mapping.
            final int fd = diag[36] + (diag[37] * 256);
            Log.i("qti-logkit.cDiagExtractor", "QSHRINK OPEN RESP guid " + guid + " fd " + fd);

            // save the mapping of FD to GUID -- only the FD is passed to us in the read and close responses
            mFDtoGUID.put(fd, guid);

            // write the DIAG message to a temp file
            final String file = "/data/misc/qti-logkit/shared-privileged/" + "replay-" + guid + ".data.temp";
            // WriteToTemp appends, so a .temp file left from an earlier open of this GUID keeps
            // its records.
            WriteToTemp(diag, file);

            return;
        }

        if (opCode == 2)
        {
            // get the FD
            final int fd = diag[20] + (diag[21] * 256);

            // Reads for an FD with no recorded open are dropped.
            final String guid = mFDtoGUID.get(fd);
            if (guid == null)
            {
                Log.i("qti-logkit.cDiagExtractor", "no guid matching FD " + fd);
                return;
            }

            // append to the .temp file
            final String file = "/data/misc/qti-logkit/shared-privileged/" + "replay-" + guid + ".data.temp";
            WriteToTemp(diag, file);
            return;
        }

        if (opCode == 3)
        {
            // get the FD
            final int fd = diag[20] + (diag[21] * 256);
            Log.i("qti-logkit.cDiagExtractor", "QSHRINK CLOSE RESP fd " + fd);

            final String guid = mFDtoGUID.get(fd);
            if (guid == null)
            {
                Log.i("qti-logkit.cDiagExtractor", "QSHRINK no guid matching FD " + fd);
                return;
            }

            final File temp = new File("/data/misc/qti-logkit/shared-privileged/", "replay-" + guid + ".data.temp");
            final File out = new File("/data/misc/qti-logkit/shared-privileged/", "replay-" + guid + ".data");
            // Without a .temp file, the close is not stored and no .data file is created, but the
            // FD mapping is still removed. After the rename, a later list response replays this
            // file instead of reopening the GUID.
            if (temp.exists())
            {
                WriteToTemp(diag, temp.getAbsolutePath());
                temp.renameTo(out);
            }

            // remove the fd
            mFDtoGUID.remove(fd);
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<String> GetQshrinkGuids()
    {
        return(mGUIDs);
    }

    /**
     * Encodes val with SetULONG into 4 bytes and returns them as 8 lowercase hex digits, the field
     * width used in every request string.
     */
    protected String ToHexString(long val)
    {
        // convert it to a byte array
        final byte [] vals = new byte [4];
        cSocketThread.SetULONG(vals, 0, val);

        // convert the byte array to a string
        final StringBuilder strB = new StringBuilder(vals.length * 2);
        for (int i = 0; i < vals.length; i++)
        {
            strB.append(String.format("%02x", vals[i]));
        }

        return(strB.toString());
    }
}
