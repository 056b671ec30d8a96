/*
 * Blocks the calling thread until the model version tracked by ChangeWatcher reaches the version
 * stored in the caller's session entry, then binds that session to the thread. The session entry
 * supplies the expected version, and ChangeWatcher supplies the current offset. A future, keyed by
 * the expected version, is handed to ChangeWatcher, and completing it is left to ChangeWatcher.
 * The wait is bounded by the clustered-mode model sync wait period from PlatformSettings.
 */
package com.brilabex.communications.platform.modules;

import com.brilabex.communications.platform.security.BrilabexSessionCacheEntry;
import com.brilabex.communications.server.security.NotAuthorizedException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.ChangeWatcher;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.utils.WSSessionId;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public class WSModelSyncWaitUtility {
    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(WSModelSyncWaitUtility.class);

    public static void waitForExpectedModelVersion(BrilabexSessionCacheEntry sessionCacheEntry, UUID globalEndpointId) throws NotAuthorizedException, TimeoutException{
        Integer expectedModelVersion = sessionCacheEntry.getModelVersion(); // retrieve the modelVersion that the source connection reported - may be -1
        // A value of -1 means no version was reported, so there is no wait and the thread context
        // is set at once.
        if ( expectedModelVersion != -1 ) {
            Integer currentModelVersion = ChangeWatcher.getInstance().getLastOffset();
            // For example, current 7 and expected 9 waits, while current 9 or 10 skips the wait.
            if ( currentModelVersion < expectedModelVersion ) {
                // current modelVersion is less than expected. create a future and wait for modelVersion to catch up
                PlatformSettings.ClusteredModeSettings settings = PlatformSettings.getInstance().getClusteredModeSettings();
                int waitPeriod = settings.getModelSyncWaitPeriod();
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                // The future is registered before blocking so ChangeWatcher can complete it; only
                // completion matters, and its Boolean result is ignored.
                ChangeWatcher.getInstance().addWSCompletableFuture(expectedModelVersion, future);

                try{
                    future.get(waitPeriod, TimeUnit.MILLISECONDS); // pause until modelVersion catches up or timeout occurs
                } catch(TimeoutException e) {
                    logger.error("Waiting for modelVersion to update to: " + expectedModelVersion + " timed out after:  " + waitPeriod + " ms", e);
                    // The timeout is rethrown with both versions, so the caller fails instead of
                    // proceeding against an older model, and the thread context is never set on
                    // this path.
                    throw new TimeoutException("Waiting for modelVersion to update from: " + currentModelVersion + "to: " + expectedModelVersion + " timed out after:  " + waitPeriod + " ms");
                } catch(InterruptedException e){
                    // Interruption and execution failures are only logged, so control falls
                    // through to set the session context even though the version may still be
                    // behind.
                    logger.error("Waiting for modelVersion to update to: " + expectedModelVersion + " was interrupted. Falling through!", e);
                } catch(ExecutionException e){
                    logger.error("Waiting for modelVersion to update to: " + expectedModelVersion + " threw exception. Falling through!", e);
                }
            }
        }
        // Reached on every path except a timeout; binds the session id and global endpoint id to
        // the current thread.
        ThreadLocalContext.setWSSessionId(new WSSessionId(sessionCacheEntry.getSessionId(), globalEndpointId));
    }
}
