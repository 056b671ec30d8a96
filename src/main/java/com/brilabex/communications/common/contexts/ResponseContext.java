package com.brilabex.communications.common.contexts;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;

/**
 * Context of a response message. The status code travels as the message type; the body is a flag
 * byte with the result message when the flag is 1, then a type code with the result table
 * (INFOTABLE) or no result (NOTHING).
 */
public class ResponseContext extends MessageContext {

	private String _resultMessage = null;
	private InfoTable _result = null;

	/**
	 * A new response reports success until another code is set.
	 */
	public ResponseContext() {
		setResultCode(RESTAPIConstants.StatusCode.STATUS_SUCCESS);
	}

	public RESTAPIConstants.StatusCode getResultCode() {
		return RESTAPIConstants.StatusCode.fromBinaryCode(getType());
	}

	public void setResultCode(RESTAPIConstants.StatusCode value) {
		setType(value.binaryCode());
	}

	public String getResultMessage() {
		return _resultMessage;
	}

	public void setResultMessage(String value) {
		_resultMessage = value;
	}

	public InfoTable getResult() {
		return _result;
	}

	public void setResult(InfoTable value) {
		_result = value;
	}

	public boolean hasResult() {
		return _result != null;
	}

	/**
	 * Turns a failure into the response: the status of an HTTP exception, otherwise
	 * STATUS_INTERNAL_ERROR, with the exception's message.
	 */
	public void applyError(Exception error) {
		RESTAPIConstants.StatusCode code = RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR;
		// An HTTP exception that carries no status code still falls back to the internal-error
		// status.
		if (error instanceof GenericHTTPException && ((GenericHTTPException) error).getStatusCode() != null) {
			code = ((GenericHTTPException) error).getStatusCode();
		}
		setResultCode(code);
		// The message is stored as given. A null or empty message is later written as flag 0.
		setResultMessage(error.getMessage());
	}

	@Override
	public void initializeFromBinary(byte[] message) throws Exception {
		EnhancedDataInputStream dis = readHeader(message);
		try {
			// Reset first, so a context that is read twice does not keep an earlier message when
			// the flag is 0.
			_resultMessage = null;
			// Any non-zero flag counts as present, although writeBinary only ever writes 1.
			if (dis.readByte() != 0) {
				_resultMessage = dis.readUTF8();
			}
			IPrimitiveType result = BaseTypes.ReadPrimitiveFromStream(dis);
			// A null read clears the result instead of leaving the one from an earlier read.
			_result = (result == null) ? null : (InfoTable) BaseTypes.ConvertToObject(result, BaseTypes.INFOTABLE);
		}
		finally {
			dis.close();
		}
	}

	@Override
	public void writeBinary(EnhancedDataOutputStream dos) throws Exception {
		writeHeader(dos);
		// A null or empty message is sent as flag 0 and reads back as null, not as an empty
		// string.
		if (StringUtilities.isNonEmpty(_resultMessage)) {
			dos.writeByte(1);
			dos.writeUTF8(_resultMessage);
		}
		else {
			dos.writeByte(0);
		}
		if (_result != null) {
			// The type code goes first so the reader knows how to decode what follows.
			dos.writeByte(BaseTypes.INFOTABLE.code());
			InfoTable.toBinary(dos, _result);
		}
		else {
			dos.writeByte(BaseTypes.NOTHING.code());
		}
		dos.flush();
	}

	@Override
	public String toString() {
		return "[ resultCode = " + getResultCode() + ", resultMessage = " + _resultMessage + ", requestId = " + getRequestId()
				+ ", endpointId = " + getEndpointId() + ", sessionId = " + getSessionId() + " ]";
	}
}
