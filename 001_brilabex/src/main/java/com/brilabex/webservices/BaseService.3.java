package com.brilabex.webservices;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.subsystems.licensing.LicensingDeniedException;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.VTQList;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.ux.media.MediaEntity;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeoutException;
import javax.servlet.http.HttpServlet;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.owasp.esapi.ESAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class BaseService extends HttpServlet 
{	

	/**
	 * Deletes the named entity, or, when a characteristic is present, calls the delete service
	 * mapped to that characteristic with the request target. A missing manager, a
	 * non-service-provider entity, a missing mapping or an empty delete-service name all end in
	 * 405.
	 */
	private void handleDelete(HttpExecutionContext context) throws Exception 
	{
		BaseManager _manager = getManager();
		if (_manager!=null)
		{
            String entityName = context.getRequestContext().getEntityName();
            RootEntity entity = _manager.getEntity(entityName);
            if(entity == null)
                throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            
            // system objects can never be deleted
            if(entity.isSystemObject())
                throw new InvalidRequestException("System Objects Cannot Be Deleted", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
            	
        	if(entity.isEditableSystemObject()) {
        		throw new InvalidRequestException("Editable System Objects Cannot Be Deleted", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        	}
        	
         // extension objects cannot be deleted
            if(entity.isExtensionObject())
                throw new InvalidRequestException("Extension Objects Cannot Be Deleted", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);

            // Existence and protected-object checks come first, so those cases report 404/403
            // before the delete permission is evaluated.
            _manager.checkDeletePermission(entity, false);
			
			String characteristic = context.getRequestContext().getCharacteristicName();
			if (StringUtilities.isNullOrEmpty(characteristic))
			{				
					// getParameter returns null when no "reason" parameter was sent.
					_manager.deleteEntity(entity.getName(),
							context.getRequest().getParameter("reason"), false);
				
				addEmptyJsonToResponseIfNeeded(context);
				return;
			}else{
				String target = context.getRequestContext().getTarget();
				if (entity instanceof IServiceProvider) {
					IServiceProvider sp = (IServiceProvider) entity;
					ServiceMapping mapping = sp.getInstanceServiceMapping(characteristic);

					if (mapping != null) {
						String deleteService = mapping.getDeleteService();

						if (StringUtilities.isNonEmpty(deleteService)) {
							ServiceDefinition deleteServiceDefinition = sp.getInstanceServiceDefinition(deleteService);
							
							if (deleteServiceDefinition != null) {
								try {
									ValueCollection values = new ValueCollection();
									
									// the target is passed in the last parameter of the delete service
									FieldDefinition fieldDefinition = null;
									// Keeps the last parameter in the iteration order of
									// getParameters().values(), and only that parameter gets the
									// target; any earlier parameters of the delete service are
									// left out of the values passed in.
									for (FieldDefinition fd : deleteServiceDefinition.getParameters().values()) {
										fieldDefinition = fd;
									}
									// A delete service with no parameters has nowhere to receive
									// the target, so this is reported as 500.
									if (fieldDefinition == null) {
										String message = buildComposerRegexKeyMessageForUnableToInvokeService(
												deleteService, 
												sp.getName(), 
												"Service Definition does not have any parameters");
										throw new InvalidRequestException(message, 
												RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
									}
									values.put(fieldDefinition.getName(),
												BaseTypes.ConvertToPrimitive(target, fieldDefinition.getBaseType()));
									sp.processAPIServiceRequest(deleteService, values);	
									return;
									
								} catch (InvalidRequestException ire) {
									throw ire;
								} catch (TimeoutException toe){
									String msg = deleteService + " timed out on " + sp.getName();
									throw new InvalidRequestException(msg, RESTAPIConstants.StatusCode.STATUS_GATEWAY_TIMEOUT, toe);
								} catch(Exception ex) {
									String message = buildComposerRegexKeyMessageForUnableToInvokeService(
											deleteService, 
											sp.getName());
									throw new InvalidRequestException(message, 
											RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, ex);
								}
							}
							
							// Reached only when the definition lookup returned null, because the
							// try block above always returns or throws.
							String message = buildComposerRegexKeyMessageForUnableToInvokeService(
									deleteService, 
									sp.getName(), 
									"Service Definition does not exist");
							throw new InvalidRequestException(message, 
									RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
						}
					}
				}
			}
			
			// no delete target was found, so we return an invalid request
			throw new InvalidRequestException ("Invalid Request", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
			
		}
        
        else
        {
            throw new InvalidRequestException ("Invalid Request", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);            
        }
	}
		
	protected void handleRead(HttpExecutionContext context) throws Exception 
	{	
		BaseManager _manager = getManager();
        if (_manager!=null)
        {
            String entityName = context.getRequestContext().getEntityName();
            
            // "*" asks for a skeleton instance from the manager rather than a stored entity. It is
            // initialized with ContextType.NONE and serialized with default options.
            if (entityName.equals("*"))
            {
                // if we just want a skeleton instance, just grab it from the Manager
                RootEntity entity = _manager.getSkeletonInstance();
                entity.initializeEntity(ContextType.NONE);
                SerializationOptions options = new SerializationOptions();
                // A response type not listed here writes no body.
                switch (context.getResponseType())
                {
                    case HTML:
                        processInfoTableOutput(context,entity.toInfoTable(),_manager.getEntityType().name()+" : "+ entityName,getEntityLinks(entity));
                        break;
                    case XML:
                        Document doc = XMLUtilities.createDocument();
                        // Waits up to 30 units of SerializationUtilities.DEFAULT_UNIT for the
                        // serialized result.
                        Element element = (Element) entity.toXML(doc,_manager.getEntityType().name(),options).get(30, SerializationUtilities.DEFAULT_UNIT);
                        doc.appendChild(element);                        
                        processXMLOutput(context,doc);
                        break;
                    case JSON:
                    case COMPRESSEDJSON:
                        JSONObject jsonObject = (JSONObject) entity.toJSON(options).get(30, SerializationUtilities.DEFAULT_UNIT);
                        processJSONOutput(context,jsonObject);
                        break;
                }
            }            
            else 
            {               

                RootEntity entity = _manager.getEntity(entityName);
                if(entity == null) {
                	String message = buildComposerRegexKeyMessageForEntityNotFound(entityName);
                    throw new InvalidRequestException(message,RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                }
                
                // if an extension mashup, validate access to the app the mashup belongs to
                if(entity instanceof Mashup && entity.isExtensionObject() && !LicensingSubsystem.getSubsystemInstance().hasLicensedAccess(entityName)) {
	               	throw new LicensingDeniedException("You don't have a valid license.  Ask your administrator for access to the following license feature: " + LicensingSubsystem.getSubsystemInstance().getEntityAssociatedAppLicenseName(entityName), RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
                }
                
                // if a mashup and referenced as an HTML entity redirect to the runtime
                if (entity instanceof Mashup && context.getResponseType()== HttpExecutionContext.ResponseType.HTML)
                {
                    Mashup mashup = (Mashup)entity;
                    // build up the Parameters
                    ValueCollection parameterValues = new ValueCollection();
                    
                    // check to see if any parameters were passed
                    switch (context.getRequestType())
                    {
                        case HTML:
                            for (FieldDefinition parameter : mashup.getParameters().values())
                            {
                                // Only parameters actually present in the request are converted.
                                // Absent ones are left out of parameterValues rather than set to
                                // null.
                                if (context.getRequestContext().getParameter(parameter.getName()) !=null)
                                {
                                    parameterValues.put(parameter.getName(),BaseTypes.ConvertToPrimitive(context.getRequestContext().getParameter(parameter.getName()), parameter.getBaseType()));
                                }
                            }
                            break;
                        case XML:
                            try
                            {
                                Element docElement = context.getRequestContext().getXMLInput().getDocumentElement();
                                for (FieldDefinition parameter : mashup.getParameters().values())
                                {
                                    String sValue= XMLUtilities.getChildElementValueByTagNameWithNull(docElement, parameter.getName());
                                    if (sValue!= null)
                                    {
                                        parameterValues.put(parameter.getName(), BaseTypes.ConvertToPrimitive(sValue, parameter.getBaseType()));
                                    }
                                }
                            }
                            catch (Exception eParse)
                            {
                                // Any failure while reading the XML body, including conversion of
                                // a value, is reported as 406.
                                throw new InvalidRequestException("Unable To Parse XML Request",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                            }
                            break;
                        case JSON:
                          try
                          {
                              JSONObject jsonObject = context.getRequestContext().getJSONInput();
                              for (FieldDefinition parameter : mashup.getParameters().values())
                              {
                                  // opt returns null only for a missing key, so an explicit JSON
                                  // null is still passed to conversion.
                                  if (jsonObject.opt(parameter.getName())!=null)
                                  {
                                      parameterValues.put(parameter.getName(), BaseTypes.ConvertToPrimitive(jsonObject.get(parameter.getName()), parameter.getBaseType()));
                                  }
                              }
                          }
                          catch (Exception eParse)
                          {
                              throw new InvalidRequestException("Unable To Parse JSON Request",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                          }
                            break;                            

                    }
                    
                    // redirect back to the runtime/index page with the name of the mashup
                    StringBuilder redirectURL = new StringBuilder();
                    redirectURL.append("/Brilabex/Runtime/index.html");
                    // Without SSO the mashup name is placed in the fragment, which the browser
                    // does not send to the server. With SSO it goes in the query string, which the
                    // server receives.
                    if(!ThreadLocalContext.getSSOContext().isSSOEnabled())
                    {
                        redirectURL.append("#mashup=");
                    }
                    else
                    {
                        redirectURL.append("?mashup=");
                    }
                    redirectURL.append(entityName);
                    
                    // The caller's query string is appended after the mashup name with "&". In the
                    // "#" form those pairs end up inside the fragment, and in the "?" form they
                    // become extra query parameters.
                    if(context.getRequest().getQueryString() != null) {
                        redirectURL.append("&" + context.getRequest().getQueryString());
                    }
                    
                    // Marked as redirected before the redirect is sent, so the context records it
                    // even if sending fails.
                    context.setWasRedirected(true);
                    ESAPI.httpUtilities().sendRedirect(context.getResponse(), redirectURL.toString());
                }
               
                else if(entity instanceof MediaEntity && context.getResponseType() != HttpExecutionContext.ResponseType.JSON) {
               	 _manager.checkReadPermission(entity, false);
               	 if(context.getResponseType() == HttpExecutionContext.ResponseType.HTML) {
               		 Object contentResult = ((MediaEntity)entity).getContent(context);
               		 if(contentResult != null && contentResult instanceof ImagePrimitive) {
               			 ImagePrimitive imagePrimitive = (ImagePrimitive)contentResult;
               			 context.getResponse().setContentType(imagePrimitive.getMimeType());
               			 context.getOutputStream().write(imagePrimitive.getValue());
               		 }
               	 }
                }
                
                else {
                    _manager.checkReadPermission(entity, false);
                    
                    // The entity is read again after the permission check, and it can vanish in
                    // between, hence the second 404.
                    entity = _manager.readEntity(entityName,false);
                    if(entity == null) {
                        throw new InvalidRequestException(buildComposerRegexKeyMessageForEntityNotFound(entityName), RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                    }
                     
                    // Password hash details are filtered from stored entities, unlike the skeleton
                    // path, which uses default options.
                    SerializationOptions options = new SerializationOptions( SerializationOptions.SecurityOption.FILTER_PASSWORD_HASH_INFO );
                    switch (context.getResponseType())
                    {
                       case HTML:
                           processInfoTableOutput(context,entity.toInfoTable(),_manager.getEntityType().name()+" : "+ entityName,getEntityLinks(entity));
                           break;
                       case XML:
                           Document doc = XMLUtilities.createDocument();
                           Element element = (Element) entity.toXML(doc,_manager.getEntityType().name(),options).get(30, SerializationUtilities.DEFAULT_UNIT);
                           doc.appendChild(element);                        
                           processXMLOutput(context,doc);
                           break;
                       case JSON:
                       case COMPRESSEDJSON:
                           JSONObject jsonObject = (JSONObject) entity.toJSON(options).get(30, SerializationUtilities.DEFAULT_UNIT);
                           processJSONOutput(context,jsonObject);
                           break;
                    }                    
                }
            }
            
        }
        else throw new InvalidRequestException ("Invalid Request", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
        
	}
	
	/**
	 * Writes property values when the characteristic is Properties. Otherwise the write goes to
	 * the first permission or configuration handler that accepts it, and 405 is thrown when none
	 * does.
	 */
	private void handleWrite(HttpExecutionContext context) throws Exception {
	
		boolean isWriteHandled = false;
		String characteristic = context.getRequestContext().getCharacteristicName();

        SerializationOptions options = new SerializationOptions();

		if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Properties.name())) {
			BaseManager _manager = getManager();
			String entityName = context.getRequestContext().getEntityName();
			String target = context.getRequestContext().getTarget();

			final RootEntity entity = _manager.getEntity(entityName);
			if (entity == null)
				throw new InvalidRequestException("Object With This Name Does Not Exist",
						RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

			if (!(entity instanceof IPropertyProvider))
				throw new InvalidRequestException("This Entity Does Not Provide Properties",
						RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);

			IPropertyProvider propertyProvider = (IPropertyProvider) entity;

			// Every value written by this request carries the same timestamp.
			DateTime eventTime = new DateTime();
			// Wildcard target: names that are not properties of the entity are skipped silently
			// rather than rejected.
			if (target.equals("*")) // this is a wildcard property case
			{
				HashMap<String,VTQList> pendingWrites = new HashMap<>();
				if (context.getRequestType() == HttpExecutionContext.RequestType.HTML) {
					for (String propertyName : context.getRequestContext().getParameters().keySet()) {
						if (propertyProvider.hasProperty(propertyName)) {
							IPrimitiveType value = null;

							// Get the property value as an Object
							Object propValue = context.getRequestContext().getParameter(propertyName);
							if (propValue != null) {
								value = BaseTypes.ConvertToPrimitive(propValue,
										propertyProvider.getPropertyType(propertyName));
								// Each property gets its own list. XML input can repeat an element
								// name, so one property may collect several VTQs in document
								// order. Parameter maps and JSON keys are unique, so there each
								// list holds exactly one VTQ.
								if (!pendingWrites.containsKey(propertyName)){
									pendingWrites.put(propertyName, new VTQList());
								}

                                VTQList writeQueue = pendingWrites.get(propertyName);
                                writeQueue.add(new VTQ(value,eventTime,QualityStatus.GOOD));
							}
						}
					}
				} else if (context.getRequestType() == HttpExecutionContext.RequestType.XML) {
					ArrayList<Element> eValues = XMLUtilities.getChildElements(
							context.getRequestContext().getXMLInput().getDocumentElement());

					for (Element eValue : eValues) {
						String propertyName = eValue.getNodeName();
						if (propertyProvider.hasProperty(propertyName)) {
							IPrimitiveType value = null;
							value = VTQ
									.fromXMLTyped(propertyProvider.getPropertyType(propertyName), eValue, options)
									.getValue();
							if (!pendingWrites.containsKey(propertyName)){
								pendingWrites.put(propertyName, new VTQList());
							}

                            VTQList writeQueue = pendingWrites.get(propertyName);
                            writeQueue.add(new VTQ(value,eventTime,QualityStatus.GOOD));
						}
					}
				} else if (context.getRequestType() == HttpExecutionContext.RequestType.BINARY) {
					for (String propertyName : context.getRequestContext().getParameters().keySet()) {
						if (propertyProvider.hasProperty(propertyName)) {
							IPrimitiveType value = null;

							// Get the property value as an Object
							Object propValue = context.getRequestContext().getParameter(propertyName);
							if (propValue != null) {
								value = BaseTypes.ConvertToPrimitive(propValue,
										propertyProvider.getPropertyType(propertyName));
								if (!pendingWrites.containsKey(propertyName)){
									pendingWrites.put(propertyName, new VTQList());
								}

                                VTQList writeQueue = pendingWrites.get(propertyName);
                                writeQueue.add(new VTQ(value,eventTime,QualityStatus.GOOD));
							}
						}
					}
				} else {

					Iterator<String> iPropertyNames = context.getRequestContext().getJSONInput().keys();
					while (iPropertyNames.hasNext()) {
						String propertyName = iPropertyNames.next();
						if (propertyProvider.hasProperty(propertyName)) {
							IPrimitiveType value = null;
							Object valueObject = context.getRequestContext().getJSONInput().opt(propertyName);
							// Missing keys and JSON nulls are skipped, so a null cannot be written
							// through the wildcard JSON form.
							if ((valueObject == null) || (valueObject == JSONObject.NULL))
								continue;

	                        value = BaseTypes.ConvertToPrimitive(valueObject,propertyProvider.getPropertyType(propertyName));
	                        if (!pendingWrites.containsKey(propertyName)){
								pendingWrites.put(propertyName, new VTQList());
							}

                            VTQList writeQueue = pendingWrites.get(propertyName);
                            writeQueue.add(new VTQ(value,eventTime,QualityStatus.GOOD));
						}
					}					
				}
				// Authorization is checked for every collected property before setPropertiesVTQ is
				// called, so the write is attempted only after all checks have run. An empty map
				// is still passed on.
				if(entity instanceof IRunTimeSecurableEntity) 
				{
					for(String propertyName : pendingWrites.keySet())
					{
						((IRunTimeSecurableEntity)entity).checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propertyName, ThreadLocalContext.getSecurityContext(),false);
						
					}
				}
				// perform the write
				propertyProvider.setPropertiesVTQ(pendingWrites);
				
			} else { // non-wildcard case; single value

				// Single-property write. HTML and BINARY read a "value" parameter, where absence
				// or a failed conversion is 400. JSON reads the key named after the property,
				// where absence is 406. XML converts the whole document element.
				String prop = target;

				if (propertyProvider.hasProperty(prop)) {
					IPrimitiveType value = null;
					if (context.getRequestType() == HttpExecutionContext.RequestType.HTML) {
						Object oValue = null;
						oValue = context.getRequestContext().getParameter("value");

						if (oValue == null)
							throw new InvalidRequestException("No Property Value Provided",
									RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

						try {
							value = BaseTypes.ConvertToPrimitive(oValue, propertyProvider.getPropertyType(prop));
						} catch (Exception ex) {
							throw new InvalidRequestException(
									"Invalid Property Value Provided: " + ex.getMessage(),
									RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
						}
					} else if (context.getRequestType() == HttpExecutionContext.RequestType.XML) {
						// The request's document element itself holds the value, not a child named
						// after the property.
						value = VTQ
								.fromXMLTyped(propertyProvider.getPropertyType(prop),
										context.getRequestContext().getXMLInput().getDocumentElement(), options)
								.getValue();
					} else if (context.getRequestType() == HttpExecutionContext.RequestType.BINARY) {
						Object oValue = null;
						oValue = context.getRequestContext().getParameter("value");

						if (oValue == null)
							throw new InvalidRequestException("No Property Value Provided",
									RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

						try {
							value = BaseTypes.ConvertToPrimitive(oValue, propertyProvider.getPropertyType(prop));
						} catch (Exception ex) {
							throw new InvalidRequestException(
									"Invalid Property Value Provided: " + ex.getMessage(),
									RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
						}
					} else {
						Object valueObject = context.getRequestContext().getJSONInput().opt(prop);
						// Only a missing key is rejected here. JSONObject.NULL is not null and
						// goes on to conversion.
						if (valueObject == null)
							throw new InvalidRequestException(
									"JSON Content for " + prop + " Was Not Valid" + characteristic,
									RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

						value = BaseTypes.ConvertToPrimitive(valueObject, propertyProvider.getPropertyType(prop));
					}
				
					// A null converted value writes nothing, yet the request still counts as
					// handled and gets the empty-JSON response.
					if (value!=null)
					{
						HashMap<String,VTQList> pendingWrites = new HashMap<>();
						VTQList values = new VTQList();
						values.add(new VTQ(value,eventTime,QualityStatus.GOOD));
						pendingWrites.put(prop, values);
						
						if(entity instanceof IRunTimeSecurableEntity) 
						{
							for(String propertyName : pendingWrites.keySet())
							{
								((IRunTimeSecurableEntity)entity).checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propertyName, ThreadLocalContext.getSecurityContext(),false);
							}
						}
						
						propertyProvider.setPropertiesVTQ(pendingWrites);
					}
				} else
					throw new InvalidRequestException("Unable To Write " + target + " on " + entityName
							+ " - Invalid Property : " + prop + " in " + propertyProvider.getName(),
							RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			isWriteHandled = true;
		
		} else if (handleDesignTimePermissionWrite(context) || handleVisibilityPermissionWrite(context) || handleRunTimePermissionWrite(context)
				|| handleInstanceDesignTimePermissionWrite(context) || handleInstanceVisibilityPermissionWrite(context) || handleInstanceRunTimePermissionWrite(context)
				|| handleConfigurationWrite(context, options)) {
			isWriteHandled = true;
		} 

		if (isWriteHandled) {
			addEmptyJsonToResponseIfNeeded(context);
			return;
		} else {
			throw new InvalidRequestException("Invalid Request ",
					RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}
}
