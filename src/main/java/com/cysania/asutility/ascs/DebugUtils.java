/*
 * Keeps process-wide debug output state in static fields: whether traffic is printed, the plain
 * and tag substitutions that mask values in printed text, and where lines go. The config document
 * is loaded lazily, from the name given to setConfigFileName or else from a system property. Its
 * logFileName entry chooses a log file over standard output for the print stream, which is also
 * created lazily. setPrintToString makes println collect lines in a string instead.
 */
package com.cysania.asutility.ascs;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class replaces matching strings with placeholders
 */
public class DebugUtils 
{

    /**
     * Gates substituteAndPrint, and gates the logging in LogCompletion.logMsg.
     */
    private static boolean mDoTestOutput = false;
    private static Hashtable<String, String> mSubstitutes = new Hashtable<String, String>();
    private static Hashtable<String, String> mTagSubstitutes = new Hashtable<String, String>();
    private static PrintStream mPrintStream = null;
    private static Document mDocument = null;
    private static boolean mLoggingToFile = false;
    private static String mString = null;
    private static Document mConfigDoc = null;
    private static String mConfigFileName = null;

    /**
     * Null and empty names are ignored. Once a config document has been loaded it is cached, so a
     * name set afterwards has no effect.
     */
    public static void setConfigFileName(String fileName) {
        if( fileName != null && ! fileName.equals("") )
            mConfigFileName = fileName;
    }

    private static Document getConfigDocument() {
        if (mConfigDoc == null) {
            if (mConfigFileName == null) {
                mConfigFileName = System.getProperty("SymphonyRPM_config_file");
            }
            if (mConfigFileName != null) {
                try {
                    // A load failure leaves mConfigDoc null, so the next lookup tries again.
                    mConfigDoc = XMLUtils.loadDocument(mConfigFileName);
                } catch (Exception ex) {
                }
            }
        }
        return mConfigDoc;
    }

    /**
     * Looks for a direct child of the config root named param; it gives null when there is no
     * config, no such child, or reading its text fails.
     */
    public static String getConfigValue(String param) {
        String retval = null;

        if (getConfigDocument() != null) {
            Element configElement = 
                    XMLUtils.getElementChild(getConfigDocument().getDocumentElement(), param);
    
            if (configElement != null) {
                try {
                    retval = XMLUtils.getElementString(configElement);
                } catch (Exception ex) {
                }
            }
        }
        return retval;
    }

    public static String getConfigValue(String param, String defaultValue) {
        String retval = getConfigValue(param);

        return (retval == null) ? defaultValue : retval;
    }

    /**
     * The stream is chosen once. A configured log file is opened with FileOutputStream, which
     * truncates any existing file.
     */
    private static PrintStream getPrintStream() {
        if (mPrintStream == null) {
            String logFileName = null;

            try {
                logFileName = getConfigValue("logFileName");
                if (logFileName != null) {
                    mPrintStream = 
                            new PrintStream(new FileOutputStream(logFileName));
                    mLoggingToFile = true;
                } else {
                    mPrintStream = System.out;
                }
            } catch (Exception ex) {
                mPrintStream = System.out;
                // mPrintStream is already System.out here, so this println does not re-enter the
                // setup.
                println("Unable to setup log file from config file: " +
                        logFileName);
                ex.printStackTrace();
            }
        }

        return mPrintStream;
    }

    /**
     * From now on println appends lines to mString and writes nothing to the stream.
     */
    public static void setPrintToString() {
        mString = "";
    }

    public static String getString() {
        return mString;
    }

    /**
     * Plain substitutions run first, then tag ones. Hashtable order is unspecified, so overlapping
     * keys can give different results. Each search goes on after the placeholder just put in.
     */
    public static String substitute(String input) {
        String retval = input;

        Enumeration<String> e = mSubstitutes.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            String data = mSubstitutes.get(key);
            int index  = retval.indexOf(key);
            while (index >= 0) {
                retval = retval.substring(0, index) + 
                        data + 
                        retval.substring(index + key.length(), 
                                         retval.length());
                // The search resumes after the inserted placeholder, so a placeholder that
                // contains its own key cannot loop forever.
                index  = retval.indexOf(key, index + data.length());
            }
        }

        e = mTagSubstitutes.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            String data = mTagSubstitutes.get(key);
            int startIndex  = retval.indexOf("<" + key + ">");
            while (startIndex >= 0) {
                int endIndex = retval.indexOf("</" + key + ">", startIndex);
                if (endIndex < 0) {
                    break;
                }
                // The kept prefix ends just after the opening tag. With key Password,
                // "<Password>secret</Password>" becomes "<Password>******</Password>". Only
                // opening tags without attributes match.
                retval = retval.substring(0, startIndex + 2 + key.length()) + 
                         data + 
                         retval.substring(endIndex, 
                                          retval.length());
                startIndex  = retval.indexOf("<" + key + ">", 
                                             startIndex + 2 + key.length());
            }
        }

        return retval;
    }

	/**
	 * Prints only while test output is on, wrapping the substituted text in <what> tags.
	 */
	public static void substituteAndPrint(String what, String text)
	{
        if (mDoTestOutput) {
            println("<" + what + ">" + 
                    substitute(text) + 
                    "</" + what + ">");
        }
	}

	public static void addSubstitution(String text, String placeholder)
	{
        mSubstitutes.put(text, placeholder);
   	}

	public static void addTagSubstitution(String tag, String placeholder)
	{
        mTagSubstitutes.put(tag, placeholder);
   	}

	public static void setDoTestOutput(boolean doTestOutput)
	{
        mDoTestOutput = doTestOutput;
	}

	public static boolean getDoTestOutput()
	{
        return mDoTestOutput;
	}

	public static void println(String line)
	{
        // Timestamps are added only when logging to a file, and never in string mode.
        String dateTime = "";

        if (mLoggingToFile) {
            Date now = new Date();
            dateTime = now.toString() + "\t";
        }

        if (mString != null) {
            mString += line + "\n";
        } else {
            getPrintStream().println(dateTime + line);
        }
	}

	public static void printError(PrintStream ps, Exception e, String msg)
	{
        ps.println(msg);

        e.printStackTrace(ps);

        ps.println();
        ps.flush();
	}

	/**
	 * Writes to the log stream and then to standard error; when the log stream is System.out, both
	 * copies reach the console.
	 */
	public static void printError(Exception e, String msg)
	{
        printError(getPrintStream(), e, msg);
        printError(System.err, e, msg);
	}

}
