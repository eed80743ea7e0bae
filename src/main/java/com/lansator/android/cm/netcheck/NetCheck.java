/*
 * Callback through which the speed-check fragment tells its host that the user is done.
 */
package com.lansator.android.cm.netcheck;

interface NetCheck {
    void testCompleted();
}
