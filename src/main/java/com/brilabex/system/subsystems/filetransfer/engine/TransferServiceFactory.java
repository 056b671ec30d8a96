/*
 * Holds one shared transfer service and an in-memory offline queue service built on it, both
 * created once when the class loads. The queue is given a TTL evaluation frequency of 60000 and a
 * bucket size of 1000.
 */
package com.brilabex.system.subsystems.filetransfer.engine;

public class TransferServiceFactory {

  private static final long TTL_EVALUATION_FREQUENCY = 60000L;
  private static final int TTL_BUCKET_SIZE = 1000;
  private static final ITransferService transferService = new TransferService();
  private static final ITransferJobOfflineQueueService transferJobOfflineQueueService =
      new InMemoryTransferJobOfflineQueueService<>(
          transferService, TTL_EVALUATION_FREQUENCY, TTL_BUCKET_SIZE);

  public static ITransferService getTransferService() {
    return transferService;
  }

  public static ITransferJobOfflineQueueService getTransferJobOfflineQueueService() {
    return transferJobOfflineQueueService;
  }
}
