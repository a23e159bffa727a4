/*
 * Runs a background thread that keeps a connection to the LKCore service. It prefers a Unix socket
 * file when that connects and otherwise uses TCP to localhost port 5005. Before every reconnect
 * except the first, it asks Android to start the service. Every message in both directions starts
 * with a 12-byte header of three little-endian 32-bit words: message type, transaction number and
 * body size. The run loop first obtains a client ID, then reads one message per pass and routes
 * Diag and HLOS sub-messages to the registered cDiagStreamingThread and cEnumStreamingThread
 * sinks. Callers send requests through the Diag and HLOS methods, which write to the output stream
 * the loop set up; socket errors in the loop drop the connection through Close so it starts over.
 */
package com.qualcomm.qti.logkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import dalvik.system.DexFile;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.List;

/**
 * Owned by a cService parent, which is told through RegisterSocket once a client ID is granted and
 * through ThreadError when a Diag connect reply carries a nonzero error code.
 */
public class cSocketThread extends Thread implements Runnable
{
    //Types -------------------------------------------------------------------
    protected class cSocket
    {
        /**
         * eSocketType_End marks that no transport is connected yet; the constructor uses it to
         * decide whether to fall back to TCP, and close and the stream getters act only when the
         * type matches a non-null socket.
         */
        protected eSocketType   mType       = eSocketType.eSocketType_End;
        protected Socket        mInetSocket = null;
        protected LocalSocket   mUnixSocket = null;
        /**
         * Tries the Unix socket only when its file exists; a failed connect discards that socket
         * and leaves mType at End, so TCP is tried next. The TCP Socket constructor either
         * connects or throws, so this constructor never returns an unconnected object, and run()
         * treats a throw as a failed attempt.
         */
        public cSocket() throws Exception
        {
            File uSocket = new File("/data/misc/qti-logkit/socket-privileged/socket");
            if (uSocket.exists())
            {
                try
                {
                    mUnixSocket = new LocalSocket();
                    LocalSocketAddress targetSockAddr = new LocalSocketAddress(uSocket.getPath(), LocalSocketAddress.Namespace.FILESYSTEM);
                    mUnixSocket.connect(targetSockAddr);
                    mType = eSocketType.eSocketType_UNIX;
                }
                catch (Exception e)
                {
                    try
                    {
                        // Errors from closing a half-opened socket are ignored so that the TCP
                        // fallback still runs.
                        mUnixSocket.close();
                    }
                    catch (Exception closeErr)
                    {
                    }
                    mUnixSocket = null;
                }
            }
            if (mType == eSocketType.eSocketType_End)
            {
                mInetSocket = new Socket("localhost", 5005);
                mType = eSocketType.eSocketType_INET;
            }
        }
        public void close() throws Exception
        {
            // Each socket is nulled after closing, so a second close matches neither branch and
            // throws IllegalStateException; the outer Close() swallows that.
            if ((mType == eSocketType.eSocketType_UNIX) && (mUnixSocket != null))
            {
                mUnixSocket.shutdownInput();
                mUnixSocket.shutdownOutput();
                mUnixSocket.close();
                mUnixSocket = null;
            }
            else if ((mType == eSocketType.eSocketType_INET) && (mInetSocket != null))
            {
                mInetSocket.close();
                mInetSocket = null;
            }
            else
            {
                throw new IllegalStateException();
            }
        }
        public InputStream getInputStream() throws Exception
        {
            // Valid only between a successful constructor and close; afterwards the socket field
            // is null and this throws IllegalStateException, which run() catches and turns into
            // Close().
            if ((mType == eSocketType.eSocketType_UNIX) && (mUnixSocket != null))
            {
                return mUnixSocket.getInputStream();
            }
            if ((mType == eSocketType.eSocketType_INET) && (mInetSocket != null))
            {
                return mInetSocket.getInputStream();
            }
            throw new IllegalStateException();
        }
        public OutputStream getOutputStream() throws Exception
        {
            // Same rule as getInputStream: only a live socket of the recorded type yields a
            // stream.
            if ((mType == eSocketType.eSocketType_UNIX) && (mUnixSocket != null))
            {
                return mUnixSocket.getOutputStream();
            }
            if ((mType == eSocketType.eSocketType_INET) && (mInetSocket != null))
            {
                return mInetSocket.getOutputStream();
            }
            throw new IllegalStateException();
        }
    }
    //Constants ---------------------------------------------------------------
    public static final String TAG = new String("qti-logkit.cSocketThread");
    //Members -----------------------------------------------------------------
    protected cService          mParent 	    = null;
    /**
     * Zero means no client ID has been granted; ParseClientID sets it from a RequestID reply,
     * Close resets it, and IsConnected reports on it.
     */
    protected long              mClientID       = 0; 
    /**
     * Transaction number written at offset 4 of each outgoing request; it is post-incremented per
     * request, so the first request carries 1.
     */
    protected int               mTransID        = 1;
    /**
     * Sink for Diag streaming data; set or cleared by DiagRequestConnect and fed by
     * ParseStreamingDiag.
     */
    protected cDiagStreamingThread mDiagStream  = null;
    protected final int         HLOS_STREAM_SIZE= 3;
    /**
     * One HLOS sink per stream type, indexed by the eEnumDataType ordinal in HLOSRequestData and
     * by the stream-type word in ParseStreamingHLOS; slots stay null until enabled.
     */
    protected cEnumStreamingThread[] mHLOSStream= new cEnumStreamingThread[HLOS_STREAM_SIZE];
    /**
     * Null means no connection; run() reconnects whenever it finds null here.
     */
    protected cSocket           mClient;
    /**
     * Taken from mClient once per connection and nulled by Close, which is how run() knows to
     * fetch them again.
     */
    protected InputStream       mIs             = null;
    protected OutputStream      mOs             = null;
    /**
     * LKCore version text from the tail of a RequestID reply; null until such a reply carries
     * extra bytes, and again after Close.
     */
    protected String            mLKCoreVer      = null;

    protected String            mName           = null; //thread name
    /**
     * Volatile so that a value written by Exit on another thread is seen by the run loop's check.
     */
    protected volatile boolean  mbExit; //when set stops the thread
    //Public methods ----------------------------------------------------------
    public cSocketThread(cService parent, String name)
    {
        // Only stores state; no connection is made until the thread is started and run() executes.
        mName = name;
        mParent = parent;
        mbExit = false;
        Log.i(TAG, "constructor run for thread " + name );
        for (int i = 0; i < HLOS_STREAM_SIZE; i++) mHLOSStream[i] = null;
    }
    /**
     * Loops until Exit sets mbExit or the thread is interrupted. Each pass does at most one
     * reconnect, one stream fetch and one incoming message. While mClientID is zero it first
     * writes a fresh RequestID request. A failure at any stage closes the connection, so the next
     * pass starts again from the reconnect step.
     */
    @Override
    public void run()
    {
    	Log.i(TAG, "socket thread started for thead " + mName);
	    // The first connect attempt is made without launching the service; bLaunch is cleared
	    // before connecting, so every later attempt, even after a failed first one, calls
	    // StartService and waits 1000 ms.
	    boolean bLaunch = true;
	    int rc;
	    long type, temp, size;
	    byte[] body;
	    byte[] header;
        // Holds the last received message type; it stays at End until a message arrives, which
        // keeps the disconnect log below quiet on the first connect.
        eSocketMsg msg = eSocketMsg.eSocketMsg_End;

	    //look for the qti-logkit service
	    while ((mbExit == false) && (!Thread.currentThread().isInterrupted()))
	    {
            //valid socket: should not be null
            boolean bCatch = false;
            if( mClient == null )
            {
                //only try to restart after we've lost our connection
                if( msg != eSocketMsg.eSocketMsg_End )
                {
                    // msg is never reset to End, so once any message has been received this logs
                    // on every later reconnect.
                    Log.i( TAG, "disconnect for unknown reason" );
                }
                try
                {
                    if (bLaunch == false)
                    {
                        StartService(this.mParent);
                        //delay start to allow service to init
                        Thread.sleep(1000);
                    }
                    bLaunch = false;
                    mClient = new cSocket();
                }
                catch( Exception e)
                {
                    mClient = null;
                    // On failure, stream setup and processing are skipped and the loop retries at
                    // once. The retry pacing comes from the sleep above. An interrupt during the
                    // sleep is kept, so the loop ends.
                    if( e instanceof InterruptedException ) Thread.currentThread().interrupt();
                    bCatch = true;
                }
            }
            //get socket streams
            if( (bCatch == false) && (mIs == null || mOs == null) )
            {
                try
                {
                    // Runs after each new connection because Close nulls both streams; a failure
                    // here closes, and the next pass reconnects.
                    mIs = mClient.getInputStream();
                    mOs = mClient.getOutputStream();
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                    Log.e( TAG, "Error Creating/Accessing Socket/Streams", e );
                    Close();
                    bCatch = true;
                }
            }
            //skip processing when there is no socket
            if( bCatch == false )
            {
                // Until an ID is granted, RequestClientID writes a new request on every pass and
                // the header read below waits for the reply; a failed write returns false, and the
                // else branch closes the connection.
                try
                {
                    //request client ID
                    if( (mClientID != 0) || (RequestClientID()) )
                    {
                        //check incoming messages
                        //read 12-byte header
                        header = new byte[12];
                        // A single read may return fewer than 12 bytes, so reads go on until the
                        // header is whole. End of stream before that counts as a bad header below
                        // and drops the connection.
                        rc = 0;
                        while( rc < 12 )
                        {
                            int n = mIs.read(header, rc, 12 - rc);
                            if( n < 0 ) break;
                            rc += n;
                        }
                        //check we read a valid header
                        if( rc >= 12 )
                        {
                            // Header words: type at 0, transaction at 4, body size at 8, all
                            // little-endian.
                            type = GetULONG(header, 0);
                            temp = GetULONG(header, 4);
                            size = GetULONG(header, 8);
                            //decode message type to find out if we have a body
                            body = null;
                            // GetULONG returns a negative value when the top byte is 0x80 or more,
                            // so the lower bound matters; the upper bound uses End as the count of
                            // real message types. An out-of-range type closes the connection
                            // without reading a body.
                            if( (type < 0) || (type >= eSocketMsg.eSocketMsg_End.ordinal()) )
                            {
                                Log.e( TAG, "Bad msg value " + type );
                                Close();
                            }
                            else
                            {
                                boolean bPrint = true;
                                // The cast and index are in range because of the check above.
                                msg = eSocketMsg.values()[(int)type];
                                // A zero or negative size leaves body null; the Diag and HLOS
                                // cases below check size before touching it.
                                if( size > 0L )
                                {
                                    //read the body
                                    ByteArrayOutputStream bodyBuf = new ByteArrayOutputStream();
                                    // The chunk is capped at 4096 bytes and each read asks for no
                                    // more than what is left, so bytes of the next message are
                                    // never consumed. Example: size 10000 reads at most 4096,
                                    // 4096, then 1808. End of stream mid-body throws EOFException,
                                    // which the outer catch turns into Close.
                                    byte[] chunk = new byte[(int)Math.min(size, 4096L)];
                                    rc = 0;
                                    while( rc < size )
                                    {
                                        int n = mIs.read(chunk, 0, (int)Math.min(chunk.length, size-rc));
                                        if( n < 0 ) throw new EOFException();
                                        bodyBuf.write(chunk, 0, n);
                                        rc += n;
                                        if( rc < size) Log.i( TAG, "read " + rc + "/" + size);
                                    }
                                    body = bodyBuf.toByteArray();
                                    //
                                    // skip logging of streaming data messages
                                    //
                                    if( (msg == eSocketMsg.eSocketMsg_SubsysDiag) && (size >= 4) )
                                    {
                                        temp = GetULONG(body, 0);
                                        if( temp == eSocketMsg_Diag.eSocketMsg_Diag_StreamingData.ordinal() )
                                        {
                                            bPrint = false;
                                        }
                                    }
                                    else if( (msg == eSocketMsg.eSocketMsg_SubsysHLOS) && (size >= 4) )
                                    {
                                        temp = GetULONG(body, 0);
                                        if( temp == eSocketMsg_HLOS.eSocketMsg_HLOS_StreamingData.ordinal() )
                                        {
                                            bPrint = false;
                                        }
                                    }
                                    if( bPrint )
                                    {
                                        Log.i( TAG, "header " + Arrays.toString(header));
                                        Log.i( TAG, "body " + Arrays.toString(body));
                                    }
                                }
                                //process incoming data
                                switch(msg )
                                {
                                case eSocketMsg_RequestID:
                                    // A reply without a usable client ID closes the connection,
                                    // and the next pass reconnects and asks again.
                                    if( !ParseClientID(body) )
                                    {
                                        Close();
                                    }
                                    break;
                                case eSocketMsg_SubsysDiag:
                                    // Bodies shorter than 4 bytes lack the sub-type word,
                                    // including the null body of a zero-size message, and close
                                    // the connection.
                                    if( size >= 4 )
                                    {
                                        temp = GetULONG(body, 0);
                                        eSocketMsg_Diag diagMsg;
                                        // An out-of-range or negative sub-type maps to End, which
                                        // falls to the default branch and is only logged, keeping
                                        // the connection.
                                        diagMsg = ((temp >= 0) && (temp < eSocketMsg_Diag.values().length))
                                                ? eSocketMsg_Diag.values()[(int)temp]
                                                : eSocketMsg_Diag.eSocketMsg_Diag_End;
                                        switch( diagMsg )
                                        {
                                        case eSocketMsg_Diag_RequestConnect:
                                            ParseConnectRsp(body);
                                            break;
                                        case eSocketMsg_Diag_SetMask:
                                        // Replies to these three requests carry nothing this class
                                        // uses.
                                        case eSocketMsg_Diag_SendRawReq:
                                        case eSocketMsg_Diag_RequestRealtimeMode:
                                            //don't care
                                            break;
                                        case eSocketMsg_Diag_StreamingData:
                                            ParseStreamingDiag(body);
                                            break;
                                        default:
                                            Log.e( TAG, "Unsupported Diag message type " + temp );
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        Log.e( TAG, "invalid diag size" );
                                        Close();
                                    }
                                    break;
                                case eSocketMsg_SubsysHLOS:
                                    if( size >= 4 )
                                    {
                                        temp = GetULONG(body, 0);
                                        eSocketMsg_HLOS hlosMsg;
                                        // Same mapping as for Diag: an unknown sub-type becomes
                                        // End and is only logged.
                                        hlosMsg = ((temp >= 0) && (temp < eSocketMsg_HLOS.values().length))
                                                ? eSocketMsg_HLOS.values()[(int)temp]
                                                : eSocketMsg_HLOS.eSocketMsg_HLOS_End;
                                        switch( hlosMsg )
                                        {
                                        case eSocketMsg_HLOS_StreamingData:
                                            ParseStreamingHLOS(body);
                                            break;
                                        case eSocketMsg_HLOS_RequestData:
                                            //don't care
                                            break;
                                        default:
                                            Log.e( TAG, "Unsupported HLOS message type " + temp );
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        Log.e( TAG, "invalid HLOS size" );
                                        Close();
                                    }
                                    break;
                                default:
                                    // set size to 0 to ack
                                    Log.e( TAG, "Unsupported message type " + type );
                                    SetULONG(header, 8, 0L);
                                    mOs.write(header,0,header.length);
                                    break;
                                }
                            }
                        }
                        else
                        {
                            Log.e( TAG, "too few bytes in header" );
                            Close();
                        }
                    }
                    else
                    {
                        Close();
                    }
                }
                catch( Exception e )
                {
                    // Any exception while reading or dispatching, including EOFException or a
                    // failed write, resets the connection.
                    Log.e( TAG, "socket Error - Resetting" , e);
                    Close();
                }
            }
        }
    }
    /**
     * Releases the socket and streams and resets the client ID and core version. The next run()
     * pass reconnects and requests a new client ID. Closing the socket also makes a blocked read in
     * run() throw, which wakes the thread.
     */
    public void Close()
    {
        Log.i( TAG, "Closing socket" );
        try
        {
            if( mClient != null ) mClient.close();
            if( mOs != null ) mOs.close();
            if( mIs != null ) mIs.close();
        }
        catch( Exception e)
        {
        }
        // These resets run even when a close above throws, so run() reconnects on its next pass.
        mClient = null;
        mOs = null;
        mIs = null;
        mClientID = 0;
        mLKCoreVer = null;
    }
    /**
     * Sets the flag before closing: Close makes a blocked read fail, and the loop must already see
     * mbExit when it wakes, or it would reconnect instead of ending.
     */
    public void Exit()
    {
        //request stop
        mbExit = true;
        //kick current socket
        Close();
    }
    /**
     * True only after a RequestID reply with a nonzero client ID and until the next Close.
     */
    public boolean IsConnected()
    {
        return (mClientID != 0);
    }
    //Protected methods -------------------------------------------------------
    protected boolean RequestClientID()
    {
        // Returns false without a stream, so run() closes and reconnects. The request is 20 bytes:
        // the 12-byte header with body size 8, then an API version word and a client ID word, both
        // zero. A true result only means the write completed; the ID arrives later through
        // ParseClientID.
        if( mOs == null ) return false;
        
        byte[] req = null;
        int size = 20;
        req = new byte[size];
        SetULONG( req, 0, eSocketMsg.eSocketMsg_RequestID.ordinal() );
        SetULONG( req, 4, mTransID++ );
        SetULONG( req, 8, size - 12 );
        //API version
        SetULONG( req, 12, 0L );
        //Client ID
        SetULONG( req, 16, 0L );
        try
        {
            mOs.write(req,0,size);
            return true;
        }
        catch( Exception e )
        {
            Log.e( TAG, "RequestClientID write exception ", e );
        }
        return false;
    }

    /**
     * Registers or clears the Diag sink before writing, so the change stands even when the write
     * fails; with no stream it returns false and leaves the sink as it was. The 17-byte request is
     * the header with body size 5, the RequestConnect sub-type word and one flag byte, 1 to
     * connect and 0 to disconnect. The reply is checked in ParseConnectRsp.
     */
    public boolean DiagRequestConnect(boolean bConnect, cDiagStreamingThread diagStream)
    {
        if( mOs == null ) return false;
        
        if( bConnect )
        {
            mDiagStream = diagStream;
        }
        else
        {
            mDiagStream = null;
        }
        byte[] req = null;
        int size = 17;
        req = new byte[size];
        SetULONG( req, 0, eSocketMsg.eSocketMsg_SubsysDiag.ordinal() );
        SetULONG( req, 4, mTransID++ );
        SetULONG( req, 8, size - 12 );
        //type
        SetULONG( req, 12, eSocketMsg_Diag.eSocketMsg_Diag_RequestConnect.ordinal() );
        //connect flag
        if( bConnect )
        {
            req[16] = 1;
        }
        else
        {
            req[16] = 0;
        }
        try
        {
            mOs.write(req,0,size);
            return true;
        }
        catch( Exception e )
        {
            Log.e( TAG, "DiagRequestConnect write exception ", e );
        }
        return false;
    }

    /**
     * Same 17-byte layout as DiagRequestConnect, with the RequestRealtimeMode sub-type and 1 or 0
     * in the flag byte; run() ignores the reply.
     */
    public boolean DiagRequestRealtimeMode(boolean bRealtime )
    {
        if( mOs == null ) return false;

        byte[] req = null;
        int size = 17;
        req = new byte[size];
        SetULONG( req, 0, eSocketMsg.eSocketMsg_SubsysDiag.ordinal() );
        SetULONG( req, 4, mTransID++ );
        SetULONG( req, 8, size - 12 );
        //type
        SetULONG( req, 12, eSocketMsg_Diag.eSocketMsg_Diag_RequestRealtimeMode.ordinal() );
        //flag
        if( bRealtime )
        {
            req[16] = 1;
        }
        else
        {
            req[16] = 0;
        }
        try
        {
            mOs.write(req,0,size);
            return true;
        }
        catch( Exception e )
        {
            Log.e( TAG, "DiagRequestRealtimeMode write exception ", e );
        }
        return false;
    }

    /**
     * Turns a hex string into bytes, two characters per byte, and sends them after the header and
     * the SendRawReq sub-type word. Example: 01ab gives 2 data bytes, an 18-byte request and a
     * body size of 6.
     */
    public void DiagSendRawReq( String message )
    {
        if( mOs == null ) return;

        //message string is 2 chars per byte e.g. 0x2E is "2E"
        //if we have odd #chars, something went wrong...
        if( message.length() % 2 != 0 )
        {
            Log.e( TAG, "bad message string, use format like \'01ab02cd03ef05\'" );
            return;
        }
        //build data
        byte[] req = null;
        int size = (message.length()/2) + 16;
        req = new byte[size];
        SetULONG( req, 0, eSocketMsg.eSocketMsg_SubsysDiag.ordinal() );
        SetULONG( req, 4, mTransID++ );
        SetULONG( req, 8, size - 12 );
        //type
        SetULONG( req, 12, eSocketMsg_Diag.eSocketMsg_Diag_SendRawReq.ordinal() );
        //message
        int val;
        for( int i=0 ; i<message.length() ; i+=2 )
        {
            String sub = message.substring(i, i+2);
            // Integer.parseInt throws NumberFormatException on a pair that is not hex; it is not
            // caught here, so it reaches the caller and nothing is written.
            val = Integer.parseInt(sub, 16);
            //byte needs to be expressed as the mod-256 of its unsigned 32-bit equivalent
            req[16+(i/2)] = (byte)val;
        }
        // The whole request, header included, is logged as space-separated lowercase hex before
        // the write.
        StringBuilder strB = new StringBuilder(req.length * 2);
        for (int i = 0; i < req.length; i++)
        {
            strB.append(String.format("%02x ", req[i]));
        }
        String diagData = strB.toString();
        Log.i( TAG, "write data " + diagData );
        try
        {
            // Write errors are only logged; the caller gets no result.
            mOs.write(req,0,size);
        }
        catch( Exception e )
        {
            Log.e( TAG, "DiagSendRawReq write exception ", e );
        }
    }

    /**
     * Packs three lists, each preceded by its count word: event IDs, log codes, then message code
     * and level pairs. The 28 fixed bytes are the 12-byte header, the sub-type word and the three
     * count words. Example: 2 events, 1 log and 1 message give 28 + 8 + 4 + 8 = 48 bytes with a
     * body size of 36. Values of 2^32 or more lose their higher bits in SetULONG.
     */
    public void DiagSetMask( List<Long> events, List<Long> logs, List<cDMCParser.cMsg> messages )
    {
        if( mOs == null ) return;

        byte[] req = null;
        int size = (events.size() * 4) + 28 + (logs.size() * 4) + (messages.size() * 8);
        req = new byte[size];
        int offset;
        SetULONG( req, 0, eSocketMsg.eSocketMsg_SubsysDiag.ordinal() );
        SetULONG( req, 4, mTransID++ );
        SetULONG( req, 8, size - 12 );
        //type
        SetULONG( req, 12, eSocketMsg_Diag.eSocketMsg_Diag_SetMask.ordinal() );
        //sets
        SetULONG( req, 16, events.size() );
        offset = 20;
        for( int i=0 ; i<events.size() ; i++ )
        {
            SetULONG( req, offset, events.get(i) );
            offset += 4;
        }
        SetULONG( req, offset, logs.size() );
        offset += 4;
        for( int i=0 ; i<logs.size() ; i++ )
        {
            SetULONG( req, offset, logs.get(i) );
            offset += 4;
        }
        SetULONG( req, offset, messages.size() );
        offset += 4;
        for( int i=0 ; i<messages.size() ; i++ )
        {
            SetULONG( req, offset, messages.get(i).mCode );
            offset += 4;
            SetULONG( req, offset, messages.get(i).mLevel );
            offset += 4;
        }
        try
        {
            mOs.write(req,0,size);
        }
        catch( Exception e )
        {
            Log.e( TAG, "DiagSetMask write exception ", e );
        }
    }

    /**
     * Stores or clears the sink at index type.ordinal() before writing, so that ordinal must be
     * below HLOS_STREAM_SIZE. The 21-byte request is the header with body size 9, the RequestData
     * sub-type word, the stream-type word and a flag byte. ParseStreamingHLOS later routes
     * incoming data for that stream type to the stored sink.
     */
    public boolean HLOSRequestData( cEnumStreamingThread.eEnumDataType type, boolean bEnable,
                                    cEnumStreamingThread HLOSStream )
    {
        if( mOs == null ) return false;

        if( bEnable )
        {
            mHLOSStream[type.ordinal()] = HLOSStream;
        }
        else
        {
            mHLOSStream[type.ordinal()] = null;
        }
        byte[] req = null;
        int size = 21;
        req = new byte[size];
        SetULONG( req, 0, eSocketMsg.eSocketMsg_SubsysHLOS.ordinal() );
        SetULONG( req, 4, mTransID++ );
        SetULONG( req, 8, size - 12 );
        //type
        SetULONG( req, 12, eSocketMsg_HLOS.eSocketMsg_HLOS_RequestData.ordinal() );
        //stream type
        SetULONG( req, 16, type.ordinal() );
        //connect flag
        if( bEnable )
        {
            req[20] = 1;
        }
        else
        {
            req[20] = 0;
        }
        try
        {
            mOs.write(req,0,size);
            return true;
        }
        catch( Exception e )
        {
            Log.e( TAG, "HLOSRequestData write exception ", e );
        }
        return false;
    }

    /**
     * Reads the RequestID reply body: API version, client ID and a magic word, then any remaining
     * bytes as the UTF-8 LKCore version. A body under 12 bytes or a zero client ID returns false,
     * and run() closes the connection. On success the parent is told through RegisterSocket;
     * without extra bytes mLKCoreVer is left unchanged.
     */
    protected boolean ParseClientID(byte[] body )
    {
        if( body.length < 12 )
        {
            Log.e( TAG, "RequestID rsp body too small" );
            return false;
        }
        long apiVer = GetULONG( body, 0 );
        long clientID = GetULONG( body, 4 );
        long magic = GetULONG( body, 8 );
        Log.i( TAG, "api ver " + apiVer + " clientID " + clientID + " magic " + magic );
        if( clientID == 0 ) return false;
        mClientID = clientID;
        if( body.length > 12 )
        {
            try
            {
                mLKCoreVer = new String( body, 12, body.length-12, "UTF-8" );
            }
            catch( Exception e )
            {
                Log.e( TAG, "LKCore version conversion failure", e );
                mLKCoreVer = null;
            }
            Log.i( TAG, "LKCore version " + mLKCoreVer );
        }
        //we are now connected
        mParent.RegisterSocket();
        return true;
    }
    
    /**
     * Word 0 is the sub-type already read by run(); word 1 is an error code. A nonzero code is
     * reported to the parent as a commandError for this thread's name; a body under 8 bytes is
     * only logged.
     */
    protected void ParseConnectRsp( byte[] body )
    {
        if( body.length < 8 )
        {
            Log.e( TAG, "No response to RequestConnect" );
            return;
        }
        long errCode = GetULONG( body, 4 );
        if( errCode != 0 )
        {
            Log.i( TAG, "Diag connect error " + errCode + " on thread " + mName );
            mParent.ThreadError(cService.eThreadError.commandError, mName );
        }
    }

    /**
     * Strips the 4-byte sub-type and forwards the rest to the Diag sink; without a registered sink
     * the data is dropped. Bodies under 8 bytes are ignored.
     */
    protected void ParseStreamingDiag( byte[] body )
    {
        if( body.length < 8 )
        {
            Log.e( TAG, "streaming diag body too short" );
            return;
        }
        byte[] diag = new byte[body.length-4];
        System.arraycopy(body, 4, diag, 0, body.length-4);
        //check for version response
        if( diag.length > 16 )
        {
            // For a packet longer than 16 bytes whose byte 4 matches this value, the text from
            // offset 16 is decoded with the platform default charset, trimmed and logged; the
            // packet is still forwarded below.
            if( diag[4] == 0x7C )
            {
                String ver = new String( diag, 16, diag.length-16 );
                Log.i(TAG, "version: " + ver.trim());
            }
        }
        if( mDiagStream != null )
        {
            mDiagStream.WriteToISF(diag);
        }
    }

    /**
     * Body layout is sub-type word, stream-type word, then data. The stream type indexes
     * mHLOSStream, so it is bounded by HLOS_STREAM_SIZE, and a negative value from GetULONG is
     * rejected too. Example: a 20-byte body with stream type 1 hands its last 12 bytes to
     * mHLOSStream[1], or drops them if that slot is null.
     */
    protected void ParseStreamingHLOS( byte[] body )
    {
        if( body.length < 8 )
        {
            Log.e( TAG, "streaming HLOS body too short" );
            return;
        }
        long type = GetULONG( body, 4 );
        if( (type < 0) || (type >= HLOS_STREAM_SIZE) )
        {
            Log.e( TAG, "streaming HLOS invalid stream type " + type );
            return;
        }
        byte[] data = new byte[body.length-8];
        System.arraycopy(body, 8, data, 0, body.length-8);
        if( mHLOSStream[(int)type] != null )
        {
            mHLOSStream[(int)type].WriteData(data);
        }
    }

    /**
     * Reaches the hidden android.os.SystemProperties class through reflection: ro.debuggable equal
     * to 1 selects LKCore-dbg, anything else LKCore-rel, and writing that name to ctl.start asks
     * Android init to start the service. Nothing is started when neither the package's APK nor the
     * fixed vendor APK path exists. Every exception is logged and swallowed, so callers cannot
     * tell whether the start happened.
     */
    public static void StartService(Context context)
    {
        //start the LKCore service by invoking the set method
        //on the SystemProperties class.
        Log.i(TAG, "starting service LKCore");
        DexFile dexFile = null;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            File apkFile = new File(packageInfo.applicationInfo.sourceDir);
            if (apkFile.exists() == false)
            {
                apkFile = new File("/system/vendor/app/qti-logkit/qti-logkit.apk");
                if (apkFile.exists() == false)
                {
                    Log.i(TAG, "cannot find apk to launch service");
                    return;
                }
            }
            dexFile = new DexFile(apkFile);
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Class paramTypes[] = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;
            Method method = SystemProperties.getMethod("get", paramTypes);
            String service = "LKCore-rel";
            Object[] params = new Object[2];
            params[0] = "ro.debuggable";
            params[1] = "0"; //param2: default
            // SystemProperties.get is static, so invoke ignores the Class object passed as the
            // receiver.
            Object out = method.invoke(SystemProperties, params);
            if ("1".equals(out))
            {
                service = "LKCore-dbg";
            }
            Log.i(TAG, "debuggable " + out);

            // paramTypes and params are reused; set takes the same two String parameters as get.
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;
            method = SystemProperties.getMethod("set", paramTypes);
            params[0] = "ctl.start";
            params[1] = service;
            Log.i(TAG, "starting service " + service);
            method.invoke(SystemProperties, params);
        }
        catch (Exception e)
        {
            Log.i(TAG, " exception " + e);
        }
        finally
        {
            try
            {
                if (dexFile != null) dexFile.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Null until a RequestID reply carries version text, and again after Close.
     */
    public String GetVersion()
    {
        return mLKCoreVer;
    }

    //Enums -------------------------------------------------------------------
    enum eSocketMsg
    {
        /**
         * Ordinals are the message type codes in header word 0, so the order of these constants
         * must match the peer; End is the count that bounds valid types in run().
         */
        eSocketMsg_RequestID,
        eSocketMsg_SubsysDiag,
        eSocketMsg_SubsysHLOS,
        eSocketMsg_End
    }
    /**
     * cSocket falls back to TCP while its type is still End, which means no transport is
     * connected.
     */
    enum eSocketType
    {
        eSocketType_INET,
        eSocketType_UNIX,
        eSocketType_End,
    }
    /**
     * Ordinals are the sub-type codes in the first body word of Diag messages; End is the value
     * run() substitutes for an out-of-range code.
     */
    enum eSocketMsg_Diag
    {
        eSocketMsg_Diag_RequestConnect,
        eSocketMsg_Diag_RequestRealtimeMode,
        eSocketMsg_Diag_SetMask,
        eSocketMsg_Diag_SendRawReq,
        eSocketMsg_Diag_StreamingData,
        eSocketMsg_Diag_End
    }
    /**
     * Ordinals are the HLOS sub-type codes in the first body word; End again stands in for an
     * out-of-range code.
     */
    enum eSocketMsg_HLOS
    {
        eSocketMsg_HLOS_RequestData,
        eSocketMsg_HLOS_StreamingData,
        eSocketMsg_HLOS_End
    }
    //Static methods ----------------------------------------------------------
    protected static void SetULONG(byte[] buffer, int start, 
                                   long value) throws BufferOverflowException
    {
        // Writes the value little-endian, least significant byte first, using division instead of
        // shifts. Example: 300 gives bytes 44, 1, 0, 0. Fewer than 4 bytes left from start throws
        // BufferOverflowException before anything is written.
        if (buffer.length < start + 4) throw new BufferOverflowException();
        buffer[start] = (byte) (value & 0xFF);
        buffer[start+1] = (byte) ((value/256) & 0xFF);
        buffer[start+2] = (byte) ((value/65536) & 0xFF);
        buffer[start+3] = (byte) ((value/16777216) & 0xFF);
    }
    /**
     * Inverse of SetULONG: bytes 44, 1, 0, 0 read back as 44 + 256 = 300. A start below 0 or fewer
     * than 4 bytes left throws BufferUnderflowException.
     */
    protected static long GetULONG(byte[] buffer, int start) 
        throws BufferUnderflowException
    {
        if ((start < 0) || (buffer.length < start + 4)) throw new BufferUnderflowException();
        int b1 = buffer[start] & 0xFF;
        int b2 = buffer[start + 1] & 0xFF;
        int b3 = buffer[start + 2] & 0xFF;
        int b4 = buffer[start + 3] & 0xFF;
        // The sum is an int, so a top byte of 0x80 or more wraps to a negative number that widens
        // to a negative long; the range checks in run() and ParseStreamingHLOS treat such values
        // as invalid.
        int i = b1 + (256*b2) + (65536*b3) + (16777216*b4);
        return i;
    }
}
