/*
 * Holds the state of one file transfer between two named repositories: validated source and target
 * paths, checksums, progress counters, timing, status code and message, queueing counters and
 * free-form metadata. Most setters call touch(), and isExpired and isStale compare lastTouch plus
 * timeout with the clock, so each recorded activity pushes expiry back. fromJSON builds a job from
 * a request object. toValueCollection and toInfoTable render the job for the FileTransferJob data
 * shape, and toString renders it for logging. setState stamps startTime on the first ACTIVE and
 * endTime on any other state, and getPartPath derives the temporary file location from the target
 * and the optional staging directory.
 */
package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.PathComponentEncoder;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.client.utilities.FileUtilities;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationOption;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.EdgeControlled;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.json.JSONObject;

public final class TransferJob implements Serializable {
    private static final long serialVersionUID = -341969749863543690L;

    public static final String DATA_SHAPE = "FileTransferJob";

    /**
     * Shared by setSource and setTarget. A non-blank path must pass PathUtilities.validatePath and
     * is then wrapped in a SafeFile with BYPASS_FILE_BLACKLIST; a null or blank path gives a null
     * file, and a null thing name becomes "". If validation throws, the consumer is never called,
     * so the job keeps its previous repository and file together.
     */
    private static final void validatePathForJobSourceOrJobTarget(String thingName, String path,
            BiConsumer<String, SafeFile> biconsumer) throws Exception {
        String validatedPath = null;
        if (!StringUtilities.isBlank(path)) {
            PathUtilities.validatePath(path);
            validatedPath = path;
        }

        String repoName = (thingName == null) ? "" : thingName;
        SafeFile safeFile = (validatedPath == null)
                ? null
                : new SafeFile(
                        validatedPath, new ValidationOption[] {ValidationOption.BYPASS_FILE_BLACKLIST});

        biconsumer.accept(repoName, safeFile);
    }

    /**
     * isTerminal counts CANCELLED, ERROR and VALIDATED as final, isComplete accepts only
     * VALIDATED, and isExpired looks only at ACTIVE jobs.
     */
    public enum JobState {
        PENDING,
        ACTIVE,
        VALIDATED,
        CANCELLED,
        ERROR,
        QUEUED,
        EXPIRED
    }

    private String sourceRepo;
    private File source;
    private String targetRepo;
    private File target;

    private String stagingDir;

    private String sourceChecksum;
    private String targetChecksum;

    private boolean isAsync;
    private boolean isRestartEnabled;
    private JobState state;

    /**
     * Starts as STATUS_I_AM_A_TEAPOT until setCode runs; toValueCollection and toString call
     * httpCode() on it, so it must stay non-null.
     */
    private RESTAPIConstants.StatusCode code;
    private String message;

    private long bytesTransferred;
    private long startPosition;
    /**
     * Epoch milliseconds; 0 means not yet recorded, which getTransferTime checks and reset()
     * restores.
     */
    private long startTime;
    private long endTime;

    private int blocksize;
    private int blockcount; // number of times incremented

    private long size;
    private long maxsize;
    private String user;

    private boolean isQueueable;
    private long enqueueTime;
    /**
     * An AtomicLong, so incrementEnqueueCount returns a distinct count even when several threads
     * requeue the same job.
     */
    private AtomicLong enqueueCount;

    /**
     * Null until setMetadata gets a non-null object. A non-null "cdn" entry selects CDN control,
     * and a "reservationId" entry feeds getExternalReservationId.
     */
    private Map<String, Object> metadataMap; // metadata
    private String reservationId;

    private boolean edgeControlledAwareOfTransfer;

    /**
     * A fresh GUID per job, replaced by the client's "transferId" in fromJSON when one is given.
     */
    private String tid = UniqueID.generateGUID();

    /**
     * Epoch ms of the last touch(); isStale adds timeout (in ms) to it, so timeout is in the same
     * unit.
     */
    private long lastTouch;
    private int timeout;
    private long createTime;

    /**
     * Block size and max size start at the Defaults values and act as ceilings, because
     * setBlockSize and setMaxSize only ever lower them. New jobs are PENDING, async and
     * restartable.
     */
    public TransferJob(int timeout) {
        this.timeout = timeout;

        sourceRepo = "";
        source = null;
        targetRepo = "";
        target = null;
        stagingDir = "";

        sourceChecksum = "";
        targetChecksum = "";

        code = RESTAPIConstants.StatusCode.STATUS_I_AM_A_TEAPOT;
        message = "";

        isAsync = true;
        isRestartEnabled = true;

        bytesTransferred = 0;
        startPosition = 0;
        startTime = 0;
        endTime = 0;

        blocksize = Defaults.MaxBlockSize;
        blockcount = 0;

        size = 0;
        maxsize = Defaults.MaxFileSize;
        state = JobState.PENDING;
        reservationId = "";

        edgeControlledAwareOfTransfer = false;

        enqueueCount = new AtomicLong();

        // touch() must run before the copy so that createTime equals the first lastTouch.
        touch(); // initial touch/creation
        createTime = lastTouch;
    }

    /**
     * @return create time in ms
     */
    public long getCreateTime() {
        return createTime;
    }

    public long getLastTouch() {
        return lastTouch;
    }

    /**
     * @return the timeout
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void touch() {
        lastTouch = System.currentTimeMillis();
    }

    /**
     * Every key is optional, and a missing key keeps the constructor default. startPosition,
     * startTime and endTime are never read from the JSON. Exceptions propagate from path or
     * staging-dir validation, from wrong JSON types, and from JobState.valueOf when given an
     * unknown state name.
     */
    static public TransferJob fromJSON(JSONObject json) throws Exception {
        // 50000 remains the timeout only when the JSON has no "timeout" key.
        TransferJob tj = new TransferJob(50000); // ctor sets timeout which is overwritten w/ below setTimeout(...)

        if (json.has("transferId")) tj.setTid(json.getString("transferId")); // client
        // provided
        // tid

        String srcrepo = "";
        String tgtrepo = "";
        String srcpath = "";
        String tgtpath = "";

        if (json.has("sourceRepository")) srcrepo = json.getString("sourceRepository");
        if (json.has("targetRepository")) tgtrepo = json.getString("targetRepository");

        if (json.has("sourcePath")) srcpath = json.getString("sourcePath");
        if (json.has("targetPath")) tgtpath = json.getString("targetPath");

        tj.setSource(srcrepo, srcpath);
        tj.setTarget(tgtrepo, tgtpath);

        if (json.has("sourceChecksum")) tj.setSourceChecksum(json.getString("sourceChecksum"));
        if (json.has("targetChecksum")) tj.setTargetChecksum(json.getString("targetChecksum"));

        // Assigned directly rather than through setBytesTransferred, so this step does not call
        // touch().
        if (json.has("bytesTransferred")) tj.bytesTransferred = json.getLong("bytesTransferred");

        if (json.has("isAsync")) tj.setAsync(json.getBoolean("isAsync"));
        if (json.has("isRestartEnabled")) tj.setRestartEnabled(json.getBoolean("isRestartEnabled"));
        // setState stamps the current clock here: "ACTIVE" sets startTime now, and any other state
        // sets endTime now.
        if (json.has("state")) tj.setState(JobState.valueOf(json.getString("state")));

        if (json.has("reservationId")) tj.setReservationId(json.getString("reservationId"));

        if (json.has("code")) {
            int code = json.getInt("code");
            // The int is narrowed to short before the lookup, so a value outside the short range
            // wraps; for example, 70000 becomes 4464.
            tj.setCode(RESTAPIConstants.StatusCode.fromHttpCode((short) code));
        }

        if (json.has("message")) tj.setMessage(json.getString("message"));

        // Goes through setBlockSize, so a "blockSize" larger than the default is ignored.
        if (json.has("blockSize")) tj.setBlockSize(json.getInt("blockSize"));

        if (json.has("size")) tj.setSize(json.getLong("size"));

        if (json.has("maxSize")) tj.setMaxSize(json.getLong("maxSize"));

        if (json.has("user")) tj.setUser(json.getString("user"));

        if (json.has("stagingDir")) {
            String stagingDir = json.getString("stagingDir");
            // The staging dir is validated only when non-blank; a blank string is stored as given
            // and makes getPartPath use the standard location.
            if (!StringUtilities.isBlank(stagingDir)) {
                PathUtilities.validatePath(stagingDir);
            }
            tj.setStagingDir(stagingDir);
        }

        if (json.has("timeout")) tj.setTimeout(json.getInt("timeout"));

        if (json.has("isQueueable")) tj.setQueueable(json.getBoolean("isQueueable"));

        if (json.has("enqueueTime")) tj.setEnqueueTime(json.getLong("enqueueTime"));

        if (json.has("enqueueCount")) tj.setEnqueueCount(json.getLong("enqueueCount"));

        if (json.has("metadata")) {
            tj.setMetadata(json.getJSONObject("metadata"));
        }

        return tj;
    }

    public String getTid() {
        return tid;
    }

    public String getSourceRepo() {
        return sourceRepo;
    }

    /**
     * Returns the SafeFile's path string, or "" when no path was set.
     */
    public String getSourcePath() {
        return source != null ? source.getPath() : "";
    }

    public String getTargetRepo() {
        return targetRepo;
    }

    public String getTargetPath() {
        return target != null ? target.getPath() : "";
    }

    public String getSourceChecksum() {
        return sourceChecksum;
    }

    public String getTargetChecksum() {
        return targetChecksum;
    }

    public boolean isAsync() {
        return isAsync;
    }

    public boolean isSync() {
        return !isAsync;
    }

    public boolean isRestartEnabled() {
        return isRestartEnabled;
    }

    public JobState getState() {
        return state;
    }

    public RESTAPIConstants.StatusCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getBlockSize() {
        return blocksize;
    }

    public int getBlockCount() {
        return blockcount;
    }

    public long getSize() {
        return size;
    }

    public long getMaxSize() {
        return maxsize;
    }

    public String getUser() {
        return user;
    }

    /**
     * Looks up both repositories in ThingManager on each call. A name with no entity counts as not
     * edge. EDGE wins when exactly one side implements EdgeControlled, even if "cdn" metadata is
     * present. When both sides or neither side implement it, the "cdn" check runs and then
     * PLATFORM is the fallback.
     */
    public TransferControl getTransferControl() {
        TransferControl transferControl = TransferControl.PLATFORM;
        // Whether this is a transfer between edge managed device.
        if (!StringUtilities.isNullOrEmpty(getTargetRepo())
                && !StringUtilities.isNullOrEmpty(getSourceRepo())) {
            ThingManager mgr = ThingManager.getInstance();
            Thing source = mgr.getEntity(getSourceRepo());
            Thing target = mgr.getEntity(getTargetRepo());

            boolean sourceIsEdge = source != null && source.implementsShape(EdgeControlled.class.getSimpleName());
            boolean targetIsEdge = target != null && target.implementsShape(EdgeControlled.class.getSimpleName());

            // Exclusive or: for example, an edge source and a plain target give EDGE, while two
            // edge repositories fall through.
            if ((sourceIsEdge || targetIsEdge) && !(sourceIsEdge && targetIsEdge)) {
                // Not transfer between edges themselves.
                return TransferControl.EDGE;
            }
        }
        if (metadataMap != null && metadataMap.get("cdn") != null) {
            return TransferControl.CDN;
        }
        return transferControl;
    }

    public boolean isQueueable() {
        return isQueueable;
    }

    public long getEnqueueTime() {
        return enqueueTime;
    }

    public long getEnqueueCount() {
        return enqueueCount.get();
    }

    public boolean isComplete() {
        return state == JobState.VALIDATED;
    }

    /**
     * @return boolean indicating if this job has expired (transfer is still ACTIVE, but timeout has been reached indicating that it may be stuck)
     */
    public boolean isExpired() {
        boolean expired = false;
        if (getState() == JobState.ACTIVE) {
            // Uses no padding, so an ACTIVE job expires as soon as lastTouch plus timeout has
            // passed.
            expired = isStale(0);
        }
        return expired;
    }

    /**
     * @return boolean indicating if this job is considered stale (based on timeout)
     */
    boolean isStale(int timeoutPadding) {
        // For example, with lastTouch 1000, timeout 50000 and padding 0, the job is stale once the
        // clock passes 51000. It is package-private so that engine code can add a grace period.
        return lastTouch + timeout + timeoutPadding < System.currentTimeMillis();
    }

    public boolean isTerminal() {
        return state == JobState.CANCELLED || state == JobState.ERROR || state == JobState.VALIDATED;
    }

    public String getSourceFile() {
        return source != null ? source.getName() : "";
    }

    public String getTargetFile() {
        return target != null ? target.getName() : "";
    }

    /**
     * Get the base file name without path
     */
    public String getPartFile() {
        // Returns the last name component of getPartPath, so it works for both the staging-dir
        // form and the standard form.
        return new File(getPartPath()).getName();
    }

    /**
     * Get the part file path
     *
     * @return String part file path
     */
    public String getPartPath() {
        // The encoded target repository goes into the part name so that the same target path in
        // two repositories yields different part files.
        String encodedTargetRepo = PathComponentEncoder.encode(targetRepo, "UTF8");

        if (StringUtilities.isNullOrEmpty(stagingDir)) {
            // Without a staging dir, the part file sits beside the target; for example, with
            // encoded repo E and target path a/b.txt, the result is a/b.txt.E.part.
            return getTargetPath() + "." + encodedTargetRepo + ".part";
        }

        // if the staging dir is set, move the part file there
        // otherwise, use the standard part file location
        StringBuilder tmp = new StringBuilder(encodedTargetRepo);

        // replace / with .
        tmp.append(getTargetPath().replace('/', '.').replace('\\', '.'));

        // add .part
        tmp.append(".part");

        // With a staging dir, all separators in the target path become dots and the encoded repo
        // is prefixed with no dot between them. For example, E and a/b.txt give stagingDir, the
        // system separator, then Ea.b.txt.part.
        return stagingDir + FileUtilities.SYSTEM_SEPARATOR_STRING + tmp.toString();
    }

    /**
     * Get the total transfer time.
     *
     * @return long transfer time in ms or 0 if not yet able to compute
     */
    public long getTransferTime() {
        // Both stamps must be non-zero, so a job that is still ACTIVE for the first time reports
        // 0.
        if (getStartTime() > 0 && getEndTime() > 0) {
            return getEndTime() - getStartTime();
        }
        return 0;
    }

    public String getStagingDir() {
        return stagingDir;
    }

    public JSONObject getMetadata() {
        if (metadataMap == null) {
            return null;
        }
        // Builds a new JSONObject from the map on each call, or returns null when no metadata was
        // set.
        return new JSONObject(metadataMap);
    }

    public void setTid(String tid) {
        this.tid = tid;
        touch();
    }

    public void setAsync(boolean isAsync) {
        this.isAsync = isAsync;
        touch();
    }

    public void setRestartEnabled(boolean enabled) {
        isRestartEnabled = enabled;
        touch();
    }

    public void setCode(RESTAPIConstants.StatusCode code) {
        this.code = code;
        touch();
    }

    public void setMessage(String message) {
        this.message = message;
        touch();
    }

    /**
     * This and incrementBlockCount call touch(), so steady progress keeps an ACTIVE job from
     * expiring.
     */
    public void incrementBytesTransferred(long count) {
        bytesTransferred += count;
        touch();
    }

    public void setBytesTransferred(long count) {
        this.bytesTransferred = count;
        touch();
    }

    public void incrementBlockCount() {
        this.blockcount++;
        touch();
    }

    /**
     * Unlike most setters, this and the checksum, size and user setters below do not call touch(),
     * so they do not delay expiry.
     */
    public void setSourceChecksum(String checksum) {
        this.sourceChecksum = checksum;
    }

    public void setTargetChecksum(String checksum) {
        this.targetChecksum = checksum;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setQueueable(boolean isQueueable) {
        this.isQueueable = isQueueable;
        touch();
    }

    public void setEnqueueTime(long enqueueTime) {
        this.enqueueTime = enqueueTime;
        touch();
    }

    public void setEnqueueCount(long enqueueCount) {
        this.enqueueCount.set(enqueueCount);
        touch();
    }

    public long incrementEnqueueCount() {
        long count = this.enqueueCount.incrementAndGet();
        touch();
        return count;
    }

    /**
     * Only lowers the value: from 2048000, setting 4096 gives 4096, and a later 8192 is ignored.
     * Any smaller value is accepted.
     */
    public void setBlockSize(int blocksize) {
        if (blocksize < this.blocksize) {
            this.blocksize = blocksize;
        }
        touch();
    }

    public void setMaxSize(long maxsize) {
        // Only lowers the value, and negatives are ignored: from Long.MAX_VALUE, setting 1000
        // gives 1000, while a later 5000 or -1 leaves 1000.
        if (maxsize < this.maxsize && maxsize >= 0) {
            this.maxsize = maxsize;
        }
        touch();
    }

    /**
     * The first ACTIVE records startTime, and later ACTIVE calls keep it until reset() clears it.
     * Every non-ACTIVE call overwrites endTime, so endTime reflects the most recent such
     * transition.
     */
    public void setState(JobState state) {
        if (state == JobState.ACTIVE) {
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
        } else {
            endTime = System.currentTimeMillis();
        }
        this.state = state;
        touch();
    }

    /**
     * Set target repository and file path.
     *
     * @param thingName the Thing name of the target file repository
     * @param path the target file path relative to repo root
     */
    public void setTarget(String thingName, String path) throws Exception {
        // If path validation throws, targetRepo and target both keep their previous values.
        validatePathForJobSourceOrJobTarget(
                thingName,
                path,
                (repoName, safeFile) -> {
                    targetRepo = repoName;
                    target = safeFile;
                });
    }

    public void setStagingDir(String dir) {
        // Null is stored as "" so that getPartPath's emptiness check and toValueCollection always
        // get a string.
        if (dir == null) {
            this.stagingDir = "";
            return;
        }
        this.stagingDir = dir;
    }

    /**
     * Set source repository and file path.
     *
     * @param thingName the Thing name of the source file repository
     * @param path the source file path relative to repo root
     */
    public void setSource(String thingName, String path) throws Exception {
        validatePathForJobSourceOrJobTarget(
                thingName,
                path,
                (repoName, safeFile) -> {
                    sourceRepo = repoName;
                    source = safeFile;
                });
    }

    /**
     * Null is ignored and any earlier metadata is kept. toMap converts the JSON into plain Java
     * maps and lists for the "cdn" and "reservationId" lookups.
     */
    public void setMetadata(JSONObject metadata) {
        if (metadata == null) {
            return;
        }

        this.metadataMap = metadata.toMap();
    }

    /**
     * Cancel the transfer and update state to cancelled with a code and custom message
     */
    public void cancel(RESTAPIConstants.StatusCode code, String reason) {
        // The state is set last, so endTime is stamped after the code and message are in place.
        setCode(code);
        setMessage(reason);
        setState(JobState.CANCELLED);
    }

    public void setReservationId(String reservationId) {
        // Null is stored as "" so that toValueCollection always has a string.
        if (reservationId == null) {
            this.reservationId = "";
            return;
        }
        this.reservationId = reservationId;
    }

    public String getReservationId() {
        return reservationId;
    }

    public void setEdgeControlledAwareOfTransfer(boolean edgeControlledAwareOfTransfer) {
        this.edgeControlledAwareOfTransfer = edgeControlledAwareOfTransfer;
    }

    public boolean isEdgeControlledAwareOfTransfer() {
        return edgeControlledAwareOfTransfer;
    }

    public InfoTable toInfoTable() throws Exception {
        // Produces a single-row table, so the keys written by toValueCollection must match the
        // fields of the FileTransferJob data shape.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(DATA_SHAPE);
        it.addRow(toValueCollection());
        return it;
    }

    public String getExternalReservationId() {
        if (metadataMap == null) {
            return null;
        }

        // Casts the stored value to String, so a non-string "reservationId" entry throws
        // ClassCastException. A blank or absent entry gives null.
        String externalReservation = (String) metadataMap.get("reservationId");

        return StringUtilities.isNotBlank(externalReservation) ? externalReservation : null;
    }

    public ValueCollection toValueCollection() {
        ValueCollection values = new ValueCollection();

        values.put("transferId", new StringPrimitive(getTid()));
        values.put("sourceRepository", new StringPrimitive(getSourceRepo()));
        values.put("targetRepository", new StringPrimitive(getTargetRepo()));
        values.put("sourcePath", new StringPrimitive(getSourcePath()));
        values.put("targetPath", new StringPrimitive(getTargetPath()));
        values.put("sourceFile", new StringPrimitive(getSourceFile()));
        values.put("targetFile", new StringPrimitive(getTargetFile()));
        values.put("sourceChecksum", new StringPrimitive(getSourceChecksum()));
        values.put("targetChecksum", new StringPrimitive(getTargetChecksum()));
        values.put("isComplete", new BooleanPrimitive(isComplete()));
        values.put("isAsync", new BooleanPrimitive(isAsync()));
        values.put("isRestartEnabled", new BooleanPrimitive(isRestartEnabled()));
        values.put("state", new StringPrimitive(getState().toString()));
        values.put("reservationId", new StringPrimitive(getReservationId()));
        // Requires a non-null code, since httpCode() is called on it.
        values.put("code", new IntegerPrimitive((Number) getCode().httpCode()));
        values.put("message", new StringPrimitive(getMessage()));
        values.put("startTime", new DatetimePrimitive(getStartTime()));
        values.put("endTime", new DatetimePrimitive(getEndTime()));
        // The long duration is boxed to Number for IntegerPrimitive, as the other numeric fields
        // are.
        values.put("duration", new IntegerPrimitive((Number) getTransferTime()));
        values.put("bytesTransferred", new NumberPrimitive((Number) getBytesTransferred()));
        values.put("startPosition", new NumberPrimitive((Number) getStartPosition()));
        values.put("blockSize", new IntegerPrimitive((Number) getBlockSize()));
        values.put("blockCount", new IntegerPrimitive((Number) getBlockCount()));
        values.put("size", new NumberPrimitive((Number) getSize()));
        values.put("maxSize", new NumberPrimitive((Number) getMaxSize()));
        values.put("user", new StringPrimitive(getUser()));

        values.put("stagingDir", new StringPrimitive(getStagingDir()));

        values.put("timeout", new IntegerPrimitive((Number) getTimeout()));

        values.put("isQueueable", new BooleanPrimitive(isQueueable()));
        // Reads the raw field, which stays 0 when the job was never queued.
        values.put("enqueueTime", new DatetimePrimitive(enqueueTime));
        values.put("enqueueCount", new NumberPrimitive((Number) getEnqueueCount()));

        JSONObject metadata = getMetadata();
        // When there is no metadata, the key is left out entirely rather than written as null.
        if (metadata != null) {
            values.put("metadata", new JSONPrimitive(metadata));
        }

        return values;
    }

    /**
     * @return String representation of job
     */
    @Override
    public String toString() {
        // Calls getPartPath and getTransferControl, so formatting a job also runs entity lookups
        // in ThingManager.
        ObjectToString buf = new ObjectToString(this);

        buf.append("tid", getTid());
        buf.append("sourceRepo", sourceRepo);
        buf.append("sourcePath", getSourcePath());
        buf.append("targetRepo", targetRepo);
        buf.append("targetPath", getTargetPath());
        buf.append("partPath", getPartPath());
        buf.append("sourceChecksum", sourceChecksum);
        buf.append("targetChecksum", targetChecksum);
        buf.append("state", state);
        buf.append("code", code.httpCode());
        buf.append("message", message);
        buf.append("isAsync", isAsync);
        buf.append("isRestartEnabled", isRestartEnabled);
        buf.append("isComplete", isComplete());
        buf.append("bytesTransferred", bytesTransferred);
        buf.append("blockcount", blockcount);
        buf.append("blocksize", blocksize);
        buf.append("size", size);
        buf.append("maxsize", maxsize);
        buf.append("transferTime", getTransferTime());
        buf.append("transferControl", getTransferControl().getValue());
        buf.append("reservationId", reservationId);
        buf.append("user", user);
        buf.append("isQueueable", isQueueable);
        buf.append("enqueueTime", enqueueTime);
        buf.append("enqueueCount", enqueueCount);
        buf.append("metadata", getMetadata());
        buf.append("lastTouch", getLastTouch());
        buf.append("timeout", getTimeout());
        buf.append("createTime", getCreateTime());

        return buf.toString();
    }

    /**
     * Reset startTime and endTime fields
     */
    public void reset() {
        // Only the timestamps are cleared, so the next ACTIVE restamps startTime. State,
        // bytesTransferred and blockcount are left unchanged.
        startTime = 0;
        endTime = 0;
        touch();
    }

    /**
     * Starting ceilings for a new job: blocks of 2048000 bytes and effectively unlimited file
     * size.
     */
    private static class Defaults {
        public static int MaxBlockSize = 2048000;
        public static long MaxFileSize = Long.MAX_VALUE;
    }
}
