/*
 * Keeps an append-only CSV journal of logging events and replays it to rebuild service state after
 * a restart. AddHistory appends one line per event: a timestamp, the tag name and its params.
 * RestoreState reads the whole file into records and re-creates running streaming threads with
 * their chunk files and tags. It also restarts an open session and resumes interrupted package
 * dialogs, packaging and zipping through the owning cService. Both sides share the file path and
 * the mbIsRestoring flag, which RestoreState sets so that AddHistory drops session and
 * thread-state records while the replay runs.
 */
package com.qualcomm.qti.logkit;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class cHistory {

    protected cService mParent;
    /**
     * True only while RestoreState runs; AddHistory reads it to skip SessionStarted and
     * StreamingThreadState records during that time.
     */
    protected boolean mbIsRestoring = false;

    /**
     * Each construction appends a Version record carrying the parent's mClientVersion; the
     * restoring flag is still false here, so the record is always written.
     */
    public cHistory(cService parent)
    {
        Log.i("qti-logkit.cHistory", "Constructor");
        mParent = parent;
        // add a note as to the version of this app that sourced the history file
        AddHistory( eTag.Version, parent.mClientVersion );
    }


    /**
     * One parsed CSV line: the timestamp from the first token, the tag from the second, and every
     * further comma-separated token in order as mParams.
     */
    class cReadHistory
    {
        long mTS;
        eTag mTag;
        List<String> mParams;
    }

    // start from the end of the array, and return to find a tag.
    public int FindLastTag(eTag tag, List<cReadHistory> history)
    {
        int i;
        // Scanning backwards makes the first hit the latest record of that tag, and -1 means none;
        // callers compare these indexes to tell which of two events came later, so -1 loses to any
        // found index.
        for(i=history.size()-1; i>=0; i--)
        {
            if(history.get(i).mTag == tag)
            {
                return i;
            }
        }
        return -1;
    }

    // start from the end of the array, and return to find a tag
    // only test match on the first param
    public int FindLastTag(eTag tag, List<cReadHistory> history, String param)
    {
        int i;
        // The && short-circuits, so param 0 is read only from records of the given tag; each such
        // record must carry at least one param or get(0) throws. Matching is exact string
        // equality.
        for(i=history.size()-1; i>=0; i--)
        {
            if(history.get(i).mTag == tag && history.get(i).mParams.get(0).equals(param))
            {
                return i;
            }
        }
        return -1;
    }

    // reads the history file and restores threads, sessions and packages from it
    public boolean RestoreState()
    {
        Log.i("qti-logkit.cHistory", "RestoreState");
        // Set before any thread or session is re-created, so AddHistory filters their records
        // until the flag is cleared at the end.
        mbIsRestoring = true;
        // Reports whether the file was read cleanly; restoration still runs on the records read
        // before a failure, so false does not mean nothing was restored.
        boolean bRC = true;
        List<cReadHistory> history = new ArrayList<>();
        // Each distinct value collected here is checked once for unfinished steps after reading.
        Set<String> IDs = new HashSet<>(); // timestamps of package/session
        Set<String> threads = new HashSet<>(); // IDs of threads

        BufferedReader br = null;
        try{
            br = new BufferedReader(new FileReader("/data/misc/qti-logkit/shared-privileged/history.csv"));
            String line;
            // Reading stops at end of file or at the first bad line; a non-numeric timestamp or a
            // tag name unknown to eTag throws into the catch, which ends the read the same way as
            // the token check below.
            for(line = br.readLine(); line != null; line = br.readLine())
            {
                // will ignore '\n' invisible
                StringTokenizer toks = new StringTokenizer(line, ",");
                // StringTokenizer drops empty fields, so ",," yields no token and later params
                // shift left; a line needs at least a timestamp and a tag.
                if(toks.countTokens()<2)
                {
                    Log.i("qti-logkit.cHistory", "token processing error on " + line );
                    bRC = false; // csv corruption noted
                    break;
                }
                cReadHistory hist = new cReadHistory();
                // Params are kept as raw strings and converted only where a restore step uses
                // them.
                hist.mTS = Long.parseLong(toks.nextToken(), 10);
                hist.mTag = eTag.valueOf(toks.nextToken());
                hist.mParams = new ArrayList<>();
                while(toks.hasMoreTokens())
                {
                    hist.mParams.add(toks.nextToken());
                }

                // These tags carry a package or session timestamp in param 0, so a record of any
                // of them without params throws here and ends the read.
                if(hist.mTag == eTag.SessionStopped
                        || hist.mTag == eTag.SessionDiscarded
                        || hist.mTag == eTag.PackageStarted
                        || hist.mTag == eTag.PackageCompleted
                        || hist.mTag == eTag.ZipStarted
                        || hist.mTag == eTag.ZipCompleted
                        )
                {
                    IDs.add(hist.mParams.get(0)); // index 0 is the ID of the packages
                }

                // These tags carry the thread label in param 0; the same no-params rule applies.
                if(hist.mTag == eTag.StreamingThreadState
                        || hist.mTag == eTag.LogChunkTagged
                        || hist.mTag == eTag.LogChunkCreated
                        || hist.mTag == eTag.LogChunkMoving
                        || hist.mTag == eTag.LogChunkMoved
                        || hist.mTag == eTag.LogChunkDeleted
                        )
                {
                    threads.add(hist.mParams.get(0)); // index 0 is the label of the streaming threads
                }

                Log.i("qti-logkit.cHistory", "line " + Long.toString(hist.mTS) + " " + hist.mTag.name() + " " + hist.mParams);
                history.add(hist);
            }
        } catch (Exception e) {
            Log.i("qti-logkit.cHistory", "File read error " + e);
            bRC = false;
        } finally {
            try {
                if(br != null)
                    br.close();
            } catch (Exception e) { /*ignore*/ }
        }

        // Each thread label seen anywhere in the file is handled once, in HashSet order, so
        // threads are restored in no fixed order.
        String[] threadsArray = threads.toArray(new String[0]);
        int i;
        for(i=0; i<threadsArray.length; i++)
        {
            String thread = threadsArray[i];
            Log.i("qti-logkit.cHistory", "restoring chunks for " + thread );
            // Only the latest state record of the thread decides whether it is restored; a label
            // with no state record, or whose latest state is not Running, gets nothing.
            int stateIndex = FindLastTag(eTag.StreamingThreadState, history, thread);
            if(stateIndex != -1)
            {
                // attempt to restore the streaming stat
                String status = history.get(stateIndex).mParams.get(1);
                if( status.equals(cStreamingThread.eState.Running.name()))
                {
                    cStreamingThread cmd = null;
                    // State record layout: [0] label, [1] state name, [2] suffix, [3] syntax, then
                    // type-specific values read below.
                    String syntax = history.get(stateIndex).mParams.get(3);
                    String suffix = history.get(stateIndex).mParams.get(2);
                    // check whether the command is an enum or analytics type; End means it is neither
                    cEnumStreamingThread.eEnumDataType enumType = cEnumStreamingThread.eEnumDataType.End;
                    // valueOf throws for a name outside the enum, so a syntax matching neither
                    // enum leaves both at End and selects the plain thread branch; the enum type
                    // is tested before analytics.
                    try {
                        enumType = cEnumStreamingThread.eEnumDataType.valueOf(syntax);
                    } catch ( Exception e ) { /*ignore*/ }
                    cAnalyticsStreamingThread.eAnalyticsCommand analyticsType = cAnalyticsStreamingThread.eAnalyticsCommand.End;
                    try {
                        analyticsType = cAnalyticsStreamingThread.eAnalyticsCommand.valueOf(syntax);
                    } catch ( Exception e ) { /*ignore*/ }

                    // first, test to see if the thread already exists
                    int j;
                    // An existing thread with the same name is reused rather than duplicated, and
                    // its chunks and tags are still restored into it below.
                    for(j=0; j<mParent.mStreamingThreads.size(); j++)
                    {
                        cStreamingThread item = mParent.mStreamingThreads.get(j);
                        if(item.GetName().equals(thread))
                        {
                            Log.i("qti-logkit.cHistory", "Duplicate thread found " + thread );
                            cmd = item;
                            break;
                        }
                    }
                    if(cmd == null)
                    {
                        // The two Diag labels take every value from index 3 to the end as their
                        // DMC list, so the syntax at [3] is its first entry; they differ only in
                        // which socket class of the parent they get.
                        if(thread.equals("Diag"))
                        {
                            List<String>DMCs = history.get(stateIndex).mParams.subList(3, history.get(stateIndex).mParams.size());
                            cmd = new cDiagStreamingThread(thread, DMCs, mParent, mParent.mSocketClass);
                        }
                        else if(thread.equals("SecondDiag"))
                        {
                            List<String> DMCs = history.get(stateIndex).mParams.subList(3, history.get(stateIndex).mParams.size());
                            cmd = new cDiagStreamingThread(thread, DMCs, mParent, mParent.mSecondSocketClass);
                        }else if(enumType != cEnumStreamingThread.eEnumDataType.End) {
                            // Here [4] is the log size, e.g. five params ending in 2048 give 2048;
                            // with only four params get(4) throws and the size stays 0.
                            long customLogSize = 0;
                            try {
                                // A missing or unparsable size falls back to 0.
                                String logSize = history.get(stateIndex).mParams.get(4);
                                customLogSize = Long.parseLong(logSize, 10);
                            } catch (Exception e) {
                                Log.i("qti-logkit.cHistory", "Invalid CustomLogSize exception: " + e);
                                customLogSize = 0;
                            }
                            cmd = new cEnumStreamingThread(thread, enumType, mParent, customLogSize);
                        }else if(analyticsType != cAnalyticsStreamingThread.eAnalyticsCommand.End) {
                           // Needs a fifth param for the frequency; with four, cmd stays null and
                           // the label is skipped below.
                           if(history.get(stateIndex).mParams.size() > 4) {
                               String frequency = history.get(stateIndex).mParams.get(4);
                               cmd = new cAnalyticsStreamingThread(thread, analyticsType, Long.parseLong(frequency), mParent);
                           }
                        }else{
                            // Plain threads: [4] interval, [5] log size. A missing or unparsable
                            // value falls back to 0.
                            int interval =0;
                            try {
                                String onInterval = history.get(stateIndex).mParams.get(4);
                                if(onInterval != null)
                                    interval = Integer.parseInt(onInterval);
                            } catch (Exception e) {
                                Log.i("qti-logkit.cHistory", "Invalid interval exception: " + e);
                            }
                            long customLogSize = 0;
                            try {
                                String logSize = history.get(stateIndex).mParams.get(5);
                                customLogSize = Long.parseLong(logSize, 10);
                            } catch (Exception e) {
                                Log.i("qti-logkit.cHistory", "Invalid CustomLogSize exception: " + e);
                                customLogSize = 0;
                            }
                            // Plain threads take syntax from [3] and suffix from [2]; e.g. params
                            // L,Running,sfx,cmd,30,4096 give interval 30 and size 4096, while
                            // L,Running,sfx,cmd gives 0 and 0.
                            cmd = new cStreamingThread(syntax, thread, suffix, interval, mParent, customLogSize);
                        }
                        // An analytics record without its frequency gives no thread to restore.
                        if(cmd == null)
                            continue;
                        // Only a newly created thread is added, so a reused one is not listed
                        // twice.
                        mParent.mStreamingThreads.add(cmd);
                    }

                    // look for the chunks on disk
                    List<File>chunks = new ArrayList<>();
                    // Scanning from the state record onward means only chunk events after the
                    // thread's latest state count; the list keeps creation order and is edited in
                    // place as moves complete.
                    for(j=stateIndex; j<history.size(); j++)
                    {
                        if( history.get(j).mTag == eTag.LogChunkCreated
                          && history.get(j).mParams.get(0).equals(thread) )
                        {
                            File temp = new File(history.get(j).mParams.get(1));
                            Log.i("qti-logkit.cHistory", "Restoring chunk " + temp.getAbsolutePath());
                            chunks.add(temp);
                        }

                        // A deleted chunk is only logged and stays in the list; the existence
                        // check below turns it into null if its file is gone.
                        if( history.get(j).mTag == eTag.LogChunkDeleted
                            && history.get(j).mParams.get(0).equals(thread) )
                        {
                            String tempPath=history.get(j).mParams.get(1);

                            Log.i("qti-logkit.cHistory", "Chunk Deleted - " + tempPath);
                        }

                        if( history.get(j).mTag == eTag.LogChunkMoving
                                && history.get(j).mParams.get(0).equals(thread) )
                        {
                            // look for match of source and dest.  If not found, clean up the dest
                            File orig = new File(history.get(j).mParams.get(1));
                            File newf = new File(history.get(j).mParams.get(2));
                            Log.i("qti-logkit.cHistory", "LogChunkMoving " + orig.getAbsolutePath() + " " + newf.getAbsolutePath());

                            boolean bFoundMatching = false;
                            // Whole param lists are compared as strings, so a LogChunkMoved record
                            // counts only if thread, source and destination all match exactly and
                            // it lies at or after this Moving record.
                            String origParams = history.get(j).mParams.toString();
                            for(int k=j; k<history.size(); k++)
                            {
                                String newParams = history.get(k).mParams.toString();
                                if( history.get(k).mTag == eTag.LogChunkMoved
                                        && origParams.equals(newParams))
                                {
                                    bFoundMatching = true;
                                    break;
                                }
                            }
                            // E.g. Moving A to B with no matching Moved record deletes B if
                            // present, while A stays in the chunk list.
                            if(!bFoundMatching)
                            {
                                // delete the dest from origParams, keep the source for restoring
                                Log.i("qti-logkit.cHistory", "Deleting partial copy " + newf.getAbsolutePath());
                                if(newf.exists())
                                {
                                    newf.delete();
                                }
                            }
                        }

                        if( history.get(j).mTag == eTag.LogChunkMoved
                                && history.get(j).mParams.get(0).equals(thread) )
                        {
                            // if the source is in the list of chunks, replace it with the dest
                            File orig = new File(history.get(j).mParams.get(1));
                            File newf = new File(history.get(j).mParams.get(2));
                            Log.i("qti-logkit.cHistory", "LogChunkMoved " + orig.getAbsolutePath() + " " + newf.getAbsolutePath());
                            // Only the first occurrence of the source is replaced; e.g. Created A,
                            // Moving A to B, Moved A to B turns [A] into [B]. A source not in the
                            // list is ignored.
                            if(chunks.contains(orig))
                            {
                                // replace the old path with the new path
                                Log.i("qti-logkit.cHistory", "Updating chunks based on LogChunkMoved");
                                chunks.set(chunks.indexOf(orig), newf);
                            }
                        }

                    }
                    // verify the file seems to exist
                    for(j=0; j<chunks.size(); j++)
                    {
                        File temp = chunks.get(j);
                        // Missing files become null rather than being removed, so list positions
                        // still follow creation order when passed to RestoreFiles.
                        if(!temp.exists())
                        {
                            Log.i("qti-logkit.cHistory", "Cannot restore chunk " + temp.getAbsolutePath() + ", not found");
                            chunks.set(j, null);
                        }
                    }
                    // Called for every Running thread, even when the list is empty or holds only
                    // nulls.
                    cmd.RestoreFiles(chunks);

                    // restore tags to files
                    for(j=0; j<history.size(); j++)
                    {
                        if( history.get(j).mTag == eTag.LogChunkTagged
                                && history.get(j).mParams.get(0).equals(thread) )
                        {
                            String file = history.get(j).mParams.get(1);
                            String tag = history.get(j).mParams.get(2);
                            cmd.RestoreTag(new File(file), tag);
                        }
                    }
                }
            }
        }

        // look for most recent session-started
        int sessionStarted = FindLastTag(eTag.SessionStarted, history);
        if(sessionStarted != -1){
            // look to see if session stopped hit to disable
            int sessionStopped = FindLastTag(eTag.SessionStopped, history);
            // A missing stop gives -1, so any found start wins; e.g. start at 10 and stop at 7
            // restores the session, stop at 12 does not.
            if(sessionStarted > sessionStopped) {
                // trigger session
                RestoreSession(history, sessionStarted);
            }
        }

        // look for most recent package completed   FYI, IDs are the timestamps of session
        String[] ids = IDs.toArray(new String[0]);
        // Each ID is checked for three unfinished steps independently, so one ID can trigger a
        // package dialog, a repackage and a zip, in that order.
        for(i=0; i<ids.length; i++)
        {
            String id = ids[i];
            int sessionStopped = FindLastTag(eTag.SessionStopped, history, id);
            if(sessionStopped != -1) {
                // The dialog is reopened only when the stop is the latest of the three events for
                // this ID; e.g. stopped at 20, package started at 15, none discarded (-1) reopens
                // it.
                int packageStarted = FindLastTag(eTag.PackageStarted, history, id);
                int sessionDiscarded = FindLastTag(eTag.SessionDiscarded, history, id);
                // trigger
                if (sessionStopped > packageStarted && sessionStopped > sessionDiscarded) {
                    RestorePackageDialog(history, sessionStopped);
                }
            }
            int packageStarted = FindLastTag(eTag.PackageStarted, history, id);
            if(packageStarted != -1) {
                int packageCompleted = FindLastTag(eTag.PackageCompleted, history, id);
                // Started after the last completion, or never completed (-1), counts as
                // interrupted and the package is rebuilt.
                if (packageStarted > packageCompleted) {
                    RePackage(history, packageStarted);
                }
            }
            int zipStarted = FindLastTag(eTag.ZipStarted, history, id);
            if(zipStarted != -1) {
                int zipCompleted = FindLastTag(eTag.ZipCompleted, history, id);
                // Same rule as for packages: a zip start with no later completion is zipped again.
                if (zipStarted > zipCompleted) {
                    ZipPackage(history, zipStarted);
                }
            }
        }

        Log.i("qti-logkit.cHistory", "RestoreState done");

        // Runs after every restore step, while mbIsRestoring is still true.
        mParent.UpdateActiveLogs();

        mbIsRestoring = false;

        return bRC;
    }

    public void RestoreSession(List<cReadHistory> history, int index)
    {
        Log.i("qti-logkit.cHistory", "RestoreSession from " + index);
        // SessionStarted records hold the start time in param 0; it must be a base-10 long or the
        // parse throws to the caller.
        long startTime = Long.parseLong(history.get(index).mParams.get(0), 10);
        mParent.ReStartLogging(startTime);
    }

    public void RestorePackageDialog(List<cReadHistory> history, int index)
    {
        Log.i("qti-logkit.cHistory", "RestorePackageDialog from " + index);
        // cSessionInfo is an inner class of cService, so it is created through the parent
        // instance.
        cService.cSessionInfo info = mParent.new cSessionInfo();
        // SessionStopped layout: [0] event ID, [1] duration, [2] trigger, [3] onward session file
        // paths, any of which may be dropped below.
        info.mEventID = Long.parseLong(history.get(index).mParams.get(0), 10);
        info.mSessionDuration = Long.parseLong(history.get(index).mParams.get(1), 10);
        info.mTrigger = history.get(index).mParams.get(2);
        info.mSessionFiles = new ArrayList<>();
        int i;
        for(i=3; i<history.get(index).mParams.size(); i++)
        {
            File temp = new File(history.get(index).mParams.get(i));
            if(temp.exists()) // neglect files that no longer exist
            {
                info.mSessionFiles.add(temp);
            }
        }
        mParent.RestorePackageDialog(info);
    }

    public void RePackage(List<cReadHistory> history, int index)
    {
        Log.i("qti-logkit.cHistory", "RePackage from " + index);
        // Matches by exact timestamp; only the first package with that timestamp is rebuilt, and
        // with no match nothing happens.
        long ts =  Long.parseLong(history.get(index).mParams.get(0), 10);
        List<cPackage> packages = mParent.GetAllPackageInfo();
        int i;
        for(i=0; i<packages.size(); i++)
        {
            if(ts == packages.get(i).GetTimestamp())
            {
                packages.get(i).RePackage();
                break;
            }
        }
    }

    public void ZipPackage(List<cReadHistory> history, int index)
    {
        Log.i("qti-logkit.cHistory", "ZipPackage " + index);
        // Same lookup as RePackage, but the match is zipped instead.
        long ts =  Long.parseLong(history.get(index).mParams.get(0), 10);
        List<cPackage> packages = mParent.GetAllPackageInfo();
        int i;
        for(i=0; i<packages.size(); i++)
        {
            if(ts == packages.get(i).GetTimestamp())
            {
                packages.get(i).ZipFiles();
                break;
            }
        }
    }

    /**
     * Constants are written with name() and read back with valueOf, so renaming or removing one
     * makes older lines with that name throw during RestoreState and stop the read there.
     */
    enum eTag
    {
        Begin,
        Version,
        SessionStarted,
        StreamingThreadState,
        LogChunkTagged, // label of streaming thread, absolute path of chunk, tag
        LogChunkCreated, // label of streaming thread, path of the chunk
        LogChunkMoving, // source and dest of the move
        LogChunkMoved, // source and dest of the move
        SessionStopped, // first param is timestamp of the package
        SessionDiscarded, // first param is timestamp of the package
        PackageStarted, // first param is timestamp of session
        PackageCompleted,
        ZipStarted, // first param is timestamp of session
        ZipCompleted,
        FileMoving,
        FileMoved,
        FileZipping,
        FileZipped,
        ConfigChanged,
        LogChunkDeleted,
        PackageDeleted,
        UploadStateChanged,
        End
    }


    /**
     * Synchronized so concurrent calls on this object append whole lines one at a time; returns
     * false on any open or write failure, after closing the stream if it was opened.
     */
    public synchronized boolean AddHistory(eTag tag, List<String> params) {

        // Only these two tags are dropped while restoring, and true is returned as if written, so
        // callers see no failure.
        if( mbIsRestoring
            && (tag == eTag.SessionStarted || tag == eTag.StreamingThreadState)
                )
        {
            Log.i("qti-logkit.cHistory", "Ignored AddHistory for " + tag + " as we are restoring session");
            return true;
        }
        Log.i("qti-logkit.cHistory", "AddHistory " + tag + ":" + params );
        // Line format is timestamp, tag name, then each param, comma-separated with a trailing
        // newline; a param containing a comma is read back as two params, and an empty one
        // vanishes.
        long ts = cService.GenerateTimestamp();
        String data = new String();
        data += Long.toString(ts);
        data += ","+tag.name();
        int i;
        for(i=0; i<params.size(); i++)
        {
            data += ","+params.get(i);
        }
        data += "\n";
        byte bytes[] = data.getBytes(StandardCharsets.UTF_8);
        FileOutputStream csv = null;
        try {
            // Opened in append mode and closed after each write, so every call is a separate open,
            // write and close.
            csv = new FileOutputStream("/data/misc/qti-logkit/shared-privileged/history.csv", true);
            csv.write(bytes, 0, bytes.length);
            csv.close();
            return true;
        } catch (Exception e) {
            Log.i("qti-logkit.cHistory", "write error " + e );
            try {
                if(csv != null)
                    csv.close();
            } catch (Exception e2) { /*ignore*/ }
        }
        return false;
    }

    public boolean AddHistory(eTag tag, String param) {
        // E.g. (Version, v) writes the line "ts,Version,v".
        List<String> params = new ArrayList<>();
        params.add(param);
        return AddHistory(tag, params);
    }
}
