/*
 * Moves anomaly-alert PMML models into and out of export formats as Base64 text. Export asks the
 * self-training functions' pmmlRetriever for the model by ID, renders it as a string and encodes
 * its bytes. Import decodes the text and passes the bytes to storePmmlModel under the given ID.
 * Every failure is rethrown as a plain Exception that carries only the cause's message.
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.analytics.ccc.pmml.PmmlUtils;
import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;

import org.dmg.pmml.PMML;
import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class provides methods to facilitate the import / export of pmml models associated with
 * anomaly alerts.
 */
public class PmmlModelImportExportUtilities {

   public static Element toXML(Document doc, String rootElementName, String modelID) throws Exception {
      Element rootElement = doc.createElement(rootElementName);

      try {
         String pmmlModelAsString = PmmlUtils.asString(ThingWatcherServiceFunctionHelper.getSelfTrainingFunctions().pmmlRetriever.apply(modelID));
         // getBytes uses the platform default charset. The encoded text goes into a CDATA section
         // inside the new element.
         CDATASection data = doc.createCDATASection(new Base64Encoder(pmmlModelAsString.getBytes()).processString());
         rootElement.appendChild(data);
      } catch (Exception ex) {
         throw new Exception("Unable to export anomalyAlert pmml model content: " + ex.getMessage());
      }

      return rootElement;
   }

   public static void fromXML(Element modelContentElement, String rootElementName, String modelID) throws Exception {
      // Reads the text of the child element named rootElementName. A missing or empty child skips
      // the import and stores nothing, without raising an error.
      String rawContent = XMLUtilities.getChildElementValueByTagNameWithNull(modelContentElement, rootElementName);

      if (StringUtilities.isNonEmpty(rawContent)) {
         try {
            byte[] modelData = new Base64Decoder(rawContent).processBytes();
            ThingWatcherServiceFunctionHelper.storePmmlModel(modelData, modelID);
         } catch (Exception ex) {
            throw new Exception("Unable to import anomalyAlert pmml model content: " + ex.getMessage());
         }
      }
   }

   /**
    * Returns the Base 64 of the pmml associated with the passed in modelID
    * @param modelID
    * @return the Base 64 encoded pmml content
    */
   public static String getPmmlContent(String modelID) throws Exception {

      try {
         String pmmlModelAsString = PmmlUtils.asString(ThingWatcherServiceFunctionHelper.getSelfTrainingFunctions().pmmlRetriever.apply(modelID));
         // Uses the same encoding as toXML but returns the bare text instead of wrapping it in an
         // element.
         return new Base64Encoder(pmmlModelAsString.getBytes()).processString();
      } catch (Exception ex) {
         throw new Exception("Unable to export anomalyAlert pmml model content: " + ex.getMessage());
      }

   }

   public static void fromJSON(JSONObject thingXmlJsonElements, String elementIdentifier, String modelID) throws Exception {
      // optString gives an empty value for a missing key, so an absent identifier stores nothing,
      // the same as in the XML path.
      String rawContent = thingXmlJsonElements.optString(elementIdentifier);

      if(StringUtilities.isNonEmpty(rawContent)){
         try {
            byte[] modelData = new Base64Decoder(rawContent).processBytes();
            ThingWatcherServiceFunctionHelper.storePmmlModel(modelData, modelID);
         } catch (Exception ex) {
            throw new Exception("Unable to import anomalyAlert pmml model content: " + ex.getMessage());
         }
      }
   }

}
