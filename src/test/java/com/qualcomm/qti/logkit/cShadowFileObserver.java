/*
 * Robolectric replaces FileObserver's construction, startWatching and stopWatching with empty
 * bodies, so a test observer only sees what the test passes to onEvent.
 */
package com.qualcomm.qti.logkit;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's FileObserver. Robolectric's own reports the platform's MOVED_FROM and MOVED_TO as
 * DELETE and CREATE (so a package folder that cPackage renames reads as deleted) and throws for a
 * folder that does not exist. Here an observer reports nothing by itself; tests deliver the
 * platform's events to it.
 */
@Implements(FileObserver.class)
public class cShadowFileObserver
{
    /**
     * Path and mask are ignored, so nothing is checked or watched at construction.
     */
    @Implementation
    protected void __constructor__(String path, int mask)
    {
    }

    @Implementation
    protected void startWatching()
    {
    }

    @Implementation
    protected void stopWatching()
    {
    }
}
