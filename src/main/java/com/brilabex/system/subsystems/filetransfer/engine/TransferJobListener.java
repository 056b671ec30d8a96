package com.brilabex.system.subsystems.filetransfer.engine;

/**
 * Transfer job event listener
 */
public interface TransferJobListener {

    /**
     * Transfer job started event
     *
     * @throws Exception if processing should halt
     */
    void onStarted(TransferJobEvent jobEvent) throws Exception;

    /**
     * Transfer job completed event
     *
     * @throws Exception if processing should halt
     */
    void onCompleted(TransferJobEvent jobEvent) throws Exception;

}
