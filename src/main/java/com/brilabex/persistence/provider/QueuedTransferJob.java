/*
 * Pairs a transfer job with the name of the thing it is queued for, and rejects a null for either
 * one when constructed. It converts to a value collection by adding a thingName field to the job's
 * own collection. It reads back from one JSON object that holds both thingName and the job's
 * fields.
 */
package com.brilabex.persistence.provider;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.system.subsystems.filetransfer.engine.TransferJob;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;

/**
 * Wrapper around a transfer job and the name of the thing the job is queued for
 */
public class QueuedTransferJob
{
    private String thingName;
    private TransferJob transferJob;

    public QueuedTransferJob(String thingName, TransferJob transferJob) throws NullPointerException
    {
        ArgumentValidator.checkNotNull(thingName, "thingName cannot be null");
        ArgumentValidator.checkNotNull(transferJob, "transferJob cannot be null");

        this.thingName = thingName;
        this.transferJob = transferJob;
    }

    public String getThingName() {
        return thingName;
    }

    public TransferJob getTransferJob() {
        return transferJob;
    }

    public ValueCollection toValueCollection()
    {
        ValueCollection valueCollection = transferJob.toValueCollection();
        // The name is added to the collection that the job returned, under the same "thingName"
        // field that fromJSON reads.
        valueCollection.put("thingName", new StringPrimitive(thingName));

        return valueCollection;
    }

    public static QueuedTransferJob fromJSON(JSONObject json) throws Exception
    {
        // org.json getString throws if "thingName" is absent, and that exception propagates to the
        // caller. The same JSON object is then parsed as the job itself.
        String thingName = json.getString("thingName");

        return new QueuedTransferJob(thingName, TransferJob.fromJSON(json));
    }

    public String toString()
    {
        ObjectToString buf = new ObjectToString(this);
        buf.append("thingName", thingName);
        // The job's own string form is appended after the thing name.
        buf.append(transferJob.toString());

        return buf.toString();
    }
}
