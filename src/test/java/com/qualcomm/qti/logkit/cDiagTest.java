package com.qualcomm.qti.logkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The device side: diag sessions through LKCore and libUserAgent, boot logs, socket framing. */
public class cDiagTest extends cAppTest
{
    // A Diag session writes an .isf store of the echoed requests, its extractor ends its stages by
    // timeouts with one DiagTimeout notice (warnings shown), and the stopped session holds the
    // chunk and the boot logs
    @Test
    public void DiagSessionWritesIsf() throws Exception
    {
        StartApp();
        // Show warnings is switched on so the DiagTimeout notice becomes a dialog that
        // TimeoutNotices can count.
        Click(mActivity.mSettings, mActivity.getString(R.string.ShowWarnings));
        mActivity.findViewById(R.id.StartStop).performClick();
        WaitForService(120);
        // Up to 120 simulated seconds let each extractor stage time out until the extractor
        // reaches End; Idle then shows the notices posted meanwhile.
        assertEquals(cDiagExtractor.eCMD.End, DiagThread().mDiagExtractor.GetCurrentCommand());
        Idle();
        assertEquals(1, TimeoutNotices());

        mActivity.findViewById(R.id.StartStop).performClick();
        WaitForService(30);
        List<File> files = mService.GetPrePackageDetails().mSessionFiles;
        for (String name : new String[] { "out-Diag0.isf", "out-Bootup-logcat0.txt", "out-Bootup-kmsg0.txt" })
            assertTrue(name, files.contains(new File(SHARED, name)) && new File(SHARED, name).length() > 0);

        // each record: 4-byte little-endian length of the whole record, 8-byte FILETIME, the item
        ByteBuffer isf = ByteBuffer.wrap(Files.readAllBytes(new File(SHARED, "out-Diag0.isf").toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        List<String> items = new ArrayList<>();
        while (isf.hasRemaining())
        {
            // The stored length covers the 12-byte record header of 4 length bytes and 8 FILETIME
            // bytes, so a 5-byte item has length 17; the FILETIME is read and dropped.
            byte[] item = new byte[isf.getInt() - 12];
            isf.getLong();
            isf.get(item);
            items.add(Arrays.toString(item));
        }
        // Items are compared through Arrays.toString, because arrays held in a list would only
        // compare by identity.
        assertTrue(items.contains(Arrays.toString(new byte[] { 4, 0, 0, 0, 0x7c })));
        assertTrue(items.contains(Arrays.toString(new byte[] { 4, 0, 0, 0, 0x4b, 0x08, 0x01, 0x00 })));
    }

    // With ModemFormat QMDL the chunk holds diag HDLC-encoded: LKCore's answer to the timestamp
    // request (03 00 00 00 1d + 8-byte timestamp); with warnings off no DiagTimeout notice shows
    @Test
    public void DiagSessionWritesQmdl() throws Exception
    {
        StartApp();
        View heading = Find(mActivity.mSettings, mActivity.getString(R.string.ModemFormatHeading));
        // The format spinner is the view right after its heading in the settings layout; selection
        // 1 is the QMDL entry.
        Spinner format = (Spinner) mActivity.mSettings.getChildAt(mActivity.mSettings.indexOfChild(heading) + 1);
        format.setSelection(1);
        Idle();
        mActivity.findViewById(R.id.StartStop).performClick();
        WaitForService(120);
        assertEquals(cDiagExtractor.eCMD.End, DiagThread().mDiagExtractor.GetCurrentCommand());
        Idle();
        // Warnings are off here, so the timeouts that end the stages produce no dialog.
        assertEquals(0, TimeoutNotices());

        byte[] qmdl = Files.readAllBytes(new File(SHARED, "Diag0.qmdl").toPath());
        boolean bFound = false;
        // Each frame runs up to and including its 0x7e terminator, and the next frame starts just
        // after it.
        for (int start = 0, end; start < qmdl.length; start = end + 1)
        {
            for (end = start; qmdl[end] != 0x7e; end++);
            byte[] frame = Arrays.copyOfRange(qmdl, start, end + 1);
            byte[] packet = new byte[13];
            // Undoes HDLC escaping while copying at most 13 payload bytes: 0x7d followed by a byte
            // b stands for b XOR 0x20, so the pair 7d 5e becomes 7e.
            for (int i = start, n = 0; n < 13 && i < end; i++)
                packet[n++] = qmdl[i] == 0x7d ? (byte) (qmdl[++i] ^ 0x20) : qmdl[i];
            // A frame matches when its payload starts as the expected answer and re-encoding those
            // 13 bytes reproduces the whole frame, terminator included.
            if (packet[0] == 3 && packet[4] == 0x1d && Arrays.equals(cQMDLFile.HDLCEncode(packet), frame))
                bFound = true;
        }
        assertTrue(bFound);
    }

    // GetULONG/SetULONG bounds, and a bad header (unknown or negative type, a header cut short by
    // the end of the stream, a diag message without its sub-type) drops the connection: the thread
    // closes it and connects to LKCore again, which then hands it a client ID
    @Test
    public void SocketFraming() throws Exception
    {
        byte[] b = new byte[6];
        // 0x80000001 is written little-endian at offset 2, giving 01 00 00 80 there; read back it
        // is -0x7fffffff, the same 32 bits taken as a signed int.
        cSocketThread.SetULONG(b, 2, 0x80000001L);
        assertArrayEquals(new byte[] { 0, 0, 1, 0, 0, (byte) 0x80 }, b);
        assertEquals(-0x7fffffffL, cSocketThread.GetULONG(b, 2));
        // Offset 3 needs bytes 3 to 6 of a 6-byte array, so the write fails, and the repeated
        // check shows it changed no byte; the reads at offsets 3 and -1 fail the same way.
        assertThrows(BufferOverflowException.class, () -> cSocketThread.SetULONG(b, 3, 0x01010101L));
        assertArrayEquals(new byte[] { 0, 0, 1, 0, 0, (byte) 0x80 }, b);
        assertThrows(BufferUnderflowException.class, () -> cSocketThread.GetULONG(b, 3));
        assertThrows(BufferUnderflowException.class, () -> cSocketThread.GetULONG(b, -1));

        // The service is only built, not created; the threads need it only as their parent.
        cService parent = Robolectric.buildService(cService.class).get();
        List<cSocketThread> threads = new ArrayList<>();
        for (byte[] header : new byte[][] { Header(3), Header(-1), new byte[5], Header(1) })
        {
            // the thread connects to LKCore but reads this pipe, which stays open
            cSocketThread thread = new cSocketThread(parent, "Framing");
            PipedOutputStream pipe = new PipedOutputStream();
            thread.mIs = new PipedInputStream(pipe);
            thread.mOs = new ByteArrayOutputStream();
            pipe.write(header);
            // Only the 5-byte header's pipe is closed, so its read meets end of stream partway;
            // the other pipes stay open, and the thread must reject those headers by their content
            // alone.
            if (header.length < 12)
                pipe.close();
            thread.start();
            threads.add(thread);
        }
        for (cSocketThread thread : threads)
        {
            // A nonzero client ID shows each thread dropped its bad stream and received an ID from
            // LKCore over a new connection.
            WaitFor(() -> thread.mClientID != 0, 10000);
            thread.Exit();
            thread.join(5000);
        }
    }

    // A header that arrives split across reads is read whole and its client ID taken; when the
    // connection then ends, the thread asks LKCore for a new client ID
    @Test
    public void SocketReadsSplitHeaderAndReconnects() throws Exception
    {
        // Six little-endian ints make 24 bytes; the fifth, 0x7ffffff0, is the client ID the thread
        // is expected to take.
        byte[] reply = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(1).putInt(12)
                .putInt(1).putInt(0x7ffffff0).putInt(0).array();
        cSocketThread thread = new cSocketThread(Robolectric.buildService(cService.class).get(), "Split");
        PipedOutputStream pipe = new PipedOutputStream();
        thread.mIs = new PipedInputStream(pipe);
        thread.mOs = new ByteArrayOutputStream();
        // Five bytes end partway through the second int, so the first read cannot complete the
        // header.
        pipe.write(reply, 0, 5);
        thread.start();
        // the thread took the 5 bytes and waits in the pipe for more
        WaitFor(() -> thread.getState() == Thread.State.TIMED_WAITING, 10000);
        pipe.write(reply, 5, reply.length - 5);
        WaitFor(() -> thread.mClientID == 0x7ffffff0, 10000);
        pipe.close();
        // After the close, a nonzero ID that differs from the test's value, together with a known
        // version, shows a fresh exchange with LKCore.
        WaitFor(() -> thread.mClientID != 0 && thread.mClientID != 0x7ffffff0 && thread.GetVersion() != null, 10000);
        thread.Exit();
        thread.join(5000);
    }

    // A response in the session-info stage, then a timeout: the transparent-file stage still
    // starts at the first session (session 0, EF 110)
    @Test
    public void DiagTimeoutStartsNextStageAtFirstSession() throws Exception
    {
        StartApp();
        mActivity.findViewById(R.id.StartStop).performClick();
        // Stage is polled at each simulated second until the extractor is in the session-info
        // stage, so the injected response arrives during that stage.
        AdvanceUntil(() -> Stage() == cDiagExtractor.eCMD.UIM_ReadSessionInfo, 120);
        DiagThread().WriteToISF(new byte[] { 3, 0, 0, 0, (byte) 0x80, 0x21, 0x05, (byte) 0xfa });
        WaitForService(120);
        mActivity.findViewById(R.id.StartStop).performClick();
        WaitForService(30);
        byte[] request = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(0xfa572180).putInt(0)
                .putInt(110).putInt(0).putInt(0).array();
        // Exactly one echo of this 20-byte request in the store shows the transparent-file stage
        // asked for the first session once.
        assertEquals(1, cSessionTest.CountDiagEchoes(new File(SHARED, "out-Diag0.isf"), request));
    }

    // A modem format with BufferOnData picked while a session runs: the Diag chunk still rolls at
    // the log size (1 MB)
    @Test
    public void DiagChunkRollsAfterFormatChange() throws Exception
    {
        File config = new File(SHARED, "qti_logkit_config.xml");
        // The config is edited before the app starts, adding an ISF format with BufferOnData after
        // QMDL so that it sits at index 2.
        Files.write(config.toPath(), cSessionTest.Read(config).replace("<Option Format=\"QMDL\"/>",
                "<Option Format=\"QMDL\"/><Option Format=\"ISF\" BufferOnData=\"true\"/>").getBytes());
        StartApp();
        // Index 0 selects the size at which the chunk is expected to roll.
        mService.SetSelectedLogSizeIndex(0);
        mActivity.findViewById(R.id.StartStop).performClick();
        WaitForService(120);
        mService.SetSelectedModemFormatIndex(2);
        for (int i = 0; i < 2; i++)
            DiagThread().SendRawReq("00".repeat(1 << 19), 0);
        WaitFor(() -> new File(SHARED, "Diag1.isf").exists(), 30000);
    }

    private cDiagExtractor.eCMD Stage()
    {
        // Iterates over a copy so changes the service makes to its list on other threads do not
        // disturb the loop; it returns null while no Diag thread exists.
        for (cStreamingThread thread : new ArrayList<>(mService.mStreamingThreads))
            if (thread.GetName().equals("Diag"))
                return ((cDiagStreamingThread) thread).mDiagExtractor.GetCurrentCommand();
        return null;
    }

    private static byte[] Header(int type)
    {
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(type).putInt(1).putInt(0).array();
    }

    private cDiagStreamingThread DiagThread()
    {
        // Unlike Stage, this reads the live list and fails the test when no Diag thread is
        // running.
        for (cStreamingThread thread : mService.mStreamingThreads)
            if (thread.GetName().equals("Diag"))
                return (cDiagStreamingThread) thread;
        throw new AssertionError("no Diag thread");
    }

    private int TimeoutNotices()
    {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && "Diag timeout".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                count++;
        return count;
    }
}
