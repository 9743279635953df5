/*
 * Snapshot list; top counts live entries, and those above are reused.
 */
package com.quanevex.qlib.android.graphics;

import com.quanevex.qlib.android.ItemList;

final class SnapshotStack extends ItemList<Snapshot> {
    int top;
}
