/*
 * Runs SDK work in three places: a dedicated HandlerThread, the main looper, and a cached thread
 * pool for I/O. schedule stores each delay in the message's arg1. JobHandler reads it after
 * running a CASJob and posts the job again with the same period, while the job stays active and
 * still names this handler as its thread. Cancelling the job, or moving it to another handler,
 * ends the repeat. Plain Runnables run once.
 */
package com.velvovik.sdk.base

import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.velvovik.internal.services.ServiceContainer
import java.util.concurrent.Executors

object CASHandler {
    private val sdkThread = HandlerThread("CAS.AI").apply { start() }
    private val handler: Handler = JobHandler(sdkThread.looper)
    private val mainHandler: Handler = JobHandler(Looper.getMainLooper())
    private val io = Executors.newCachedThreadPool()

    /** Runs again every [Message.arg1] millis the CASJob it dispatched while the job is active */
    private class JobHandler(looper: Looper) : Handler(looper) {
        override fun dispatchMessage(msg: Message) {
            val job = msg.callback
            val period = msg.arg1
            super.dispatchMessage(msg)
            // Example: a CASJob posted with 1000 runs every second. post(job) gives a period of 0,
            // so the job runs once. awaitMain uses postDelayed, which leaves arg1 at 0, so that
            // job also runs once.
            if (job is CASJob && period > 0 && job.isActive && job.thread === this) {
                schedule(this, period, job)
            }
        }
    }

    private fun schedule(target: Handler, delayMillis: Int, job: Runnable) {
        if (job is CASJob) job.thread = target
        val msg = Message.obtain(target, job)
        msg.arg1 = delayMillis
        target.sendMessageDelayed(msg, delayMillis.toLong())
    }

    fun post(job: Runnable) {
        schedule(handler, 0, job)
    }

    fun post(delayMillis: Int, job: Runnable) {
        schedule(handler, delayMillis, job)
    }

    /** Runs the job now when called on the SDK thread, else posts it there */
    fun runOnSdkThread(job: Runnable) {
        if (Looper.myLooper() === sdkThread.looper) job.run() else post(job)
    }

    fun awaitMain(delayMillis: Long, job: Runnable) {
        if (job is CASJob) job.thread = mainHandler
        mainHandler.postDelayed(job, delayMillis)
    }

    /** For network and disk work */
    fun postIO(job: Runnable) {
        io.execute(job)
    }

    fun isNetworkConnected(): Boolean {
        // With no context or no ConnectivityManager, the method reports connected. With no active
        // network, it reports disconnected.
        val context = ServiceContainer.getContextService().contextOrNull ?: return true
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return true
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected ?: false
    }
}
