package oracle.imaging.axf.commands.ucm;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.commands.AxfCommand;
import oracle.imaging.axf.commands.AxfParameterSpec;
import oracle.imaging.axf.commands.CommandUtil;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.ResponseCommand;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.security.opss.CSFManager;
import oracle.security.jps.service.credstore.PasswordCredential;
import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * The concrete class that implements the AxfCommand interface
 * to execute the AF_GRANT_ACCESS Classic Service call.
 */
public class AfGrantAccessCommand implements AxfCommand {
	
	/**
	 * The Configuration Namespace that identifies this class when reading
	 * solution parameters.
	 */
	public static final String configurationNamespace = AfGrantAccessCommand.class.getName();
	
	/**
	 * Standard Logger
	 */
	private final Logger logger = Logger.getLogger("oracle.imaging.axf");
	
	/**
	 * The name of this module
	 */
	private static final String MODULE_NAME = "AfGrantAccessCommand";
	
	/**
	 * An instance of IdcClientManager based on the IdcClientManager class
	 * in the RIDC API
	 */
	private IdcClientManager m_clientManager = null;
	
	/**
	 * An instance of IdcClient based on the IdcClient class in the RIDC API
	 */
	private IdcClient m_client = null;
	
	/**
	 * An instance of IdcContext based on the IdcContext class in the RIDC API
	 */
	private IdcContext m_userContext = null;
	
	/**
	 * This key is one of the required arguments for the AF_GRANT_ACCESS Classic
	 * Service call and must be passed to Oracle UCM as a URL field name.
	 */
	private final String usernameUCMKey = "dUserName";
	
	/**
	 * This key is one of the required arguments for the AF_GRANT_ACCESS Classic
	 * Service call and must be passed to Oracle UCM as a URL field name.
	 */
	private final String applicationUCMKey = "dAFApplication";
	
	/**
	 * This key is one of the required arguments for the AF_GRANT_ACCESS Classic
	 * Service call and must be passed to Oracle UCM as a URL field name.
	 */
	private final String businessObjTypeUCMKey = "dAFBusinessObjectType";
	
	/**
	 * This is the application key that must be passed to the AF_GRANT_ACCESS
	 * Classic Service call in RIDC.
	 */
	private final String applicationKey = "application";
	
	/**
	 * This is the BusinessObjectType key that must be passed to the AF_GRANT_ACCESS
	 * Classic Service call in RIDC.
	 */
	private final String businessObjTypeKey = "businessObjectType";
	
	/**
	 * This key is one of the key-value pairs that must be passed to the AF_GRANT_ACCESS
	 * Classic Service call in RIDC as a URL field name.
	 */
	private final String businessObjContextKey = "businessObjectContext";
	
	/**
	 * The user's Responsibility ID that is retrieved from the request's user context, and then 
	 * passed to the AF_GRANT_ACCESS Classic Service call in RIDC in the
	 * AFResponsibilityId field.
	 */
	private final String responsibilityIdKey = "RESP_ID";
	
	/**
	 * This is an array of keys that represent a Business Object in the 
	 * AF_GRANT_ACCESS Classic Service call in RIDC (e.g. WORKER_ID is a key
	 * that can refer to employee). The keys can represent Primary Key options
	 * or granular security keys.
	 */
	private final String businessObjKeys[] = {"businessObjectKey1","businessObjectKey2",
			                                  "businessObjectKey3","businessObjectKey4",
			                                  "businessObjectKey5"};
	
	/**
	 * This is an array of values that represent the value of the Business Object parameter
	 * from the AF_GRANT_ACCESS Classic Service call in RIDC.
	 */
	private final String businessObjValues[] = {"businessObjectValue1","businessObjectValue2",
                                                "businessObjectValue3","businessObjectValue4",
                                                "businessObjectValue5"};
	
	/**
	 * This is an array of values that will be added to the AfLabel container in Oracle UCM.
	 */
	private final String labelValues[] = {"labelValue1","labelValue2",
                                          "labelValue3","labelValue4",
                                          "labelValue5"};
	
	/**
	 * This is an array of field names passed to the AF_GRANT_ACCESS Classic Service
	 * and used in the UCM URL
	 */
	private final String agaKeys[] = {"pk1_key","pk2_key","pk3_key","pk4_key","pk5_key","AFLabel",
									  "AFBusinessObjectContext","AFResponsibilityId"};
	
	/**
	 * This is an array of values that are used in building the service call string for the
	 * AF_GRANT_ACCESS Classic Service in RIDC
	 */
	private final String agaValues[] = {"pk1_value","pk2_value","pk3_value","pk4_value","pk5_value"};
	
	/**
	 * This is used to capture the RIDC Classic Service to be called which must be AF_GRANT_ACCESS.
	 */
	private final String idcServiceKey = "IdcService";
	
	/**
	 * This is used in retrieving all the extra parameters that are used in the call to AF_GRANT_ACCESS
	 */
	private final String EXTRA = "extra";
	
	/**
	 * This is used to determine which field is required vs optional in the call to
	 * the AF_GRANT_ACCESS Classic Service
	 */
	private boolean isRequired = false;
	
	/**
	 * The number of business Object keys.
	 * @see #businessObjKeys
	 */
	private final int numberOfBusinessKeys = 5;
	
	/**
	 * The user context taken from the request.
	 */
	private HashMap<String, String> userContext = null;
	
	/**
	 * The characterset encoding used for the URL.
	 */
	private String encodingStd = "UTF-8";
	
	/**
	 * A flag to determine if the Business Object record is valid or not.
	 */
	private boolean invalidRecordData = false;
	
	/**
	 * An error message to return to the UI describing the invalid record data error.
	 */
	private String responseErrorMessage = "";
	
	/**
	 * A string representation containing the decoded label values
	 */
	private StringBuffer afLabel = new StringBuffer("");
	
	/**
	 * A string representation containing the encoded label values
	 */
	private String afLabelStrEncoded = "";
	
	/**
	 * A string representation containing the decoded Business Object Context
	 */
	private StringBuffer afBusinessObjectContext = new StringBuffer("");
	
	/**
	 * A string representation containing the encoded Business Object Context
	 */
	private String afBusinessObjectContextEncoded = "";
	
	/**
	 * A string representation containing the decoded Responsibility ID
	 */
	private StringBuffer afResponsibilityId = new StringBuffer("");
	
	/**
	 * A string representation containing the encoded Responsibility ID
	 */
	private String afResponsibilityIdEncoded = "";
	
	/**
	 * A flag to denote that the first entry is entered in the labels container
	 */
	private boolean firstLabelEntry = true;
	
	/**
	 * The message is returned to the front-end in case of an EBS msg.
	 */
	private final String CMD_EBS_RECORD_MUST_BE_SAVED_MSG = "Record must be committed before adding attachments";
	
	/**
	 * Constructor
	 */
	public AfGrantAccessCommand() {
	}
	
	/**
	 * The command required execute method which executes the logic for this command.
	 * This command executes the AF_GRANT_ACCESS Classic Service in Oracle UCM.  
	 * @param request
	 * @return
	 * @throws AxfException
	 */
	@SuppressWarnings("unchecked")
	public AxfResponse execute(AxfRequest request) throws AxfException {
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
		try {
			AxfResponse response = new AxfResponse();
			String adminUsernameValue = "";
			String usernameValue = "";
			String applicationValue = "";
			String businessObjTypeValue = "";
			String applicationValue_encoded = "";
			String businessObjTypeValue_encoded = "";
	    	String agaKey_values[] = {"","","","",""};
	    	String agaValue_values[] = {"","","","",""};
	    	String agaValue_values_encoded[] = {"","","","",""};
	    	HashMap<String, String> extraParamsHashmap = new HashMap<String, String>();

			// The user context from the request
			userContext = request.getUserContext();
			boolean grantAccessWasSuccessful = false;
			
			// Read the RIDC connection string from the solution parameters
			String ridcConnectionURL = CommandUtil.getSolutionParameter("RIDC_CONNECTION_STR",
					                                                    request.getSolutionNamespace(),
					                                                    request.getCommandNamespace(),
					                                                    configurationNamespace);
			
			if (ridcConnectionURL == null || ridcConnectionURL.length() < 1){
				throw new AxfException("TCM-91001", new Object[] { request.getSolutionNamespace(),
						                                           request.getCommandNamespace(),
						                                           configurationNamespace, "RIDC_CONNECTION_STR" });				
			}
			
			// The UCM URL Connection String
			String ucmConnectionURL = CommandUtil.getSolutionParameter("UCM_CONNECTION_STR",
					                                                    request.getSolutionNamespace(),
					                                                    request.getCommandNamespace(),
					                                                    configurationNamespace);
			
			if (ucmConnectionURL == null || ucmConnectionURL.length() < 1){
				throw new AxfException("TCM-91001", new Object[] { request.getSolutionNamespace(),
						                                           request.getCommandNamespace(),
						                                           configurationNamespace, "UCM_CONNECTION_STR" });				
			}
			
			// The RIDC admin username used to make the RIDC call to UCM
			adminUsernameValue = CommandUtil.getSolutionParameter("UCM_ADMIN_USER", 
									                              request.getSolutionNamespace(),
					                                              request.getCommandNamespace(),
					                                              configurationNamespace);
			
			if (adminUsernameValue == null || adminUsernameValue.length() < 1){
				throw new AxfException("TCM-91001", new Object[] { request.getSolutionNamespace(),
						                                           request.getCommandNamespace(),
						                                           configurationNamespace, "UCM_ADMIN_USER" });				
			}
			
			String cid = request.getConversationId();
			String authUser = "";
			
			// Get the session manager
			AxfSessionManager sessionMan = new AxfServiceLocator().getAxfSessionManager();
			
			if (cid != null){
				AxfConversation convo = sessionMan.getConversation(cid);
				if (convo == null){
					throw new AxfException("TCM-90001", new Object[] { cid });
				}
				
				// Retrieve the currently logged in user and the username for the RIDC
				// service call... this may come from the front-end
				usernameValue = convo.getUsername();
				authUser =  (String) convo.getConversationItem("AUTHENTICATED_USER_ID");
			}
			
			/*
			 * Obtain the MA_CSF_KEY, the CSF Key which is the alias of the key containing the name/password for MA user
			 */
			String MA_CSF_KEY = CommandUtil.getSolutionParameter("MA_CSF_KEY",
                    												request.getSolutionNamespace(),
                    												request.getCommandNamespace(),
                    												configurationNamespace);

			if (MA_CSF_KEY == null || MA_CSF_KEY.length() < 1)
			{
				throw new AxfException("TCM-91001", new Object[] { request.getSolutionNamespace(),
                        request.getCommandNamespace(),
                        configurationNamespace,
                        "MA_CSF_KEY" });
            }
			/*
			 * Retrieve the name from the MA csf key
			 */
			String MA_CSF_USER = null;
			PasswordCredential credential = CSFManager.getCSFCredential(MA_CSF_KEY);
			if (credential == null)
			{
				throw new AxfException("TCM-91023", new Object[] { MA_CSF_KEY });
            }
			else
				MA_CSF_USER = credential.getName();
			
			/*
			 * Check that user is same user as MA trusted user.
			 */
			if (!authUser.equalsIgnoreCase(MA_CSF_USER))
			{
				throw new AxfException("TCM-91022", new Object [] {});
			}
			
			/*
			 * Check validity of username for the RIDC service call... 
			 */
			if (usernameValue == null || usernameValue.length() < 1){
				throw new AxfException("TCM-91001", new Object[] { usernameValue,
						                                           request.getSolutionNamespace(), 
						                                           request.getCommandNamespace(),
					                                               "USER" });
			}
			
			// The parameters from the front-end
			HashMap<String, String> params = request.getRequestParameters();
			// The extra parameters from the front-end
			extraParamsHashmap = processExtraParams(request);
			
			// Process the Business Object Context - e.g. the menu item or page
			processBusinessObjectContext(businessObjContextKey, params);
			// Process the user's Responsibility ID.
			processResponsibilityId(responsibilityIdKey, userContext);
			
			// Process the application
			applicationValue_encoded = processRequiredParam(applicationKey, request, params);
			applicationValue = decodeValue(applicationValue_encoded);
			
			// Process the Business Object Type
			businessObjTypeValue_encoded = processRequiredParam(businessObjTypeKey, request, params);
			businessObjTypeValue = decodeValue(businessObjTypeValue_encoded); 
			// Process the data within the number of business object keys
			for (int i=0; i < numberOfBusinessKeys; i++){
				
				// Business Object Key 1 is required for this request
				if (i == 0){
					isRequired = true;
				}
				
				agaKey_values[i] = processBusinessObjKey(businessObjKeys[i], request, params, isRequired);				
				agaValue_values_encoded[i] = processBusinessObjValue(businessObjKeys[i],businessObjValues[i], request, params, isRequired);
                // The decoded values are passed to the RIDC service; the encoded ones go into the URL
                if (agaValue_values_encoded[i] != null)
                {
                    agaValue_values[i] = decodeValue(agaValue_values_encoded[i]);
                }

				if (logger.isLoggable(Level.FINER)){
					logger.finer(businessObjKeys[i]+" = "+agaKey_values[i]+", "+
				                 businessObjValues[i]+" = "+agaValue_values[i]);
				}
				
				processLabel(labelValues[i],params);
				// Set the required value to false because only the first 
				// key is required in this request.
				isRequired = false;
			}

			try {
				if (!invalidRecordData){
					m_clientManager = new IdcClientManager();
					m_client = m_clientManager.createClient(ridcConnectionURL);
					m_userContext = new IdcContext(adminUsernameValue);
					
					String operation = "AF_GRANT_ACCESS"; 
					
					StringBuffer finalServiceCallStr = new StringBuffer(operation);
					HashMap<String, String> args = new HashMap<String,String>();
					args.put(usernameUCMKey, usernameValue);
					args.put(applicationUCMKey, applicationValue);
					args.put(businessObjTypeUCMKey,businessObjTypeValue);
					
					finalServiceCallStr.append(" "+usernameUCMKey+"="+usernameValue);
					finalServiceCallStr.append(" "+applicationUCMKey+"="+applicationValue);
					finalServiceCallStr.append(" "+businessObjTypeUCMKey+"="+businessObjTypeValue);
					
					for (int i=0; i < numberOfBusinessKeys; i++){
						if (!agaValue_values[i].equals("")){
							args.put(agaKeys[i], agaKey_values[i]);
							args.put(agaValues[i], agaValue_values[i]);
							finalServiceCallStr.append(" "+agaKeys[i]+"="+agaKey_values[i]);
							finalServiceCallStr.append(" "+agaValues[i]+"="+agaValue_values[i]);
						}
					}
					
					if (afLabel != null && !afLabel.toString().equals("")){
						args.put(agaKeys[5],afLabel.toString());
						finalServiceCallStr.append(" "+agaKeys[5]+"="+afLabel.toString());
					}
					
					if (afBusinessObjectContext != null && !afBusinessObjectContext.toString().equals("")){
						args.put(agaKeys[6], afBusinessObjectContext.toString());
						finalServiceCallStr.append(" "+agaKeys[6]+"="+afBusinessObjectContext.toString());
					}
					
					if (afResponsibilityId != null && !afResponsibilityId.toString().equals("")){
						args.put(agaKeys[7], afResponsibilityId.toString());
						finalServiceCallStr.append(" "+agaKeys[7]+"="+afResponsibilityId.toString());
					}
					
					if (!extraParamsHashmap.isEmpty()){
						Iterator i = extraParamsHashmap.keySet().iterator();
	
				        while (i.hasNext()){
				            String key = (String) i.next();
				            String value = extraParamsHashmap.get(key);
				            args.put(key, value);
				            finalServiceCallStr.append(" "+key+"="+value);
				        }
					}
					
					DataBinder responseDataBinder = executeService(operation,args);
					String status = responseDataBinder.getLocal("StatusMessage");
					String afGuid = responseDataBinder.getLocal("afGuid");
					
					if (logger.isLoggable(Level.FINER)){
						logger.finer("The afGuid = "+afGuid);
					}
                    
					if (status == null || status.trim().equals("")){
						if (logger.isLoggable(Level.FINER)){
							logger.finer("Service - "+operation+" was invoked successfully!");
						}
						grantAccessWasSuccessful = true;
					} 
					                    
					if (grantAccessWasSuccessful){
						StringBuffer urlParamsBuffer = new StringBuffer("");
						StringBuffer baseURL = new StringBuffer("");
						baseURL.append(ucmConnectionURL);
						// Use the returned guid if there is one, otherwise pass all fields in the URL
						if (afGuid != null && !afGuid.equals("")){
							urlParamsBuffer.append("&afGuid="+afGuid);
						} else {
							if (!afLabel.toString().equals("")){
								if (logger.isLoggable(Level.FINER)){
									logger.finer("AFLabel = "+afLabel.toString());
								}
								afLabelStrEncoded = encodeValue(afLabel.toString());
								urlParamsBuffer.append("&"+agaKeys[5]+"="+afLabelStrEncoded);
							}
							
							if (!afBusinessObjectContext.toString().equals("")){
								if (logger.isLoggable(Level.FINER)){
									logger.finer("AFBusinessObjectContext = "+afBusinessObjectContext.toString());
								}
								afBusinessObjectContextEncoded = encodeValue(afBusinessObjectContext.toString());
								urlParamsBuffer.append("&"+agaKeys[6]+"="+afBusinessObjectContextEncoded);
							}
							
							if (!afResponsibilityId.toString().equals("")){
								if (logger.isLoggable(Level.FINER)){
									logger.finer("AFResponsibilityId = "+afResponsibilityId.toString());
								}
								afResponsibilityIdEncoded = encodeValue(afResponsibilityId.toString());
								urlParamsBuffer.append("&"+agaKeys[7]+"="+afResponsibilityIdEncoded);
							}
							
							urlParamsBuffer.append("&"+applicationUCMKey+"="+applicationValue_encoded);
							urlParamsBuffer.append("&"+businessObjTypeUCMKey+"="+businessObjTypeValue_encoded);
							
							for (int i=0; i < numberOfBusinessKeys; i++){
								if (!agaValue_values[i].equals("")){
									urlParamsBuffer.append("&"+agaKeys[i]+"="+agaKey_values[i]);
									urlParamsBuffer.append("&"+agaValues[i]+"="+agaValue_values_encoded[i]);
								}
							}
						}
					    if (logger.isLoggable(Level.FINER)){
					    	logger.finer("UCM service call = "+baseURL.toString()+urlParamsBuffer.toString());
					    }
					    response.addResponseCommand(new ResponseCommand("OPEN_BROWSER", baseURL.toString()+urlParamsBuffer.toString()));
					}
				} else {
					response.setErrorMessage(responseErrorMessage);
				}
				
			} catch (IdcClientException idc){
				throw new AxfException("TCM-91021", new Object[]{idc.getMessage()});
			}
			
			return response;
		} finally {
			logPoint.exit();
		}
	}

	/**
	 * This method is used to execute the call to the RIDC API.
	 * @param service
	 * @param arguments
	 * @return An instance of DataBinder based on the DataBinder class in the
	 *         RIDC API
	 * @throws IdcClientException
	 */
	@SuppressWarnings("unchecked")
	public DataBinder executeService(String service, Map<String, String> arguments) throws IdcClientException {
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
		DataBinder dataBinder = m_client.createBinder();
		dataBinder.putLocal(idcServiceKey, service);
		for (String key : arguments.keySet()){
			dataBinder.putLocal(key, arguments.get(key));
		}
		ServiceResponse response = m_client.sendRequest(m_userContext, dataBinder);
		DataBinder responseData = response.getResponseAsBinder();
		logPoint.exit();
		return responseData;
	}
	
	/**
	 * This method is used to process a required parameter from the front-end
	 * @param key
	 * @param request
	 * @param params
	 * @return Returns a String - the value representing the key
	 * @throws AxfException
	 */
	public String processRequiredParam(String key, AxfRequest request, HashMap<String, String> params) throws AxfException {
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
		String value = "";
		
		if (params.containsKey(key)){
			value = params.get(key);
			if (value == null || value.equals("") || value.length() < 1 || value.equals("(null)")){
				if (logger.isLoggable(Level.FINER)){
		    		logger.finer("Invalid value has been defined for key: "+key);
		    	}
				throw new AxfException("TCM-91019", new Object[]{ key,
        	            value,
				    		                request.getSolutionNamespace(),
				    		                request.getCommandNamespace()});
			} else {
				logPoint.exit();
				return value;
			}
		} else {
        	if (logger.isLoggable(Level.FINER)){
        		logger.finer("No key has been defined for key: "+key);
        	}
        	throw new AxfException("TCM-91019", new Object[]{ key,
    	            "null",
			                                request.getSolutionNamespace(),
			                                request.getCommandNamespace()});
		}
		
	}
	
	/**
	 * This method is used to process extra parameters that may exist from the front-end.
	 * @param request
	 * @return A HashMap containing the "extra" parameters from the front-end.
	 * @throws AxfException
	 */
	public HashMap<String, String> processExtraParams(AxfRequest request) throws AxfException {
		HashMap<String, String> params = request.getRequestParameters();
		HashMap<String, String> extraParamsHashmap = new HashMap<String, String>();
		String key = "";
		String value = "";
		
		Iterator i = params.keySet().iterator();

        while (i.hasNext()){
            key = (String) i.next();
            if (key.startsWith(EXTRA)){
            	value = params.get(key);
            	extraParamsHashmap.put(key, value);
            }
        }
		
		return extraParamsHashmap;
	}
	
	/**
	 * This method is used to process a Business Object key.
	 * @param key
	 * @param request
	 * @param params
	 * @param isRequired
	 * @return
	 * @throws AxfException
	 */
	public String processBusinessObjKey(String key, AxfRequest request, HashMap<String, String> params, boolean isRequired) throws AxfException {
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
		String value = "";
		
		if (params.containsKey(key)){
        	value = params.get(key);
		} else if (isRequired){
        	if (logger.isLoggable(Level.FINER)){
        		logger.finer("No key has been defined for key: "+key);
        	}
        	throw new AxfException("TCM-91019", new Object[]{ key,
        						                              "null",
			                                                  request.getSolutionNamespace(),
			                                                  request.getCommandNamespace()});
		}
		logPoint.exit();
		return value;
	}

	/**
	 * This method is used to process a Business Object value.
	 * @param correspondingBizObjKey
	 * @param key
	 * @param request
	 * @param params
	 * @param isRequired
	 * @return
	 * @throws AxfException
	 */
	public String processBusinessObjValue(String correspondingBizObjKey, String key, AxfRequest request, HashMap<String, String> params, boolean isRequired) throws AxfException {
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
		String value = "";
		
		if (params.containsKey(key)){
        	value = params.get(key);
        	// If the value is not null or empty, then ignore it.
        	if (value == null || value.equals("")){
        		// If the corresponding key is required, but the value isn't specified
        		if (isRequired){
        			if (logger.isLoggable(Level.FINER)){
                		logger.finer("No value has been defined for key: "+key);
                	}
        			if (!correspondingBizObjKey.equals(businessObjKeys[0])){
        				throw new AxfException("TCM-91019", new Object[]{ key,
        			            value,
						                                        request.getSolutionNamespace(),
						                                        request.getCommandNamespace()});
        			} else {
        				invalidRecordData = true;
        				responseErrorMessage = CMD_EBS_RECORD_MUST_BE_SAVED_MSG;
        			}
        		}
        	}
		} else if (isRequired){
        	if (logger.isLoggable(Level.FINER)){
        		logger.finer("No key has been defined for key: "+key);
        	}
        	throw new AxfException("TCM-91019", new Object[]{ key,
                    "null",
			                                request.getSolutionNamespace(),
			                                request.getCommandNamespace()});
		}
		logPoint.exit();
		return value;
	}
	
	/**
	 * This method is used to process a Label and concatenate all them together in
	 * one afLabel String.
	 * @param key
	 * @param params
	 * @throws AxfException
	 */
	public void processLabel(String key, HashMap<String, String> params) throws AxfException {
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
		
		if (params.containsKey(key)
			&& params.get(key) != null){
				if (firstLabelEntry){
					if (!params.get(key).isEmpty()){
						afLabel.append("["+decodeValue(params.get(key)+"]"));
						firstLabelEntry = false;
					}
				} else {
					if (!params.get(key).isEmpty()){
						afLabel.append(", ["+decodeValue(params.get(key)+"]"));
					}
				}
		}
		logPoint.exit();
	}
	
	/**
	 * This method is used to process a Business Object Context, such as a Menu
	 * item or general web page portion where the attachment link was clicked.
	 * @param key
	 * @param params
	 * @throws AxfException
	 */
	public void processBusinessObjectContext(String key, HashMap<String, String> params) throws AxfException {
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);

		if (params.containsKey(key)
		    && params.get(key) != null){
			afBusinessObjectContext.append(decodeValue(params.get(key)));
		}
		
		logPoint.exit();
	}

	/**
	 * This method is used to process the user's Responsibility ID
	 * @param key
	 * @param userContext
	 * @throws AxfException
	 */
	public void processResponsibilityId(String key, HashMap<String, String> userContext) throws AxfException {
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
	    
		if (userContext.containsKey(key)
		    && userContext.get(key) != null){
			afResponsibilityId.append(decodeValue(userContext.get(key)));
		}

		logPoint.exit();
	}
	
	/**
	 * This method is used to encode any value that is passed into the URI.
	 * @param decodedValue
	 * @return The encoded string.
	 */
	public String encodeValue(String decodedValue) throws AxfException {
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
		String encodedValue = "";
		
		try {
			encodedValue = URLEncoder.encode(decodedValue, encodingStd);
		    
		} catch (UnsupportedEncodingException e){
			throw new AxfException("TCM-91020", new Object[]{ decodedValue });
		}
		logPoint.exit();
		return encodedValue;
	}
	
	/**
	 * This method is used to decode any value that is retrieved from the URI.
	 * @param encodedValue
	 * @return The decoded string.
	 */
	public String decodeValue(String encodedValue) throws AxfException {
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
        try {
            return URLDecoder.decode(encodedValue, encodingStd); 
        } catch (UnsupportedEncodingException e){
            throw new AxfException("TCM-91020", new Object[]{ encodedValue });
        } finally{
            logPoint.exit();
        }
    }
	
	/**
	 * @return Null parameters - this is unused... the parameters are retrieved
	 *         from the request object.
	 */
	public List<AxfParameterSpec> getParameterSpec() {
		return null;
	}
}
