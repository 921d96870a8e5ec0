/*
 * Owns a single PowerManager wake lock through the cycle initialize, then any number of lock and
 * release calls, then cleanup. initialize creates the lock once and returns INVALID_STATE until
 * cleanup clears it. Before initialize, lock returns INVALID_STATE and release does nothing. All
 * four methods synchronize on the instance, so the isHeld result cannot change between the check
 * and the acquire or release.
 */
package jp.co.brarara.callcontroller;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import jp.co.brarara.callcontroller.CallConstants.Result;

import static jp.co.brarara.callcontroller.Configurations.errorTrace;

/**
 * Class which locks/frees CPU wake up.
 */
class WakeupManager {
    private static final String Tag = "WakeupManger";
    /** Context */
    private Context mContext;
    /** Wake Lock */
    private WakeLock mWakeLock;

    /**
     * Constructor
     *
     * @param context Context
     */
    WakeupManager(Context context) {
        trace("WakeupManger");
        // Fails at construction on a null context, so initialize can call getSystemService on it
        // without a check.
        if (context == null) throw new NullPointerException();
        mContext = context;
        mWakeLock = null;
    }

    /**
     * Initializes WakelockManager.
     *
     * @param tag       Wakelock Reference Tag
     * @param lockFlags Wakelock level and flags
     * @return Result of getting wakelock
     */
    synchronized Result initialize(String tag, int lockFlags) {
        trace("initialize");

        if (mWakeLock != null) return Result.INVALID_STATE;

        try {
            PowerManager powerManager =
                    (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                errorTrace(Tag, "Power manager cannot be connected.");
                return Result.SYSTEM_ERROR;
            }
            mWakeLock = powerManager.newWakeLock(lockFlags, tag);
            if (mWakeLock == null) {
                errorTrace(Tag, "Wakeup cannot be connected.");
                return Result.SYSTEM_ERROR;
            }
        } catch (SecurityException se) {
            se.printStackTrace();
            return Result.PERMISSION_DENIED;
        } catch (Exception e) {
            e.printStackTrace();
            return Result.SYSTEM_ERROR;
        }

        return Result.SUCCESSFUL;
    }

    /**
     * Cleans up WakeLockManager.
     */
    synchronized void cleanup() {
        trace("cleanup");
        if (mWakeLock != null) {
            // The lock is released before its reference is dropped, so the device does not stay
            // awake after cleanup; a lock that is not held is simply discarded.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mWakeLock = null;
    }

    /**
     * Locks the wake lock.
     *
     * @return Result of locking
     */
    synchronized Result lock() {
        trace("wakeup");

        if (mWakeLock == null) {
            trace("Not initialized");
            return Result.INVALID_STATE;
        }

        // Acquiring only when not held keeps the reference count at one, so a single release frees
        // it: lock, lock, release leaves it not held. No timeout is given, so the lock stays held
        // until release or cleanup.
        if (!mWakeLock.isHeld()) mWakeLock.acquire();

        return Result.SUCCESSFUL;
    }

    /**
     * Frees the wake lock.
     */
    synchronized void release() {
        trace("release");

        if (mWakeLock == null) {
            trace("Not initialized");
            return;
        }

        if (mWakeLock.isHeld()) mWakeLock.release();

    }

    private static void trace(String msg) {
        if (Configurations.LogTrace) Configurations.trace(Tag, msg);
    }
}
