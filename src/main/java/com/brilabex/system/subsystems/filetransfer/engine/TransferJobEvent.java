package com.brilabex.system.subsystems.filetransfer.engine;

/**
 * Wraps one job for listener callbacks; holds the same reference it was given.
 */
public class TransferJobEvent {
    private TransferJob _job;

    /**
     * Create a TransferJobEvent object
     *
     * @param job the TransferJob instance
     */
    public TransferJobEvent(TransferJob job) {
        _job = job;
    }

    /**
     * Get the TransferJob for this event
     */
    public TransferJob getJob() {
        return _job;
    }

}
