package com.brilabex.types.primitives.structs;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;

import org.joda.time.DateTime;
import org.w3c.dom.Element;

/**
 * A value with the time it was taken and its quality. An empty VTQ (no value, time 0, quality
 * UNKNOWN) is the "default" state: see isDefaultValue.
 */
public class VTQ implements Cloneable {

    private IPrimitiveType _value = null;
    /**
     * Time 0 is the epoch. Together with UNKNOWN quality, it marks the default state.
     */
    private DateTime _time = new DateTime(0L);
    private QualityStatus _quality = QualityStatus.UNKNOWN;

    public VTQ() {

    }

    /**
     * Stamps the value with the current time and GOOD quality.
     */
    public VTQ( IPrimitiveType value ) {
        // new DateTime() is the current instant in the default time zone.
        this(value, new DateTime(), QualityStatus.GOOD);
    }

    public VTQ( IPrimitiveType value, DateTime time, QualityStatus quality ) {
        _value = value;
        _time = time;
        _quality = quality;
    }

    /**
     * A VTQ holding a value that was never really set: time 0 and quality UNKNOWN, so
     * isDefaultValue is true.
     */
    public static VTQ forDefault( IPrimitiveType value ) {
        return new VTQ(value, new DateTime(0L), QualityStatus.UNKNOWN);
    }

    /**
     * A VTQ for a value written as XML (e.g. a property write request): the element content is
     * read as the given base type, stamped with the current time and GOOD quality.
     */
    public static VTQ fromXMLTyped( BaseTypes baseType, Element element, SerializationOptions options ) throws Exception {
        return new VTQ(BaseTypes.ConvertXMLToPrimitive(element, baseType, options));
    }

    public IPrimitiveType getValue( ) {
        return _value;
    }

    public void setValue( IPrimitiveType value ) {
        _value = value;
    }

    public DateTime getTime( ) {
        return _time;
    }

    public void setTime( DateTime value ) {
        _time = value;
    }

    public QualityStatus getQuality( ) {
        return _quality;
    }

    public void setQuality( QualityStatus value ) {
        _quality = value;
    }

    /**
     * True while the time is still 0 (or unset) and the quality UNKNOWN, whatever the value is.
     */
    public boolean isDefaultValue( ) {
        // The value is not checked, so a VTQ holding a real value still counts as default until
        // its time or quality is set.
        return _quality == QualityStatus.UNKNOWN && (_time == null || _time.getMillis() == 0L);
    }

    /**
     * A plain VTQ copy, also for subclasses, so the result is a snapshot of value, time and
     * quality. The value is cloned; DateTime is immutable and shared.
     */
    @Override
    public VTQ clone( ) {
        // How deep the copy goes depends on the value's clone. An XMLPrimitive clone shares its
        // Document.
        return new VTQ(_value == null ? null : _value.clone(), _time, _quality);
    }

    @Override
    public String toString( ) {
        StringBuilder sbVTQ = new StringBuilder();
        sbVTQ.append("[value=");
        // A null value shows as "null" in the text.
        sbVTQ.append(_value == null ? null : _value.getStringValue());
        sbVTQ.append(", time=");
        sbVTQ.append(_time);
        sbVTQ.append(", quality=");
        sbVTQ.append(_quality);
        sbVTQ.append("]");
        return sbVTQ.toString();
    }
}
