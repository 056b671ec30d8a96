package com.brilabex.system.subsystems.filetransfer.engine;

/**
 * Transfer job expired event listener
 */
@FunctionalInterface
public interface TransferJobExpiredListener {
    /**
     * Single method, so a lambda can serve as the listener.
     */
    void onExpire(TransferJobEvent expiredJobEvent) throws Exception;
}
