package com.brilabex.analytics.ccc.pmml;

import java.io.StringWriter;

import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamResult;

import org.dmg.pmml.PMML;
import org.jpmml.model.JAXBUtil;

/**
 * Stand-in for an anomaly-detection library that is not available: PMML helpers on the jpmml
 * pmml-model library.
 */
public final class PmmlUtils {

	private PmmlUtils() {
	}

	/**
	 * The PMML document as XML text.
	 */
	public static String asString(PMML pmml) throws JAXBException {
		StringWriter writer = new StringWriter();
		JAXBUtil.marshalPMML(pmml, new StreamResult(writer));
		return writer.toString();
	}
}
