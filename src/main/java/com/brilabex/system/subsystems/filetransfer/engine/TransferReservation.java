package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

/**
 * Container class for the data to be represented inside a file transfer reservation.
 */
public class TransferReservation implements Serializable {

    private static final long serialVersionUID = -5568130279608412677L;

    public static final String DATA_SHAPE = "TransferReservation";

    private String reservationId;

    private String reservedBy;

    private DateTime reservedAt;

    private boolean isExternal;

    /**
     * This constructor is to create a non-external Reservation for a job
     * 
     * @param reservationId
     * @param reservedBy
     */
    TransferReservation(String reservationId, String reservedBy) {
        this(reservationId, reservedBy, DateTime.now(), false);
    }
    
    /**
     * This constructor is to create an Reservation for the job or external file transfer
     * 
     * @param reservationId
     * @param reservedBy
     * @param isExternal
     */
    public TransferReservation(String reservationId, String reservedBy, boolean isExternal) {
        this(reservationId, reservedBy, DateTime.now(), isExternal);
    }

    /**
     * This constructor is to re-create an Reservation from data stored on cache or DB.
     * 
     * @param reservationId
     * @param reservedBy
     * @param reservedAt
     * @param isExternal
     */
    protected TransferReservation(String reservationId, String reservedBy, DateTime reservedAt, boolean isExternal) {
        // Null id and user become empty strings and a null time becomes the current time, so
        // equals, hashCode and tuple conversion never see nulls from this constructor.
        this.reservationId = reservationId == null ? "" : reservationId;
        this.reservedBy = reservedBy == null ? "" : reservedBy;
        this.reservedAt = reservedAt == null ? new DateTime() : reservedAt;
        this.isExternal = isExternal;
    }

    /**
     * Sets only the id. reservedBy and reservedAt stay null and isExternal stays false, so such an
     * instance works for lookup and equality but not for tuple conversion, which reads the time.
     */
    private TransferReservation(String reservationId) {
        this.reservationId = reservationId == null ? "" : reservationId;
    }

    /**
     * A blank or null id yields null, not an empty reservation.
     */
    public static TransferReservation fromId(String reservationId) {
        return StringUtils.isNotBlank(reservationId) ? new TransferReservation(reservationId) : null;
    }

    /**
     * Constructs a TransferReservation from a ValueCollection. The value collection
     * should have 'id', 'reservedBy', and 'reservedAt' keys with primitive values
     * 
     * @param valueCollection holder of the data for this TransferReservation
     */
    public static TransferReservation fromValueCollection(ValueCollection valueCollection) {
        if (valueCollection == null) {
            throw new IllegalArgumentException("cannot create a TransferReservation from a null value collection");
        }

        final String reservationId = valueCollection.getStringValue("id");
        final String reservedBy = valueCollection.getStringValue("reservedBy");
        // The reservedAt entry must hold a DatetimePrimitive or the cast fails. The collection
        // carries no external flag, so the result is always non-external.
        final DateTime reservedAt = ((DatetimePrimitive) valueCollection.getPrimitive("reservedAt")).getValue();
        return new TransferReservation(reservationId, reservedBy, reservedAt, false);
    }

    public String getReservationId() {
        return reservationId;
    }

    public String getReservedBy() {
        return reservedBy;
    }

    public DateTime getReservedAt() {
        return reservedAt;
    }

    public boolean isExternal() {
        return isExternal;
    }

    public void setExternal(boolean isExternal) {
        this.isExternal = isExternal;
    }

    @Override
    public String toString() {
        return "TransferReservation{" + "reservationId='" + reservationId + '\'' + ", reservedBy='" + reservedBy + '\''
                + ", reservedAt=" + reservedAt + ", isExternal='" + isExternal + "\'}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        TransferReservation that = (TransferReservation) o;

        // Identity is the reservation id alone; user, time and external flag are ignored, so hash
        // sets keep one entry per id.
        return getReservationId().equals(that.getReservationId());
    }

    @Override
    public int hashCode() {
        return getReservationId().hashCode();
    }

    /**
     * Create a value collection from this TransferReservation
     */
    public ValueCollection toValueCollection() {
        final ValueCollection values = new ValueCollection();
        values.put("id", new StringPrimitive(getReservationId()));
        values.put("reservedBy", new StringPrimitive(getReservedBy()));
        // No external flag is written, so a round trip through fromValueCollection turns an
        // external reservation into a non-external one.
        values.put("reservedAt", new DatetimePrimitive(new DateTime(getReservedAt())));
        return values;
    }
}
