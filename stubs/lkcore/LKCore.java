// Stand-in for LKCore, the device's native diag daemon that cSocketThread talks to over TCP
// localhost:5005 (used because /data/misc/qti-logkit/socket-privileged/socket is left absent).
// Messages are a 12-byte little-endian header (type, transaction ID, body size) and a body, as
// cSocketThread writes and reads them:
//   RequestID                  -> RequestID: API version, client ID, magic, UTF-8 version string
//   SubsysDiag RequestConnect  -> RequestConnect with error code 0
//   SubsysDiag SendRawReq      -> StreamingData whose diag payload is 04 00 00 00 + the request;
//                                 the timestamp request 1d is also answered 03 00 00 00 1d + timestamp
//   SubsysDiag SetMask, RequestRealtimeMode: no reply
//   SubsysHLOS RequestData     -> while enabled, StreamingData for that stream type each second
// On start it lays the device's directories and installs the shipped configuration
// (src/main/config/, or the folder given as first argument) into shared-privileged/.
// Run: java stubs/lkcore/LKCore.java [config folder]

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LKCore
{
    // cSocketThread.eSocketMsg, eSocketMsg_Diag and eSocketMsg_HLOS ordinals
    static final int REQUEST_ID = 0, SUBSYS_DIAG = 1, SUBSYS_HLOS = 2;
    static final int DIAG_CONNECT = 0, DIAG_REALTIME = 1, DIAG_SET_MASK = 2, DIAG_RAW_REQ = 3, DIAG_STREAMING = 4;
    static final int HLOS_REQUEST_DATA = 0, HLOS_STREAMING = 1;
    // cEnumStreamingThread.eEnumDataType ordinals that go over the socket
    static final String[] STREAMS = { "TCPDump_rmnet", "TCPDump_wlan", "TCPDump_all" };
    static final int API_VERSION = 1;
    static final int MAGIC = 0x4C4B4352;
    static final String VERSION = "LKCore stand-in 1.0";
    static final String[] DEVICE_DIRS = { "logdata", "backup", "monitor", "ssr", "dropbox" };
    static final AtomicInteger sNextClientID = new AtomicInteger(1);

    public static void main(String[] args) throws Exception
    {
        Path root = Paths.get("/data/misc/qti-logkit");
        Path shared = Files.createDirectories(root.resolve("shared-privileged"));
        // the default storage, and the second storage and trigger folders that the shipped configuration names
        for (String dir : DEVICE_DIRS)
            Files.createDirectories(root.resolve(dir));
        Path config = Paths.get(args.length > 0 ? args[0] : "src/main/config");
        if (Files.isDirectory(config))
        {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(config))
            {
                for (Path f : files)
                {
                    if (!Files.isRegularFile(f)) continue;
                    Files.copy(f, shared.resolve(f.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("installed " + f.getFileName() + " in " + shared);
                }
            }
        }
        ServerSocket server = new ServerSocket(5005, 50, InetAddress.getByName("localhost"));
        System.out.println("listening on " + server.getLocalSocketAddress());
        while (true)
        {
            new Thread(new cClient(server.accept())).start();
        }
    }

    static class cClient implements Runnable
    {
        final Socket mSocket;
        final OutputStream mOs;
        final int mClientID = sNextClientID.getAndIncrement();
        // the thread sending each HLOS stream; null when that stream is off
        final AtomicReferenceArray<Thread> mStreams = new AtomicReferenceArray<>(STREAMS.length);

        cClient(Socket socket) throws IOException
        {
            mSocket = socket;
            mOs = socket.getOutputStream();
        }

        public void run()
        {
            System.out.println("client " + mClientID + " connected");
            try
            {
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                byte[] header = new byte[12];
                while (true)
                {
                    in.readFully(header);
                    ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    int type = h.getInt(), trans = h.getInt(), size = h.getInt();
                    byte[] body = new byte[size];
                    in.readFully(body);
                    Handle(type, trans, body);
                }
            }
            catch (IOException | RuntimeException e)
            {
                System.out.println("client " + mClientID + " closed: " + e);
            }
            for (int i = 0; i < STREAMS.length; i++) mStreams.set(i, null);
            try
            {
                mSocket.close();
            }
            catch (IOException e)
            {
            }
        }

        void Handle(int type, int trans, byte[] body) throws IOException
        {
            ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            int sub = body.length >= 4 ? b.getInt(0) : -1;
            if (type == REQUEST_ID)
            {
                System.out.println("client " + mClientID + ": RequestID");
                byte[] ver = VERSION.getBytes(StandardCharsets.UTF_8);
                Send(REQUEST_ID, trans, Body(12 + ver.length).putInt(API_VERSION).putInt(mClientID).putInt(MAGIC).put(ver));
            }
            else if (type == SUBSYS_DIAG && sub == DIAG_CONNECT)
            {
                System.out.println("client " + mClientID + ": Diag RequestConnect " + (body.length > 4 ? body[4] : -1));
                Send(SUBSYS_DIAG, trans, Body(8).putInt(DIAG_CONNECT).putInt(0));
            }
            else if (type == SUBSYS_DIAG && sub == DIAG_RAW_REQ)
            {
                System.out.println("client " + mClientID + ": Diag SendRawReq " + Hex(body, 4));
                Send(SUBSYS_DIAG, trans, Body(4 + body.length).putInt(DIAG_STREAMING).putInt(4).put(body, 4, body.length - 4));
                if (body.length == 5 && body[4] == 0x1d)
                {
                    // the modem's answer to the diag timestamp request: 1.25 ms units since 1980-01-06, shifted 16
                    long ts = ((System.currentTimeMillis() - 315964800000L) * 4 / 5) << 16;
                    Send(SUBSYS_DIAG, trans, Body(17).putInt(DIAG_STREAMING).putInt(3).put((byte) 0x1d).putLong(ts));
                }
            }
            else if (type == SUBSYS_DIAG && (sub == DIAG_SET_MASK || sub == DIAG_REALTIME))
            {
                System.out.println("client " + mClientID + ": Diag " + (sub == DIAG_SET_MASK ? "SetMask" : "RequestRealtimeMode"));
            }
            else if (type == SUBSYS_HLOS && sub == HLOS_REQUEST_DATA && body.length >= 9)
            {
                int stream = b.getInt(4);
                boolean bEnable = body[8] != 0;
                System.out.println("client " + mClientID + ": HLOS RequestData " + stream + " " + bEnable);
                if (stream < 0 || stream >= STREAMS.length) return;
                if (!bEnable)
                {
                    mStreams.set(stream, null);
                }
                else if (mStreams.get(stream) == null)
                {
                    Thread t = new Thread(() -> Stream(stream));
                    mStreams.set(stream, t);
                    t.start();
                }
            }
            else
            {
                System.out.println("client " + mClientID + ": ignored type " + type + " sub-type " + sub);
            }
        }

        // Sends a line a second (time and this machine's uptime) while the stream stays enabled.
        void Stream(int stream)
        {
            try
            {
                while (mStreams.get(stream) == Thread.currentThread())
                {
                    String uptime = new String(Files.readAllBytes(Paths.get("/proc/uptime")), StandardCharsets.US_ASCII).split(" ")[0];
                    byte[] line = (STREAMS[stream] + " " + LocalDateTime.now() + " uptime " + uptime + "\n").getBytes(StandardCharsets.UTF_8);
                    Send(SUBSYS_HLOS, 0, Body(8 + line.length).putInt(HLOS_STREAMING).putInt(stream).put(line));
                    Thread.sleep(1000);
                }
            }
            catch (IOException | InterruptedException e)
            {
                System.out.println("client " + mClientID + ": stream " + stream + " ended: " + e);
            }
        }

        static ByteBuffer Body(int size)
        {
            return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        }

        void Send(int type, int trans, ByteBuffer body) throws IOException
        {
            byte[] msg = Body(12 + body.capacity()).putInt(type).putInt(trans).putInt(body.capacity()).put(body.array()).array();
            synchronized (mOs)
            {
                mOs.write(msg);
                mOs.flush();
            }
        }

        static String Hex(byte[] data, int from)
        {
            StringBuilder s = new StringBuilder();
            for (int i = from; i < data.length; i++) s.append(String.format("%02x", data[i]));
            return s.toString();
        }
    }
}
