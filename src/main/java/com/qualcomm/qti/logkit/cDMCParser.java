/*
 * Reads an XML configuration, either from a plain file or from an entry inside a zip archive. The
 * numbers it finds are appended to four public lists: event IDs, log codes, OTA types and
 * code/level message pairs. Read streams the document with a pull parser and remembers the name of
 * the most recent start tag. Text under that tag is parsed according to its name, and the name is
 * cleared at each end tag, so text between elements is ignored. The lists are only ever appended
 * to, so two Read calls on one instance accumulate both files' entries.
 */
package com.qualcomm.qti.logkit;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parser for the DMC, searches the XML config file for the set of items it needs to enable
 *
 */


public class cDMCParser {
    public static final String TAG = new String("qti-logkit."+cDMCParser.class.getSimpleName());
    /**
     * Pairs a message code with the level to subscribe at; toString prints them as code/level.
     */
    public class cMsg {
        cMsg(long Code, long Level) { mCode=Code; mLevel=Level; }
        @Override
        public String toString() { return mCode+"/"+mLevel; }
        long mCode;
        long mLevel;
    }
    // data retrieved from DMC file
    public List<Long> mEventIDs = new ArrayList<>();
    public List<Long> mLogCodes = new ArrayList<>();
    public List<Long> mOTATypes = new ArrayList<>();
    public List<cMsg> mMessages = new ArrayList<>();

    /**
     * Returns false if the file cannot be opened or any value fails to parse; entries parsed
     * before a failure stay in the lists.
     */
    public boolean Read(String filename) {
        Log.i(TAG, "Read DMC from "+filename);

        // open the file, might be zipped so need to do extra steps
        InputStream ins = null;
        ZipFile zf = null;
        File file = new File(filename);
        // A path that exists on disk is read directly, so the zip handling below applies only when
        // the whole path is not itself a file.
        if (file.exists()) {
            try {
                ins = new FileInputStream(file);
            } catch (Exception e) {
                Log.i(TAG,"Cannot open DMC file "+filename, e);
                return false;
            }
        } else if (filename.contains(".zip")) {
            try {
                // The split point is the character just after .zip, e.g. /sdcard/a.zip/cfg.dmc
                // gives the archive /sdcard/a.zip and the entry name cfg.dmc.
                int s = filename.indexOf(".zip/") + 4;
                String zippedFile = filename.substring(0, s);
                String dmcName = filename.substring(s + 1);
                zf = new ZipFile(zippedFile);
                ZipEntry ze = zf.getEntry(dmcName);
                if (ze != null) {
                    ins = zf.getInputStream(ze);
                }
            } catch (Exception e) {
                Log.i(TAG, "Cannot open DMC file " + filename, e);
                return false;
            }
        }

        // parse the xml
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(ins, null);
            // keep track of what section we're in
            String tagName = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // store off what the tag is
                        tagName = parser.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        // nothing to do
                        tagName = null;
                        break;
                    case XmlPullParser.TEXT:
                        // need to remove line breaks
                        String ltext = parser.getText();
                        ltext = ltext.replace("\n", "");
                        ltext = ltext.replace("\r", "");
                        ltext = ltext.replace("\t", "");
                        // All whitespace, including spaces inside a list, is stripped before
                        // splitting, so "1, 2" and "1,2" parse the same.
                        ltext = ltext.replace(" ", "");
                        // handle this tag
                        if ("MessageLevels".equals(tagName)) {
                            // item is a comma separate list of code/levels that will subscribe to messages at a particular level
                            String[] ids = ltext.split(",");

                            for (String id : ids) {
                                // Each item is code/level in decimal, e.g. 1018/3 becomes code
                                // 1018 at level 3.
                                int s = id.indexOf('/');
                                String code = id.substring(0, s);
                                String level = id.substring(s + 1);
                                // add the pair to the list
                                cMsg msg = new cMsg(Long.parseLong(code, 10), Long.parseLong(level, 10));
                                mMessages.add(msg);
                            }
                        } else if ("EventIDs".equals(tagName)) {
                            // events come in a comma separated list, so parse them
                            String[] ids = ltext.split(",");
                            // add them to the list to be enabled
                            for (String id : ids) {
                                // Event IDs are read strictly as decimal, unlike the log codes and
                                // OTA types below.
                                mEventIDs.add(Long.parseLong(id, 10));
                            }
                        } else if ("LogCodes".equals(tagName)) {
                            // codes come in a comma separated list, so parse them
                            String[] codes = ltext.split(",");
                            // add them to the list to be enabled
                            for (String code : codes) {
                                // Long.decode accepts decimal, 0x-prefixed hex or leading-zero
                                // octal, e.g. 0x1234 becomes 4660.
                                mLogCodes.add(Long.decode(code));
                            }
                        } else if ("OTATypes".equals(tagName)) {
                            // types come in a comma separated list, so parse them
                            String[] codes = ltext.split(",");
                            // add them to the list to be enabled
                            for (String code : codes) {
                                int s = code.indexOf('/');
                                // Everything from the slash onward is dropped, e.g. 0x5/2 keeps
                                // only 0x5.
                                if (s!= -1) code = code.substring(0,s);
                                mOTATypes.add(Long.decode(code));
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening DMC file: "+filename, e);
            return false;
        } finally {
            // Closing in finally releases both the stream and the archive, whether parsing
            // succeeded or failed.
            try {
                if (ins != null) ins.close();
                if (zf != null) zf.close();
            } catch (Exception e) {
                Log.i(TAG, "Cannot close DMC file " + filename, e);
            }
        }

        Log.i(TAG, "DMC " + filename + " parsed successfully");
        return true;
    }
}
