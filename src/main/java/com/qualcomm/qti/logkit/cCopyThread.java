/*
 * Moves a streaming thread's finished log chunks into the parent's temp storage folder. Each chunk
 * is copied, its entry in the shared mTempFiles list is replaced with the new location, and the
 * original is deleted, with history entries before and after the copy. KickThread posts this
 * object to a Handler rather than starting a thread, so run executes on the looper of the thread
 * that constructed it. StopThread raises the exit flag, drops pending posts and polls until run
 * reports it has finished.
 */
package com.qualcomm.qti.logkit;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * Copies completed log chunks to the temp storage folder
 */
public class cCopyThread extends Thread implements Runnable {
    protected cDiagStreamingThread mDiagThread = null;
    public final Handler mHandler = new Handler();
    /**
     * Starts true so nothing is copied until KickThread clears it; it is checked before each
     * chunk, so a stop takes effect between files.
     */
    protected volatile boolean mbExit = true;
    protected volatile boolean mbRunning = false;

    public cCopyThread(cDiagStreamingThread diagThread) {
        Log.i("qti-logkit.cCopyThread", "constructed thread for " + diagThread.mName);
        mDiagThread = diagThread;
    }
    @Override
    public void run() {
        Log.i("qti-logkit.cCopyThread","cCopyThread thread started");
        mbRunning = true;

        List<File> temp = mDiagThread.mTempFiles;
        String tempStorage = mDiagThread.mParent.mTempStorage;

        for (int i=0; i<temp.size() && !mbExit; i++) {
            // skip already processed files
            File f = temp.get(i);
            String filename = f.getAbsolutePath();
            // A path already under the temp storage marks a chunk moved on an earlier pass, so
            // repeated kicks only copy new chunks.
            if (!filename.contains(tempStorage)) {
                File newFile = new File(tempStorage, f.getName());
                List<String> params = new ArrayList<>();
                params.add(mDiagThread.mName);
                params.add(f.getAbsolutePath());
                params.add(newFile.getAbsolutePath());
                // keep track of move
                mDiagThread.mParent.mHistory.AddHistory(cHistory.eTag.LogChunkMoving, params);
                // copy it
                cService.CopyFile(f, newFile);
                // store the chunk location
                temp.set(i, newFile);
                // The list entry is updated and the move recorded before the original is deleted,
                // so a failure before this point leaves the source file in place.
                mDiagThread.mParent.mHistory.AddHistory(cHistory.eTag.LogChunkMoved, params);
                // delete the original chunk
                f.delete();
            }
        }

        Log.i("qti-logkit.cCopyThread","cCopyThread thread finished");
        mbRunning = false;
    }

    public synchronized void KickThread() {
        mbExit = false;
        mHandler.post(this);
    }

    public synchronized void StopThread() {
        // this will stop the thread and block until it's stopped

        mbExit = true;
        mHandler.removeCallbacksAndMessages(null);
        try {
            // Polls every 100 ms; an interrupt ends the wait early and returns without logging the
            // done message.
            while (mbRunning) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
            Log.i("qti-logkit.cCopyThread","StopThread exception", e);
            return;
        }
        Log.i("qti-logkit.cCopyThread","StopThread done");
    }
}
