package com.uxcam.internals

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Enumerate live threads and serialize their backtraces. Any [JSONException] while
 * building a thread entry is printed and that thread is skipped.
 */
internal object ThreadDumper {

    /**
     * Captures stack traces for all live JVM threads and returns:
     *  - [JsonParsedThread.threads]: JSONArray where each element is `{ title, state, backtrace[] }`;
     *    when [appendOnlyFatalThread] is `true` and the thread named [currentThread] is found,
     *    it holds only that thread.
     *  - [JsonParsedThread.fatalThreadBacktrace]: the first stack frame of the thread named
     *    [currentThread], or empty if it has none.
     */
    @JvmStatic
    fun captureThreads(
        currentThread: String,
        appendOnlyFatalThread: Boolean,
    ): JsonParsedThread {
        // This is a var because a matched fatal thread replaces the whole array.
        var threadsJson = JSONArray()
        var fatalBacktrace = ""

        // Thread.getAllStackTraces takes a snapshot, so threads started afterwards are not
        // included.
        for ((thread, stackTraceElements) in Thread.getAllStackTraces()) {
            try {
                val isFatal = thread.name == currentThread
                val threadObj = JSONObject().apply {
                    put("title", thread.name)
                    put("state", thread.state)

                    val backtrace = JSONArray()
                    for (element in stackTraceElements) {
                        // Only the first frame is kept, so a thread with no frames leaves this
                        // empty.
                        if (isFatal && fatalBacktrace.isEmpty()) {
                            fatalBacktrace = element.toString()
                        }
                        backtrace.put(element.toString())
                    }
                    put("backtrace", backtrace)
                }

                // Threads added before the match are dropped, and the loop stops there. If no
                // thread has that name, every thread is kept.
                if (isFatal && appendOnlyFatalThread) {
                    threadsJson = JSONArray().apply { put(threadObj) }
                    break
                } else {
                    threadsJson.put(threadObj)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        return JsonParsedThread(threads = threadsJson, topOfStack = fatalBacktrace)
    }
}
