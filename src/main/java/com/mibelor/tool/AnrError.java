/*
 * Packs thread stack traces into one Error whose cause chain holds one ThreadTrace per thread, so
 * printStackTrace prints each thread as its own "Caused by" section. Each ThreadTrace copies its
 * frames from its ThreadSnapshot by overriding fillInStackTrace, and AnrError itself carries no
 * frames. captureAllThreads sorts the main thread last and wraps each new trace around the one
 * before it. The main thread therefore becomes the outermost cause and prints first, followed by
 * the other threads in reverse insertion order.
 */
package com.mibelor.tool;

import android.os.Looper;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * 将ANR时的线程堆栈信息封装为一个 "throwable".
 */
public class AnrError extends Error {
    private AnrError(ThreadSnapshot.ThreadTrace stackTrace) {
        // The cause is the outermost ThreadTrace, so every thread's frames print below this fixed
        // message.
        super("Application Not Responding for at least 5s.", stackTrace);
    }

    /**
     * Signal AnrError shouldn't be used as an exception (prevent the stack trace from being filled).
     * <p>
     * See also {@link Exception#fillInStackTrace()}.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        // An empty stack keeps the watchdog thread's own frames out of the report; only the causes
        // carry frames.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }

    public static AnrError captureAllThreads() {
        final Thread mainThread = Looper.getMainLooper().getThread();
        // The comparator returns 0 only for the same thread, so every thread becomes a distinct
        // key and the main thread always sorts last.
        Map<Thread, StackTraceElement[]> stackMap =
                new TreeMap<>(
                        new Comparator<Object>() {
                            // Two different non-main threads always compare as 1, so TreeMap
                            // places each new one after those already present, keeping insertion
                            // order.
                            public int compare(Object lhs, Object rhs) {
                                return compareThreads((Thread) lhs, (Thread) rhs);
                            }

                            public int compareThreads(Thread lhsThread, Thread rhsThread) {
                                if (lhsThread == rhsThread) {
                                    return 0;
                                } else if (lhsThread == mainThread) {
                                    return 1;
                                } else if (rhsThread == mainThread) {
                                    return -1;
                                } else {
                                    return 1;
                                }
                            }
                        });
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            // Non-main threads with no frames are dropped, while the main thread is kept even with
            // an empty stack.
            if (entry.getKey() != mainThread && entry.getValue().length <= 0) {
                continue;
            }
            stackMap.put(entry.getKey(), entry.getValue());
        }
        // Adds the main thread if getAllStackTraces did not return it, so the chain always starts
        // with main.
        if (!stackMap.containsKey(mainThread)) {
            stackMap.put(mainThread, mainThread.getStackTrace());
        }

        ThreadSnapshot.ThreadTrace trace = null;
        for (Map.Entry<Thread, StackTraceElement[]> entry : stackMap.entrySet()) {
            ThreadSnapshot snapshot = new ThreadSnapshot(describeThread(entry.getKey()), entry.getValue());
            // Each new trace takes the previous one as its cause; after the loop, trace is the
            // main thread's trace.
            trace = snapshot.new ThreadTrace(trace);
        }
        return new AnrError(trace);
    }

    public static AnrError captureMainThread() {
        final Thread mainThread = Looper.getMainLooper().getThread();
        StackTraceElement[] mainThreadStackTrace = mainThread.getStackTrace();
        ThreadSnapshot.ThreadTrace trace = null;
        ThreadSnapshot snapshot = new ThreadSnapshot(describeThread(mainThread), mainThreadStackTrace);
        // A single-link chain: the main thread's trace with a null cause.
        trace = snapshot.new ThreadTrace(trace);
        return new AnrError(trace);
    }

    private static String describeThread(Thread thread) {
        // Gives a message such as "main (state = BLOCKED)", which is the only text ANRReporter
        // keeps from each cause line.
        return thread.getName() + " (state = " + thread.getState() + ")";
    }

    /**
     * Serialization friendly class holding serialized information about a thread.
     *
     * <p>This allows us to persist a {@link Throwable} stack trace to disk, if necessary.
     */
    static class ThreadSnapshot implements Serializable {
        private String threadName;
        private StackTraceElement[] stackTrace;

        public ThreadSnapshot(String threadName, StackTraceElement[] stackTrace) {
            this.threadName = threadName;
            this.stackTrace = stackTrace;
        }

        class ThreadTrace extends Throwable {
            private ThreadTrace(ThreadTrace cause) {
                // Throwable's constructor calls fillInStackTrace, so the override below installs
                // this snapshot's frames in place of the capturing thread's.
                super(threadName, cause);
            }

            @Override
            public synchronized Throwable fillInStackTrace() {
                setStackTrace(ThreadSnapshot.this.stackTrace);
                return this;
            }
        }
    }
}
