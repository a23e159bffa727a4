/*
 * Runs a shell command on a thread and streams its combined stdout and stderr into numbered chunk
 * files in the parent service's temp storage, starting a new chunk once the current one reaches a
 * size limit. Closed chunks pile up in mTempFiles, and named tags map to indices in that list, so
 * GetLogs and GetSizes can work on a range of chunks. StartLog starts the thread from Stopped.
 * StopLog kills the process and closes the open chunk. With a positive interval the command is run
 * again through the Handler after each exit. State changes and the creation and deletion of chunks
 * are reported to the parent's history.
 */
package com.qualcomm.qti.logkit;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class cStreamingThread extends Thread implements Runnable {

    /**
     * The chosen value's name() is written into history records, so renaming a constant changes
     * what history stores.
     */
    enum eState {
        Begin,
        Running,
        Stopped,
        End
    }

    /**
     * Becomes Running at the start of run(). It returns to Stopped in cleanup only when the
     * interval is 0, or in StopLog. StartLog, StopLog, AddTag, RestoreFiles and RestoreTag all
     * check it first.
     */
    protected eState mState;
    /**
     * Closed chunks in creation order. RotateLogs sets deleted entries to null rather than
     * removing them, so the indices stored in mTags stay valid.
     */
    protected List<File> mTempFiles;
    /**
     * Open stream on mCurFile. When it is null, the next WriteToLog creates a fresh chunk file.
     */
    protected FileOutputStream mFOS;
    protected String mName;
    protected String mSuffix;
    /**
     * Maps a tag name to a boundary index in mTempFiles. The value is the count of closed chunks
     * at tagging time, which is the index the chunk opened at that moment will get.
     */
    protected Map<String, Integer> mTags;
    protected String mCommand;
    protected Process mProcess;
    protected cService mParent;
    protected Thread mThread = null;
    protected File mCurFile;
    /**
     * Delay in seconds before the command runs again after it exits. 0 means a single run.
     */
    protected int mOnInterval;
    /**
     * RotateLogs deletes old chunks only when this is true.
     */
    boolean mbIsContinuous = false;
    /**
     * A no-argument Handler binds to the Looper of the constructing thread. Reruns posted through
     * it call run() on that thread, not on a new one.
     */
    public final Handler mHandler = new Handler();
    private static final String LOGKIT_LOG_TAG = "qti-logkit.";
    private static final String LOG_TAG = LOGKIT_LOG_TAG + "cStreamingThread";
    /**
     * Chunk size limit in bytes. 0 means the parent's GetLogChunkSize() is used instead.
     */
    protected long mCustomLogSize = 0L;
    /**
     * Join sets this while it destroys the process, so exceptions in run() caused by the kill
     * count as a normal stop and not as a thread error.
     */
    protected boolean mbJoining = false;


    public cStreamingThread(String cmd, String name, String suffix,
                            int interval, cService parent, long customLogSize) {
        Log.i(LOG_TAG,
                "constructed streaming thread for " + name + " interval = "
                        + interval);
        mParent = null;
        mFOS = null;
        mCurFile = null;
        mTempFiles = null;
        mState = eState.Stopped;
        mProcess = null;
        mCommand = null;
        mName = null;
        mSuffix = null;
        mOnInterval = 0;
        mTags = new HashMap<String, Integer>(2);

        mParent = parent;
        mName = name;
        mSuffix = suffix;
        mCommand = cmd;
        mOnInterval = interval;
        // A negative interval is clamped, so -5 becomes 0 and the command runs once.
        if (mOnInterval < 0) {
            Log.e(LOG_TAG, "Invalid interval. Setting to 0");
            mOnInterval = 0;
        }
        mTempFiles = new ArrayList<File>();
        mState = eState.Stopped;
        mCustomLogSize = customLogSize;
    }

    /**
     * Interval is fixed at 0 and rotation stays off, so old chunks are never deleted.
     */
    public cStreamingThread(String cmd, String name, String suffix,
                            cService parent, long customLogSize) {
        Log.i(LOG_TAG, "constructed streaming thread for " + name);
        mParent = null;
        mFOS = null;
        mCurFile = null;
        mTempFiles = null;
        mState = eState.Stopped;
        mProcess = null;
        mCommand = null;
        mName = null;
        mSuffix = null;
        mOnInterval = 0;
        mTags = new HashMap<String, Integer>(2);

        mParent = parent;
        mName = name;
        mSuffix = suffix;
        mCommand = cmd;
        mTempFiles = new ArrayList<File>();
        mState = eState.Stopped;
        mOnInterval = 0;
        mCustomLogSize = customLogSize;
    }

    /**
     * The only constructor that can turn on continuous rotation. The interval stays 0.
     */
    public cStreamingThread(String cmd, String name, String suffix,
                            cService parent, boolean isContinuous, long customLogSize) {
        Log.i(LOG_TAG, "constructed streaming thread for " + name);
        mParent = null;
        mFOS = null;
        mCurFile = null;
        mTempFiles = null;
        mState = eState.Stopped;
        mProcess = null;
        mCommand = null;
        mName = null;
        mSuffix = null;
        mTags = new HashMap<String, Integer>(2);
        mOnInterval = 0;

        mParent = parent;
        mName = name;
        mSuffix = suffix;
        mCommand = cmd;
        mTempFiles = new ArrayList<File>();
        mState = eState.Stopped;
        mbIsContinuous = isContinuous;
        mCustomLogSize = customLogSize;

    }

    @Override
    protected void finalize() {
        FlushFiles();
    }

    @Override
    public void run() {
        byte[] buffer;
        InputStream is;
        int size;

        Log.i(LOG_TAG, "streaming thread started");

        List<String> parms = new ArrayList<String>();

        eState oldState = mState;
        mState = eState.Running;

        // A Handler rerun finds the state still Running, because cleanup keeps it that way when
        // there is an interval, so no duplicate history entry is written.
        if (oldState != eState.Running) {
            parms.add(mName);
            parms.add(mState.name());
            parms.add(mSuffix);
            parms.add(mCommand);
            parms.add(Integer.toString(mOnInterval));
            parms.add(Long.toString(mCustomLogSize));
            mParent.mHistory.AddHistory(cHistory.eTag.StreamingThreadState, parms);
        }


        try {
            // Splits on whitespace with no shell quoting, so "logcat -v time" becomes three
            // arguments and a quoted argument containing spaces is broken apart.
            List<String> cmdarray = Arrays.asList(mCommand.split("\\s+"));
            // stderr is merged into the same stream, so error output also lands in the chunks.
            ProcessBuilder Pb = new ProcessBuilder().command(cmdarray).redirectErrorStream(true);
            mProcess = Pb.start();
            is = mProcess.getInputStream();

        } catch (Exception ex) {
            // An exception raised while Join is tearing the process down is an expected stop, so
            // it is not reported as an error.
            if (mbJoining) {
                // SW has stopped the log
                Log.i(LOG_TAG, mCommand + " exited");
                cleanup();
                return;
            }
            Log.i(LOG_TAG, "could not exec cmd " + mName + ": exception ",
                    ex);
            cleanup();
            mParent.ThreadError(cService.eThreadError.commandError, mName);
            return;
        }
        try {

            // Copies 1 KiB blocks until read returns -1 at end of stream. Each block goes through
            // WriteToLog, which handles chunk rollover.
            buffer = new byte[1024];
            size = is.read(buffer, 0, buffer.length);
            while (size > 0) {
                WriteToLog(buffer, size);
                size = is.read(buffer, 0, buffer.length);
            }
        } catch (Exception ex) {
            if (mbJoining) {
                // SW has stopped the log
                Log.i(LOG_TAG, mCommand + " exited");
                cleanup();
                return;
            }
            Log.i(LOG_TAG, "could not write to log: exception ", ex);
            cleanup();
            mParent.ThreadError(cService.eThreadError.writeError, mName);
            return;
        }
        try {
            int sts = mProcess.waitFor();
            Log.i(LOG_TAG, mCommand + " exitValue = " + sts);
            if (mOnInterval > 0) {
                Log.i(LOG_TAG, " interval = " + mOnInterval);
                // Schedules this same Runnable again, for example 30 seconds becomes 30000 ms.
                // StopLog cancels it with removeCallbacksAndMessages.
                mHandler.postDelayed(this, mOnInterval * 1000);
            }
        } catch (Exception ex) {
            if (mbJoining) {
                // SW has stopped the log
                Log.i(LOG_TAG, mCommand + " exited");
                cleanup();
                return;
            }
            Log.i(LOG_TAG, "WaitFor exception running cmd " + mCommand + ": exception ", ex);
            // Even after this error the code falls through to cleanup, so the open chunk is still
            // closed and kept.
            mParent.ThreadError(cService.eThreadError.commandError, mName);
        }
        cleanup();
    }

    /**
     * Closes the open chunk and adds it to mTempFiles, so a partly filled chunk still counts for
     * GetLogs. With an interval, the state stays Running between runs.
     */
    protected void cleanup() {
        if (mFOS != null) {
            try {
                mFOS.flush();
                mFOS.close();
            } catch (Exception ex) {
                Log.i(LOG_TAG, "cannot close fos", ex);
            }
            mFOS = null;
        }

        // Locks because GetLogs, GetSizes and AddTag read mCurFile and mTempFiles under the same
        // monitor.
        synchronized (this) {
            if (mCurFile != null) {
                mTempFiles.add(mCurFile);
                mCurFile = null;
            }
        }
        if (mOnInterval == 0) {
            mState = eState.Stopped;
            List<String> parms = new ArrayList<String>();
            parms.add(mName);
            parms.add(mState.name());
            parms.add(mSuffix);
            parms.add(mCommand);
            parms.add(Integer.toString(mOnInterval));
            parms.add(Long.toString(mCustomLogSize));
            mParent.mHistory.AddHistory(cHistory.eTag.StreamingThreadState, parms);
        }

        Log.i(LOG_TAG, "streaming thread done " + mOnInterval);
    }

    public String GetName() {
        return mName;
    }

    public eState GetState() {
        return mState;
    }

    /**
     * Sums closed chunks in [begIdx, endIdx). A null or unknown tag falls back to the start or the
     * end of the list, and a reversed range gives nothing. Example: tags a to 2, b to 5, seven
     * chunks gives chunks 2 to 4. The open chunk is always added, whatever the range.
     */
    public synchronized long GetSizes(String startTag, String endTag) {
        int endIdx;
        int begIdx;
        List<File> selected;

        begIdx = 0;
        endIdx = mTempFiles.size();
        if (startTag != null && mTags.containsKey(startTag)) {
            begIdx = mTags.get(startTag).intValue();
        }
        if (endTag != null && mTags.containsKey(endTag)) {
            endIdx = mTags.get(endTag).intValue();
        }
        if (endIdx <= begIdx) {
            endIdx = begIdx;
        }

        long size = 0L;
        selected = mTempFiles.subList(begIdx, endIdx);
        for (int i = 0; i < selected.size(); i++) {
            File f = selected.get(i);
            if (f != null && f.exists()) {
                size += f.length();
            }
        }
        if (mCurFile != null) {
            size += mCurFile.length();
        }
        return size;
    }

    // Cleans up all of the temporary and backup files, but leaves the
    // thread alone to rebuild
    public synchronized void FlushFiles() {
        // Stopping first makes cleanup move the open chunk into mTempFiles, so the loop below
        // deletes it as well.
        if (mState == eState.Running) {
            StopLog();
        }

        for (int i = 0; i < mTempFiles.size(); i++) {
            File file = mTempFiles.get(i);
            if (file != null && file.exists()) {
                file.delete();
            }
        }
        mTempFiles.clear();
        mTags.clear();
        if (mCurFile != null) {
            mCurFile.delete();
            mCurFile = null;
        }
    }

    // retrieves the logs between the start tag and the end tag, optionally creating
    // copies, or just owning the current files
    public synchronized List<File> GetLogs(String stag, String etag,
                                           boolean docopy) {
        int begIdx;
        int endIdx;
        List<File> copies;
        List<File> selected;

        begIdx = 0;
        endIdx = mTempFiles.size();
        if (stag != null && mTags.containsKey(stag)) {
            begIdx = mTags.get(stag).intValue();
        }
        if (etag != null && mTags.containsKey(etag)) {
            endIdx = mTags.get(etag).intValue();
        }
        Log.i(LOG_TAG, "GetLogs " + begIdx + "-" + endIdx + " of "
                + mTempFiles.size());
        if (endIdx <= begIdx) {
            Log.i(LOG_TAG, "end tag is less than start tag");
            endIdx = begIdx;
        }

        // The selection is copied into a new list because subList is only a view, and the clear
        // below would empty it.
        selected = new ArrayList<File>();
        selected.addAll(mTempFiles.subList(begIdx, endIdx));
        if (docopy) {
            copies = new ArrayList<File>();
            for (int i = 0; i < selected.size(); i++) {
                File f;

                File orig = selected.get(i);
                if (orig == null || (!orig.exists())) {
                    continue;
                }

                // Copies are numbered by copies.size(), so a skipped missing or null entry leaves
                // no gap in the names. The originals and tags are kept.
                f = new File(mParent.mTempStorage, "out-" + mName
                        + copies.size() + mSuffix);

                cService.CopyFile(orig, f);
                copies.add(f);
            }
            return copies;
        }
        // Without copies the caller takes ownership, and the whole list is cleared, not only the
        // selected range. The tags pointed into that list, so they go too.
        mTempFiles.clear();
        mTags.clear();
        return selected;
    }

    /**
     * The two-argument form always copies, so the chunks and tags stay in place.
     */
    public synchronized List<File> GetLogs(String stag, String etag) {
        return GetLogs(stag, etag, true);
    }

    public synchronized void StartLog() {
        if (mState != eState.Stopped) {
            Log.i(LOG_TAG, "StartLog from wrong state");
            return;
        }

        Log.i(LOG_TAG, "StartLog()");

        // Wraps this object as the Runnable of a new thread. The object itself is never started as
        // a Thread.
        mThread = new Thread(this, mName);

        mThread.start();

    }

    public synchronized void StopLog() {
        if (mState != eState.Running) {
            Log.i(LOG_TAG, "StopLog from wrong state");
            return;
        }
        // With an interval, StopLog records Stopped itself. Zeroing the interval makes the cleanup
        // below skip a second history record, and removing callbacks cancels any pending rerun.
        if (mOnInterval != 0) {
            mState = eState.Stopped;
            List<String> parms = new ArrayList<String>();
            parms.add(mName);
            parms.add(mState.name());
            parms.add(mSuffix);
            parms.add(mCommand);
            parms.add(Integer.toString(mOnInterval));
            parms.add(Long.toString(mCustomLogSize));
            mParent.mHistory.AddHistory(cHistory.eTag.StreamingThreadState, parms);
            mOnInterval = 0;
            mHandler.removeCallbacksAndMessages(null);
        }
        // Join kills the process first, so run() stops reading. cleanup then closes the chunk.
        Join();
        cleanup();
    }

    public void WaitUntilDone() {
        try {
            // Polls every 100 ms. With a nonzero interval the state stays Running, so this returns
            // only after StopLog. A run that ends without a process (the command failed to start,
            // or StopLog cleared it) ends the wait too. An interrupt ends the wait early.
            while ((mProcess == null && mThread != null && mThread.isAlive()) || mState == eState.Running) {
                Thread.sleep(100);
            }
        } catch (Exception ex) {
            Log.i(LOG_TAG, "WaitUntilDone exception", ex);
        }
    }

    /**
     * Closes the current chunk whatever its size, so the tag falls on a file boundary. Example:
     * with 3 closed chunks the current one becomes index 3, the new file takes number 4, and the
     * tag maps to 4. Used as a start tag, it selects from the new chunk on; used as an end tag, it
     * stops at the chunk just closed.
     */
    public synchronized boolean AddTag(String tag) {
        if (mState != eState.Running || mFOS == null) {
            return false;
        }

        try {
            mFOS.close();

            mTempFiles.add(mCurFile);
            mCurFile = new File(mParent.mTempStorage, mName
                    + mTempFiles.size() + mSuffix);

            List<String> parms = new ArrayList<String>();
            parms.add(mName);
            parms.add(mCurFile.getAbsolutePath());
            mParent.mHistory.AddHistory(cHistory.eTag.LogChunkCreated, parms);
            // The same list is reused, so the tagged record holds the name, the new file path and
            // the tag.
            parms.add(tag);
            mParent.mHistory.AddHistory(cHistory.eTag.LogChunkTagged, parms);
            Log.i(LOG_TAG, "Current filename for " + mName + " = "
                    + mCurFile.getAbsolutePath());

            mFOS = new FileOutputStream(mCurFile);

            RotateLogs();
        } catch (Exception ex) {
            Log.i(LOG_TAG, "rotate error ", ex);
            cleanup();
            mParent.ThreadError(cService.eThreadError.writeError, mName);

            return false;
        }
        mTags.put(tag, mTempFiles.size());
        Log.i(LOG_TAG, "inserted tag " + tag + " on file " + mTempFiles.size());
        return true;
    }

    public synchronized boolean RestoreFiles(List<File> files) {
        if (mState != eState.Stopped) {
            Log.i(LOG_TAG, "RestoreFiles from bad state");
            return false;
        }

        // Inserts at the front, so restored files come before chunks from the current session.
        // RestoreTag then rebuilds tags against the new positions.
        mTempFiles.addAll(0, files);

        return true;
    }

    public synchronized boolean RestoreTag(File file, String tag) {
        boolean ret;

        ret = false;
        if (mState != eState.Stopped) {
            Log.i(LOG_TAG, "RestoreTag from bad state");
            return ret;
        }
        for (int i = 0; i < mTempFiles.size(); i++) {
            // Compares object references and not paths, so the caller must pass the same File
            // instance given to RestoreFiles. The first match wins.
            if (mTempFiles.get(i) == file) {
                mTags.put(tag, i);
                ret = true;
                break;
            }
        }
        return ret;
    }

    protected void Join() {
        int sts;
        Log.i(LOG_TAG, "socket thread joining for " + mName);

        if (mProcess == null) {
            Log.i(LOG_TAG, "null mProcess");
            return;
        }
        mbJoining = true;
        try {
            // destroy ends the process stream, and waitFor blocks until the process has exited.
            // mProcess is cleared only if both succeed.
            mProcess.destroy();
            sts = mProcess.waitFor();
            Log.i(LOG_TAG, "thread exitValue = " + sts);
            mProcess = null;
        } catch (Exception ex) {
            Log.i(LOG_TAG, "join exception", ex);
        }
        Log.i(LOG_TAG, "socket thread joined for " + mName);
        mbJoining = false;
    }

    /**
     * Writes into the open chunk, creating one named from the current count of closed chunks if
     * none is open. Flushing each block keeps length() up to date for the size check.
     */
    protected synchronized void WriteToLog(byte[] buffer, int len)
            throws Exception {
        long chunkSize = 0;
        if (mFOS == null) {
            mCurFile = new File(mParent.mTempStorage, mName + mTempFiles.size()
                    + mSuffix);

            List<String> parms = new ArrayList<String>();
            parms.add(mName);
            parms.add(mCurFile.getAbsolutePath());
            mParent.mHistory.AddHistory(cHistory.eTag.LogChunkCreated, parms);
            Log.i(LOG_TAG, "Current filename for " + mName + " = "
                    + mCurFile.getAbsolutePath());

            mFOS = new FileOutputStream(mCurFile);
        }

        mFOS.write(buffer, 0, len);
        mFOS.flush();
        if (mCustomLogSize != 0)
            chunkSize = mCustomLogSize;
        else
            chunkSize = mParent.GetLogChunkSize();

        // The check runs after the write, so a chunk can pass the limit by up to one block.
        // Example: with a limit of 1000, a single 1024-byte write closes the chunk at 1024 bytes.
        if (mCurFile.length() >= chunkSize) {
            mFOS.close();

            mTempFiles.add(mCurFile);
            mCurFile = new File(mParent.mTempStorage, mName
                    + mTempFiles.size() + mSuffix);

            List<String> parms = new ArrayList<String>();
            parms.add(mName);
            parms.add(mCurFile.getAbsolutePath());
            mParent.mHistory.AddHistory(cHistory.eTag.LogChunkCreated, parms);
            Log.i(LOG_TAG, "Current filename for " + mName + " = "
                    + mCurFile.getAbsolutePath());

            mFOS = new FileOutputStream(mCurFile);
        }

        RotateLogs();
    }

    /**
     * Keeps only the newest cnt closed chunks, and does nothing when the count is 0 or rotation is
     * off. Example: 7 chunks with cnt 5 gives idx 2, so entries 1 and 0 are deleted and set to
     * null. Entries already null are skipped.
     */
    protected synchronized void RotateLogs() {
        File f;
        long cnt;
        cnt = mParent.GetLogChunkCount();
        if (cnt == 0L) {
            return;
        }
        if (!mbIsContinuous) {
            return;
        }

        int idx = mTempFiles.size() - (int) cnt;
        for (; idx > 0; idx--) {
            f = mTempFiles.get(idx - 1);
            if (f != null) {
                mTempFiles.set(idx - 1, null);

                List<String> parms = new ArrayList<String>();
                parms.add(mName);
                parms.add(f.getAbsolutePath());
                mParent.mHistory.AddHistory(cHistory.eTag.LogChunkDeleted, parms);

                f.delete();
            }
        }
    }

    public synchronized boolean InitCompleted() {
        return true;
    }

    /**
     * Removes null entries and chunks whose absolute path contains diskid as a substring. Any
     * removal shifts indices, so all tags are cleared, and i-- checks the shifted slot again.
     */
    public synchronized void DiscardLogsOn(String diskid) {
        for (int i = 0; i < mTempFiles.size(); i++) {
            File f = mTempFiles.get(i);
            if (f == null) {
                mTempFiles.remove(i);
                i--;
                mTags.clear();
                continue;
            }
            if (f.getAbsolutePath().contains(diskid)) {
                Log.i(LOG_TAG, "Dropping file " + f.getAbsolutePath());
                mTempFiles.remove(i);
                i--;
                mTags.clear();
            }

        }
    }

}
