/*
 * Counts rows inserted, updated and deleted on each side during a synchronization, and writes each
 * non-zero counter as an info log line under the "Synchronization" tag.
 */
package com.draribex.superwords.model.sync;

import android.util.Log;

public class SynchReport {

    public int local_updated = 0;
    public int local_inserted = 0;
    public int local_deleted = 0;
    public int remote_inserted = 0;
    public int remote_updated = 0;
    public int remote_deleted = 0;

    /**
     * Counters left at zero produce no log line, so a report with no changes logs nothing at all.
     */
    public void showLog() {
        if (local_updated > 0) {
            Log.i("Synchronization", "Local Updates:" + local_updated);
        }
        if (local_inserted > 0) {
            Log.i("Synchronization", "Local Inserts:" + local_inserted);
        }
        if (local_deleted > 0) {
            Log.i("Synchronization", "Local Deleted:" + local_deleted);
        }
        if (remote_inserted > 0) {
            Log.i("Synchronization", "Remote Inserted:" + remote_inserted);
        }
        if (remote_updated > 0) {
            Log.i("Synchronization", "Remote Updated:" + remote_updated);
        }
        if (remote_deleted > 0) {
            Log.i("Synchronization", "Remote Deleted:" + remote_deleted);
        }
    }
}
