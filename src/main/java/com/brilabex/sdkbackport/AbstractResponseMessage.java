/*
 * Response message that holds a result text and an InfoTable result, and encodes them after the
 * message header. The layout is: the header; a flag byte, followed by the UTF-8 result message
 * when the flag is 1; then a type code byte, which is INFOTABLE followed by the binary table, or
 * NOTHING when there is no non-empty table. The result code is not stored in a field but derived
 * from the header's message type byte. read starts after the header and accepts only single-part
 * messages. Equality compares the result through InfoTableEquality.
 */
package com.brilabex.sdkbackport;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class AbstractResponseMessage extends AbstractMessage implements Response {

    /**
     * Descriptive message indicating the result of this operation.
     */
    private String resultMessage;

    /**
     * Results associated with this operation.
     */
    private InfoTable result;

    public AbstractResponseMessage() { }

    public AbstractResponseMessage(String resultMessage) {
        this(resultMessage, null);
    }

    public AbstractResponseMessage(String resultMessage, InfoTable result) {
        this.resultMessage = resultMessage;
        this.result = result;
    }

    /****************************************************************
     * Response Interface Methods
     *
     ***************************************************************/

    @Override
    public RESTAPIConstants.StatusCode getResultCode() {
        // With no header the result code is null rather than an exception. Otherwise
        // StatusCode.fromBinaryCode maps the header's message type byte to a status.
        if (getMessageHeader() == null)
            return null;
        else
            return RESTAPIConstants.StatusCode.fromBinaryCode(getMessageHeader().getMessageType());
    }

    @Override
    public String getResultMessage() {
        return this.resultMessage;
    }

    @Override
    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    @Override
    public InfoTable getResult() {
        return this.result;
    }

    @Override
    public void setResult(InfoTable result) {
        this.result = result;
    }

    public void write(ByteBuffer buffer) {
        getMessageHeader().write(buffer);

        // Write binary reply: result message
        if (SDKUtil.isEmpty(this.resultMessage)) {
            buffer.put((byte)0);
        }
        else {
            buffer.put((byte)1);
            StringCodingHelper.writeUTF8(buffer, this.resultMessage);
        }

        // Write binary reply: result
        if(this.result != null && !this.result.isEmpty()) {
            buffer.put(BaseTypes.INFOTABLE.code());
            try {
                // InfoTable.toBinary writes to a stream, so the buffer is wrapped in a
                // ByteBufferOutputStream. flush is called so the stream has passed the whole
                // encoded table to the buffer before write returns.
                EnhancedDataOutputStream outputStream = new EnhancedDataOutputStream(
                        new ByteBufferOutputStream(buffer));
                InfoTable.toBinary(outputStream, this.result);
                outputStream.flush();
            }
            catch (final RuntimeException | Error e) {
                throw e;
            }
            catch (final Exception e) {
                throw new RuntimeException("Failed to encode result: " + e.getMessage(), e);
            }
        }
        else {
            buffer.put(BaseTypes.NOTHING.code());
        }
    }

    @Override
    public void write(EnhancedDataOutputStream out) throws IOException {
        getMessageHeader().write(out);

        // Write binary reply: result message
        if (SDKUtil.isEmpty(this.resultMessage)) {
            out.writeByte(0);
        }
        else {
            out.writeByte(1);
            out.writeUTF8(this.resultMessage);
        }

        // Write binary reply: result
        if (this.result != null && !this.result.isEmpty()) {
            out.writeByte(BaseTypes.INFOTABLE.code());

            try {
                InfoTable.toBinary(out,this.result);
            }
            catch (final IOException | RuntimeException | Error e) {
                throw e;
            }
            catch (final Exception e) {
                throw new IOException("Failed to encode result: " + e.getMessage(), e);
            }
        }
        else {
            out.writeByte(BaseTypes.NOTHING.code());
        }

    }

    @Override
    public void read(EnhancedDataInputStream in) throws IOException {
        // Multi-part headers are rejected with UnsupportedOperationException before any byte is
        // read from the stream.
        if (getMessageHeader().isMultiPart())
            throw new UnsupportedOperationException("Multi-part message are not yet supported");

        byte hasResultMessage = in.readByte();
        if(hasResultMessage != 0)
            this.resultMessage = in.readUTF8();

        try {
            // The result is read as a generic primitive of whatever type its code byte names, then
            // converted to an InfoTable and cast.
            IPrimitiveType<?, ?> rawResult = BaseTypes.ReadPrimitiveFromStream(in);
            this.result = (InfoTable) BaseTypes.ConvertToObject(rawResult, BaseTypes.INFOTABLE);
        }
        catch (final IOException | RuntimeException | Error e) {
            throw e;
        }
        catch (final Exception e) {
            throw new RuntimeException("Error while decoding result: " + e.getMessage(), e);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.result == null) ? 0 : this.result.hashCode());
        result = prime * result + ((this.resultMessage == null) ? 0 : this.resultMessage.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractResponseMessage other = (AbstractResponseMessage)obj;
        if (this.result == null) {
            if (other.result != null) {
                return false;
            }
        }
        else if (!InfoTableEquality.equals(this.result,other.result)) {
            return false;
        }
        if (this.resultMessage == null) {
            if (other.resultMessage != null) {
                return false;
            }
        }
        else if (!this.resultMessage.equals(other.resultMessage)) {
            return false;
        }
        return true;
    }
}
