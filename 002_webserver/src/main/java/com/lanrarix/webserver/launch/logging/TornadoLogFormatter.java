/*
 * Formats each record as a single line from a format string with six arguments: formatting time,
 * thread name, level, source class, message and stack trace. The string is read from a system
 * property on every call and falls back to a built-in default, so a change to the property takes
 * effect on the next record. Thread names are looked up from the record's thread id and kept in a
 * static cache that every instance shares.
 */
package com.lanrarix.webserver.launch.logging;

import com.lanrarix.webserver.shared.StringUtilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class TornadoLogFormatter extends Formatter {

    /**
     * Maps a thread id to the name found and the time it was found. Access is guarded only by
     * getThreadName being static synchronized.
     */
    private static final Map<Long, CachedValue> THREAD_NAME_CACHE = new HashMap<Long, TornadoLogFormatter.CachedValue>();
    private static final AtomicLong THREAD_NAME_CACHE_LAST_CLEANUP = new AtomicLong();
    /**
     * Both periods are compared against millisecond timestamps, so an entry is reused for 10000 ms
     * and a sweep runs at most once every 300000 ms.
     */
    private static final Long THREAD_NAME_CACHE_ENTRY_LIFESPAN_SECS = 10000L;
    private static final Long THREAD_NAME_CACHE_CLEANUP_PERIOD_SECS = 300000L;
    
    /**
     * With this default, a record looks like 14:03:07,042 [main] INFO  com.x.Foo - started,
     * followed by any trace text and a line break.
     */
    private static final String FORMAT_STRING_DEFAULT = "%1$tH:%1$tM:%1$tS,%1$tL [%2$s] %3$s  %4$s - %5$s %6$s%n";
    
    //system property holding the format string
    public static final String FORMAT_PROP_KEY = "com.lanrarix.webserver.launch.logging.TornadoLogFormatter.format";
    
    @Override
    public String format(LogRecord record) {
        // The timestamp is taken when the record is formatted, not from the record's own time.
        Date now = new Date();
        int threadId = record.getThreadID();
        // When no live thread has the id, for example 42, the name becomes threadId=42.
        String threadName = getThreadName(threadId);
        if (threadName == null) {
            threadName = "threadId=" + threadId;
        }


        String formatString = System.getProperty(FORMAT_PROP_KEY);
        if (StringUtilities.isEmpty(formatString)) {
            formatString = FORMAT_STRING_DEFAULT;
        }

        
        String throwable = "";
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The leading line break puts the stack trace on lines of its own after the message.
            // With no throwable, the sixth argument is empty.
            pw.println();
            record.getThrown().printStackTrace(pw);
            pw.close();
            throwable = sw.toString();
        }

        String levelName = record.getLevel().getName();
        String sourceName = record.getSourceClassName();
        String msg = formatMessage(record);

        
        return String.format(formatString, now, threadName, levelName, sourceName, msg, throwable);
    }
    

    private synchronized static String getThreadName(long threadId) {
        String name = null;
        CachedValue cv = THREAD_NAME_CACHE.get(threadId);
        if (cv != null) {
            long now = System.currentTimeMillis();
            if (cv.time > now - THREAD_NAME_CACHE_ENTRY_LIFESPAN_SECS) {
                name = cv.name;
            } else {
                THREAD_NAME_CACHE.remove(threadId);
                // A stale hit removes that entry and triggers a sweep of all expired entries, but
                // only when the last sweep is older than the cleanup period.
                if (THREAD_NAME_CACHE_LAST_CLEANUP.get() < (now - THREAD_NAME_CACHE_CLEANUP_PERIOD_SECS)) {
                    //search the cache for old entries
                    Iterator<Map.Entry<Long, CachedValue>> it = THREAD_NAME_CACHE.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Long, CachedValue> entry = it.next();
                        if (entry.getValue().time < now - THREAD_NAME_CACHE_ENTRY_LIFESPAN_SECS) {
                            it.remove();
                        }
                    }
                    THREAD_NAME_CACHE_LAST_CLEANUP.set(now);
                }
            }
        }

        if (name == null) {
            //search all the threads for matching one
            Thread[] threads = new Thread[Thread.activeCount()+10];
            Thread.enumerate(threads);
            
            for (Thread t : threads) {
                if (t == null) {
                    break;
                }
                if (t.getId() == threadId) {
                    name = t.getName();
                }
            }
        
            // A miss is cached too, with a null name. A later lookup within the lifespan therefore
            // still finds a null name and rescans the threads.
            THREAD_NAME_CACHE.put(threadId, new CachedValue(System.currentTimeMillis(), name));
            
            return name;
            
        } else {
            return name;
        }
        
    }
    
    private static class CachedValue {
        final long time;
        final String name;
        
        private CachedValue(long time, String name) {
            this.time = time;
            this.name = name;
        }
    }
    
}
