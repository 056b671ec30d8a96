/*
 * Stores, removes and lists offline-queued transfer jobs through the driver as JSON strings, keyed
 * by the tid of each queued job's inner transfer job. Every method rejects a null argument through
 * ArgumentValidator before touching the driver.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.persistence.provider.IFileTransferOfflineQueueModelProvider;
import com.brilabex.persistence.provider.QueryCriteria;
import com.brilabex.persistence.provider.QueuedTransferJob;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FileTransferOfflineQueueDocumentModelProvider implements IFileTransferOfflineQueueModelProvider {

    private IDocumentModelDriver _driver;

    public FileTransferOfflineQueueDocumentModelProvider(IDocumentModelDriver driver) {
        _driver = driver;
    }

    @Override
    public void addQueuedTransferJob(QueuedTransferJob queuedJob) throws Exception {
        ArgumentValidator.checkNotNull(queuedJob, "queuedJob cannot be null");
        String json = queuedJob.toValueCollection()
            .toJSON()
            .toString();
        // The key is the tid of the wrapped transfer job, so getTransferJob must return a non-null
        // job.
        _driver.addQueuedFileTransferJob(queuedJob.getTransferJob()
            .getTid(), json);
    }

    @Override
    public void removeQueuedTransferJob(String jobId) throws Exception {
        // The id given here should be the tid that addQueuedTransferJob used as the key.
        ArgumentValidator.checkNotNull(jobId, "jobId cannot be null`");
        _driver.removeQueuedFileTransferJob(jobId);
    }

    @Override
    public List<QueuedTransferJob> getQueuedTransferJobs(QueryCriteria queryCriteria) throws Exception {
        ArgumentValidator.checkNotNull(queryCriteria, "queryCriteria cannot be null");
        List<QueuedTransferJob> queuedJobs = new ArrayList<QueuedTransferJob>();
        // Filtering by the criteria is left to the driver. One malformed entry throws out of the
        // loop, so no partial list is returned.
        for (String job : _driver.getQueuedFileTransferJobs(queryCriteria)) {
            queuedJobs.add(QueuedTransferJob.fromJSON(new JSONObject(job)));
        }
        return queuedJobs;
    }

}
