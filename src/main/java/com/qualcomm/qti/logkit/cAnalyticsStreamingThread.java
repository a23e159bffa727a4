/*
 * Samples one system metric on a repeating timer and appends each sample as a CSV row to a file in
 * the parent service's temporary storage. StartLog moves the object from Stopped to Running,
 * records the change in the parent's history, opens the file in append mode, writes a header and
 * posts the object to mHandler. From then on, run() reposts itself every mFrequency minutes and
 * calls the sampler that mType selects. Each sampler reads a file under /sys or /proc, prefixes a
 * timestamp and writes through the shared mFOS stream. StopLog closes that stream, hands the file
 * to mTempFiles and cancels all pending posts; every entry point is synchronized and checks mState
 * first, so a call in the wrong state only logs and returns.
 */
package com.qualcomm.qti.logkit;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class cAnalyticsStreamingThread extends cStreamingThread
{
    /**
     * Selects which sampler run() invokes; End has no sampler, so run() only logs for it and
     * StartLog writes no FORMAT line for it.
     */
    enum eAnalyticsCommand
    {
        Battery,
        CPU,
        Memory,
        End
    };

    /**
     * Sampling period in minutes: run() multiplies it by 60000, so a value of 5 gives a delay of
     * 300000 ms between samples.
     */
    protected long mFrequency;
    protected eAnalyticsCommand mType;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs this object, and every posted run() executes on that thread.
     */
    public final Handler mHandler = new Handler();

    /**
     * freq is the period in minutes; no file is opened here, because StartLog does that.
     */
    public cAnalyticsStreamingThread(String name, eAnalyticsCommand type, long freq, cService parent)
    {
        super(null, name, ".csv", parent, 0);
        Log.i("qti-logkit.cAnalyticsStreamingThread", "constructed Analytics streaming thread for " + name);
        mType = type;
        mFrequency = freq;
    }

    public synchronized void run()
    {
        // This check ends the repeating chain: a run that was already queued when StopLog changed
        // the state returns here without rescheduling or sampling.
        if (mState != cStreamingThread.eState.Running)
        {
            Log.i("qti-logkit.cAnalyticsStreamingThread", "Exit run() because state != running" );
            return;
        }
        // call runnable with frequency
        mHandler.postDelayed(this, mFrequency * 1000 * 60);

        // The next run is queued before sampling, and the samplers catch their own exceptions and
        // return false, so one failed sample does not stop later ones.
        if (mType == eAnalyticsCommand.Battery)
        {
            GetBatteryData();
        }
        else if (mType == eAnalyticsCommand.CPU)
        {
            GetCPUData();
        }
        else if (mType == eAnalyticsCommand.Memory)
        {
            GetMemoryData();
        }
        else
        {
            Log.i("qti-logkit.cAnalyticsStreamingThread", "Unable to process " + mName);
        }
    }

    public synchronized void StartLog()
    {
        // Only a Stopped object may start, so a second call while Running is ignored.
        if (mState != cStreamingThread.eState.Stopped)
        {
            Log.i("qti-logkit.cAnalyticsStreamingThread", "StartLog from wrong state");
            return;
        }

        Log.i("qti-logkit.cAnalyticsStreamingThread", "Starting cAnalyticsStreamingThread");
        mState = cStreamingThread.eState.Running;
        // The history entry records name, new state, suffix, metric type and period, in that
        // order; StopLog writes the same five fields.
        List<String> history_parameters = new ArrayList<String>();
        history_parameters.add(mName);
        history_parameters.add(mState.name());
        history_parameters.add(mSuffix);
        history_parameters.add(mType.name());
        history_parameters.add(Long.toString(mFrequency));
        mParent.mHistory.AddHistory(cHistory.eTag.StreamingThreadState, history_parameters);

        try
        {
            mCurFile = new File(mParent.mTempStorage, mName + mSuffix);
            Log.i("qti-logkit.cAnalyticsStreamingThread", "Current filename for " + mName + " = " + mCurFile.getAbsolutePath());
            // Append mode keeps rows from earlier sessions in the same file, and the header opens
            // with two newlines to separate each session's block from the one before.
            mFOS = new FileOutputStream(mCurFile, true);
            String version = "";
            try
            {
                // If the version lookup fails, the header carries an empty version instead of the
                // start being aborted.
                version = mParent.getPackageManager().getPackageInfo(mParent.getPackageName(), 0).versionName;
            }
            catch (Exception e)
            {
                Log.i("qti-logkit.cAnalyticsStreamingThread", "Unable to get qti-logkit version");
            }
            String header = "\n\nHEADER: Client version: " + version + ", Config version: " +
                            mParent.mConfig.GetVersion() + ", " +
                            "Command enum: " + mType.name() + ", Frequency: " + mFrequency + " \n";
            if (mType == eAnalyticsCommand.Battery)
            {
                header += "FORMAT: " + "Timestamp, current voltage" + "\n";
            }
            else if (mType == eAnalyticsCommand.CPU)
            {
                header += "FORMAT: " + "Timestamp, average cpu load for 1 minute" + "\n";
            }
            else if (mType == eAnalyticsCommand.Memory)
            {
                header += "FORMAT: " + "Timestamp, total memory, free memory" + "\n";
            }
            // The header is flushed before the first run is posted, so it always comes before that
            // session's data rows.
            mFOS.write(header.getBytes());
            mFOS.flush();
            // Kick start the repeated process call
            mHandler.post(this);
        }
        catch (Exception e)
        {
            Log.i("qti-logkit.cAnalyticsStreamingThread", "Couldn't start log ", e);
            // Any failure while opening the file or writing the header is reported to the parent
            // as a write error for this stream's name.
            mParent.ThreadError(cService.eThreadError.writeError, mName);
        }
    }

    public synchronized void StopLog()
    {
        // Only a Running object can stop; the state changes first, so a run() that gets the lock
        // after this method returns exits without sampling.
        if (mState != cStreamingThread.eState.Running)
        {
            Log.i("qti-logkit.cAnalyticsStreamingThread", "StopLog from wrong state");
            return;
        }
        Log.i("qti-logkit.cAnalyticsStreamingThread", "Stopping cAnalyticsStreamingThread");
        mState = cStreamingThread.eState.Stopped;
        List<String> history_parameters = new ArrayList<String>();
        history_parameters.add(mName);
        history_parameters.add(mState.name());
        history_parameters.add(mSuffix);
        history_parameters.add(mType.name());
        history_parameters.add(Long.toString(mFrequency));
        mParent.mHistory.AddHistory(cHistory.eTag.StreamingThreadState, history_parameters);

        if (mFOS != null)
        {
            try
            {
                mFOS.flush();
                mFOS.close();
            }
            catch (Exception e)
            {
                Log.i("qti-logkit.cAnalyticsStreamingThread", "cannot close fos", e);
            }
        }

        // The finished file is queued in mTempFiles only once; the contains check prevents a
        // duplicate entry for the same File.
        if ((mCurFile != null) && !mTempFiles.contains(mCurFile) )
        {
            mTempFiles.add(mCurFile);
            mCurFile = null;
        }

        // stop the periodic runner
        mHandler.removeCallbacksAndMessages(null);
    }

    public synchronized boolean GetBatteryData()
    {
        if (mState != cStreamingThread.eState.Running)
        {
            Log.i("qti-logkit.cAnalyticsStreamingThread", "GetBatteryData from wrong state");
            return false;
        }
        // Every line of the file is joined without separators, and the text is written as
        // "timestamp, value" followed by a newline.
        String batteryFileString = "/sys/class/power_supply/battery/voltage_now";
        File batteryFile = new File(batteryFileString);
        String batteryData = "";
        try
        {
            FileInputStream is = new FileInputStream(batteryFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder out = new StringBuilder();
            String line = reader.readLine();
            while (line != null)
            {
                out.append(line);
                line = reader.readLine();
            }
            reader.close();
            batteryData = out.toString();
        }
        catch (Exception e)
        {
            // A read failure is reported as readError, and no row is written for this sample.
            Log.i("qti-logkit.cAnalyticsStreamingThread", "Could not read " + batteryFile + ": exception ", e);
            mParent.ThreadError(cService.eThreadError.readError, mName);
            return false;
        }

        try
        {
            // The row is the timestamp from cService, a comma and space, the raw text that was
            // read, and a newline.
            batteryData = cService.GenerateTimestamp() + ", " + batteryData + "\n";
            mFOS.write(batteryData.getBytes());
            mFOS.flush();
            return true;
        }
        catch (Exception e)
        {
            Log.i("qti-logkit.cAnalyticsStreamingThread", "Could not write file for " + mName + ": exception ", e);
            mParent.ThreadError(cService.eThreadError.writeError, mName);
            return false;
        }
    }

    public synchronized boolean GetMemoryData()
    {
        if (mState != cStreamingThread.eState.Running)
        {
            Log.i("qti-logkit.cAnalyticsStreamingThread", "GetMemoryData from wrong state");
            return false;
        }
        String memoryFileString = "/proc/meminfo";
        File memoryFile = new File(memoryFileString);
        String memoryData = "";
        try
        {
            FileInputStream is = new FileInputStream(memoryFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder out = new StringBuilder();
            String line = reader.readLine();
            while (line != null)
            {
                // Lines are joined with no separator, and the parser below relies on that: each
                // line's label colon then separates one number from the next.
                out.append(line);
                line = reader.readLine();
            }
            reader.close();
            memoryData = out.toString();
        }
        catch (Exception e)
        {
            Log.i("qti-logkit.cAnalyticsStreamingThread", "Could not read " + memoryFile + ": exception ", e);
            mParent.ThreadError(cService.eThreadError.readError, mName);
            return false;
        }

        try
        {
            // Removing every character except digits and colons and then splitting on ':' turns
            // "MemTotal:  3800000 kBMemFree:  1200000 kB..." into ":3800000:1200000:..." and then
            // into ["", "3800000", "1200000", ...]. Index 1 is therefore total memory and index 2
            // is free memory, in the units the file uses.
            List<String> convertedMemoryData = Arrays.asList(memoryData.replaceAll("[^0-9:]","").split(":"));
            // With fewer than three fields, the joined raw text is written unchanged, without a
            // timestamp or a newline.
            if (convertedMemoryData.size() >= 3)
            {
                // A field that is not a valid long throws NumberFormatException, which the catch
                // below reports as a write error.
                long totalMem = Long.parseLong(convertedMemoryData.get(1));
                long freeMem = Long.parseLong(convertedMemoryData.get(2));
                memoryData = cService.GenerateTimestamp() + ", " + totalMem + ", " + freeMem + "\n";
            }
            mFOS.write(memoryData.getBytes());
            mFOS.flush();
            return true;
        }
        catch (Exception e)
        {
            Log.i("qti-logkit.cAnalyticsStreamingThread", "Could not write file for " + mName + ": exception ", e);
            mParent.ThreadError(cService.eThreadError.writeError, mName);
            return false;
        }
    }

    public synchronized boolean GetCPUData()
    {
        if (mState != cStreamingThread.eState.Running)
        {
            Log.i("qti-logkit.cAnalyticsStreamingThread", "GetCPUData from wrong state");
            return false;
        }
        String cpuDataFileString = "/proc/loadavg";
        File cpuDataFile = new File(cpuDataFileString);
        String cpuData = "";
        try
        {
            FileInputStream is = new FileInputStream(cpuDataFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder out = new StringBuilder();
            String line = reader.readLine();
            while (line != null)
            {
                out.append(line);
                line = reader.readLine();
            }
            reader.close();
            cpuData = out.toString();
        }
        catch (Exception e)
        {
            Log.i("qti-logkit.cAnalyticsStreamingThread", "Could not read " + cpuDataFile + ": exception ", e);
            mParent.ThreadError(cService.eThreadError.readError, mName);
            return false;
        }

        try
        {
            // /proc/loadavg holds one line such as "0.52 0.48 0.40 1/523 12345"; splitting on
            // spaces makes "0.52", the one-minute load average, element 0.
            List<String> convertedCPULoad = Arrays.asList(cpuData.split(" "));
            String avgCPU1Min = cpuData;
            // split always returns at least one element, so this branch always runs and every row
            // written here carries a timestamp.
            if (convertedCPULoad.size() >= 1)
            {
                avgCPU1Min = convertedCPULoad.get(0);
                avgCPU1Min = cService.GenerateTimestamp() + ", " + avgCPU1Min + "\n";
            }
            mFOS.write(avgCPU1Min.getBytes());
            mFOS.flush();
            return true;
        }
        catch (Exception e)
        {
            Log.i("qti-logkit.cAnalyticsStreamingThread", "Could not write file for " + mName + ": exception ", e);
            mParent.ThreadError(cService.eThreadError.writeError, mName);
            return false;
        }
    }

    // Cannot add tags to analytics log streaming threads
    public synchronized boolean AddTag(String tag)
    {
        // Returns true without writing anything to the file.
        return true;
    }
}
