/*
 * Times nested operations with a stack. msg pushes an entry stamped with the current time, and
 * send pops the top one. send folds the popped entry's completed-in text into the sub-message of
 * the entry below it, or logs it when nothing is below. An outer entry's line therefore lists the
 * timings of the entries popped above it.
 */
package com.cysania.asutility.ascs;

import java.util.ArrayList;
import java.util.List;

public class LogCompletion
{
    /**
     * Used as a stack whose top is the last element.
     */
    private List<LogEntry> entries = null;

    /**
     * Elapsed time is measured when toString runs, so an entry's time ends when send formats it.
     */
    private class LogEntry
    {
        private long start = 0;
        private String msg = "";
        private String subMsg = "";

        public LogEntry(String msg)
        {
            this.start = System.currentTimeMillis();
            this.msg = msg;
        }


        public String toString()
        {
            long elapsed = System.currentTimeMillis() - this.start;

            // Seconds are what is left after the minutes: 125300 ms prints as "2mn 5s 300ms".
            long elapsedSeconds = elapsed / 1000;
            long millis = elapsed - (elapsedSeconds*1000);

            String retval = this.msg + ": " + "completed in " +
                            elapsedSeconds/60 + "mn " +
                            elapsedSeconds % 60 + "s " +
                            millis + "ms";

            if (subMsg.length() > 0) {
                retval += " (" + subMsg + ")";
            }

            return retval;
        }

        /**
         * Sub-messages are joined with commas in the order they arrive.
         */
        public void appendSubmsg(String msg)
        {
            if (subMsg.length() == 0) {
                subMsg = msg;
            } else {
                subMsg += ", " + msg;
            }
        }
    }

    public LogCompletion()
    {
        entries = new ArrayList<LogEntry>();
    }

    /**
     * Drops every entry without logging it.
     */
    public void reset()
    {
        entries.clear();
    }

    public void msg(String msg)
    {
        LogEntry entry = new LogEntry(msg);

        entries.add(entry);
    }

    /**
     * Example: msg("a") then msg("b"). The first send appends b's completed-in line to a's
     * sub-message. The second logs "a: completed in … (b: completed in …)".
     */
    public void send()
    {
        try {
            synchronized(entries)
            {
                if (entries.isEmpty()) {
                    return;
                }

                // When the popped entry was the only one, its text is logged.
                LogEntry entry = entries.remove(entries.size()-1);

                if (! entries.isEmpty()) {
	                String entryMsg = entry.toString();
	                LogEntry nextEntry = entries.get(entries.size()-1);
                    nextEntry.appendSubmsg(entryMsg);
                } else {
                    logMsg(entry.toString());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Prints only while DebugUtils test output is on.
     */
    public void logMsg(String msg)
    {
        if (DebugUtils.getDoTestOutput()) {
            DebugUtils.println(msg);
        }
    }

    /**
     * Collapses the whole stack by sending each entry in turn, so the bottom entry is logged.
     */
    public void flush()
    {
        try {
            synchronized(entries)
            {
                while (!entries.isEmpty()) {
                    send();
                }
            }
        } catch (Exception e) {
        }
    }
}
