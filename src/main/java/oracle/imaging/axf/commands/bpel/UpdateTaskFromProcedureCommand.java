/*
 * Runs a configured stored procedure on a workflow task's XML payload, writes its outputs back
 * into the task, then chains to a command chosen by the procedure's return code. execute loads the
 * conversation and the task, first registering the attributes named by XPATH_DATASTRING and
 * XPATH_MESSAGESTRING so the fetched task carries them. It then calls executeStoredProcedure with
 * the JNDI_DS and PLSQL_PROC settings and saves the task only when an output was written. The
 * return code picks CMD_NO_DATA, CMD_DATA or CMD_ERROR, and that setting's value names the next
 * command; if the value is unset, the result is an empty response.
 */
package oracle.imaging.axf.commands.bpel;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.commands.AxfCommand;
import oracle.imaging.axf.commands.AxfParameterSpec;
import oracle.imaging.axf.commands.CommandUtil;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.beans.AxfXPathAttributes;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.model.bpel.BPELFacade;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskPayloadAttribute;

public class UpdateTaskFromProcedureCommand implements AxfCommand {
	
	/**
	 * Set at the start of each execute. addPayloadAttributeToList reads it, so that method must
	 * only run after execute has assigned it.
	 */
	private AxfServiceLocator svcLocator;
	private AxfSessionManager sessionMan;
	public static final String configurationNamespace = UpdateTaskFromProcedureCommand.class.getName();
	private final Logger logger = Logger.getLogger("oracle.imaging.axf");
	private static final String MODULE_NAME = "UpdateTaskFromProcedureCommand";

	// Types of return codes from Stored Procedure
	private static final int RETURN_VAL_ERROR = -1;
	/**
	 * Return codes come from the procedure's first out parameter: 0 selects CMD_NO_DATA, 1 selects
	 * CMD_DATA, and any other value, including -1, selects CMD_ERROR.
	 */
	private static final int RETURN_VAL_NO_DATA = 0;
	private static final int RETURN_VAL_HAS_DATA = 1;
	
	/**
	 * Filled by getConnection and kept for the life of this instance.
	 */
	private DataSource dataSource;
		
	/**
	 * Holds the procedure's outputs. After a successful call the constructor defaults are
	 * overwritten, and the two strings may then be null.
	 */
	private class SPReturnValues {
        SPReturnValues() {
            dataString = "";
            messageString = "";
            returnCode = RETURN_VAL_NO_DATA;
        }
        String dataString;
        String messageString;
        int returnCode;
    }
	
	public AxfResponse execute(AxfRequest request) throws AxfException {
		
		if (logger.isLoggable(Level.FINEST))
			logger.finer("ENTERING method: UpdateTaskFromProcedureCommand Conversation ID = " + request.getConversationId());
	
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
		BPELFacade bpel = null;
		
		try {
			String attributeToStoreValue = null;
			String dataStringAttrName = null;
			String messageStringAttrName = null;
			
			boolean updatedPayload = false;
			
			SPReturnValues spReturnValues;
			
			boolean updateMessageStringSolutionParameterPresent = false;
			boolean updateDataStringSolutionParameterPresent = false;
			
			this.svcLocator = new AxfServiceLocator();
			this.sessionMan = svcLocator.getAxfSessionManager();

			String dsName = null;

			String cid = request.getConversationId();
			AxfConversation convo = null;
			if (cid != null) 
				convo = sessionMan.getConversation(cid);
			
			if (convo == null) {
				throw new AxfException("TCM-90001", new Object[] { cid });
			}
			
			String taskId;
			// A bad task id comes back as a TCM-90003 error response instead of an exception. The
			// facade does not exist yet at this point, so nothing needs disposing.
			try {
				taskId = CommandUtil.getTaskId(request, convo);
			} catch (AxfException axfex) {
				AxfResponse response = new AxfResponse();
				response.setErrorCode("TCM-90003");
				response.setErrorMessage("Unable to update the task, the task ID was invalid.");
				return response;
			}
			
			bpel = new BPELFacade(cid, convo.getUsername());
						
			TaskContext taskContext = bpel.getTaskContext(cid, convo.getUsername());
			if (taskContext == null)
				throw new AxfException("TCM-90002");
			
			if (logger.isLoggable(Level.FINER))
				logger.finer("Retrieved Task Context with Task ID: " + taskId );
	
			
			List<String> attrList = new ArrayList<String>();
			List<TaskPayloadAttribute> payloadAttrList = new ArrayList<TaskPayloadAttribute>();
					
			// ************** storing the payload fields to retrieve and attributes to store values for
			// storing the data string attribute 
			attributeToStoreValue = CommandUtil.getSolutionParameter("XPATH_DATASTRING", request.getSolutionNamespace(),
					 request.getCommandNamespace(), UpdateTaskFromProcedureCommand.configurationNamespace);
			
			// The setting is either XPATH:name, which registers a payload attribute looked up by
			// that XPath name, or a plain task attribute name. The present flag ensures the
			// procedure's data output is written only when a target is configured.
			if (attributeToStoreValue != null && attributeToStoreValue.length() > 0) {
				if (attributeToStoreValue.indexOf("XPATH:") >= 0) {
					dataStringAttrName = attributeToStoreValue.replace("XPATH:", "");
					addPayloadAttributeToList(dataStringAttrName, payloadAttrList);
				} else {
					dataStringAttrName = attributeToStoreValue;
					attrList.add(dataStringAttrName);
				}
				updateDataStringSolutionParameterPresent = true;
			} 
			if (logger.isLoggable(Level.FINER))
				logger.finer("Set up Data String XPath Attribute: " + attributeToStoreValue + "for Task ID: " + taskId );

			// storing the message string attribute 
			attributeToStoreValue = CommandUtil.getSolutionParameter("XPATH_MESSAGESTRING", request.getSolutionNamespace(),
					 request.getCommandNamespace(), UpdateTaskFromProcedureCommand.configurationNamespace);
			
			// Handled the same way as the data string. If both settings name the same attribute,
			// the message string is written second and its value is the one kept.
			if (attributeToStoreValue != null && attributeToStoreValue.length() > 0) {
				if (attributeToStoreValue.indexOf("XPATH:") >= 0) {
					messageStringAttrName = attributeToStoreValue.replace("XPATH:", "");
					addPayloadAttributeToList(messageStringAttrName, payloadAttrList);
				} else {
					messageStringAttrName = attributeToStoreValue;
					attrList.add(messageStringAttrName);
				}
				updateMessageStringSolutionParameterPresent = true;	
			} 
			if (logger.isLoggable(Level.FINER))
				logger.finer("Set up Data String XPath Attribute: " + attributeToStoreValue + "for Task ID: " + taskId );

			// ************************* // Setting up populate attributes to populate from payload
			taskContext.getTaskDetailsAttribute().setAttributes(attrList);  
			// Both lists must be on the context before getTaskDetail so that the fetched task
			// includes the target attributes.
			taskContext.getTaskDetailsAttribute().setPayloadAttributes(payloadAttrList); 

			// ****************************** Querying the BPEL TASK Table
			TaskInfo task = bpel.getTaskDetail(cid, taskContext, taskId);
			if (task == null)
				throw new AxfException("TCM-91234", new Object[] { taskId });
	
			if (logger.isLoggable(Level.FINER))
				logger.finer("Retrieved task for Task ID: " + taskId );

			// ********************************executing stored procedure
			dsName = CommandUtil.getSolutionParameter("JNDI_DS", request.getSolutionNamespace(), request.getCommandNamespace(), configurationNamespace);
	
			// A missing JNDI_DS or PLSQL_PROC fails with TCM-91001, naming the namespaces and the
			// key. These checks run only after the task has been fetched.
			if (dsName == null || dsName.length() < 1)
				throw new AxfException("TCM-91001", 
						new Object[] { request.getSolutionNamespace(), request.getCommandNamespace(), configurationNamespace, "JNDI_DS" });
			
			String spName = CommandUtil.getSolutionParameter("PLSQL_PROC", request.getSolutionNamespace(), request.getCommandNamespace(), configurationNamespace);
			if (spName == null || spName.length() < 1)
				throw new AxfException("TCM-91001", 
						new Object[] { request.getSolutionNamespace(), request.getCommandNamespace(), configurationNamespace, "PLSQL_PROC" });
			
			String commandToExecute = null;
			
			// The payload passed in is the fetched task's XML as a string.
			spReturnValues = executeStoredProcedure(request, dsName, spName, task.getPayloadAsString());
			
			if (spReturnValues != null) {
				// A null or empty output leaves its attribute untouched, so the task is saved only
				// when at least one configured output has text.
				if (updateDataStringSolutionParameterPresent && spReturnValues.dataString != null && spReturnValues.dataString.length() > 0) {
					task.setTaskAttributeValue(dataStringAttrName, spReturnValues.dataString);
					if (logger.isLoggable(Level.FINE)){
						logger.finer( "Updating task # " + taskId + " with data string = '" + spReturnValues.dataString + "'" );
					}
					updatedPayload = true;
				}
				
				if (updateMessageStringSolutionParameterPresent && spReturnValues.messageString != null && spReturnValues.messageString.length() > 0) {
					task.setTaskAttributeValue(messageStringAttrName, spReturnValues.messageString);
					if (logger.isLoggable(Level.FINE)){
						logger.finer( "Updating task # " + taskId + " with message string = '" + spReturnValues.messageString + "'" );
					}
					updatedPayload = true;				
				}
				
				if (updatedPayload) {
					bpel.updateTaskInfo(cid, task);
					
					if (logger.isLoggable(Level.FINER))
						logger.finer("Updated Task for Task ID: " + taskId );
				}
				
				if (logger.isLoggable(Level.FINER))
					logger.finer("Determining next command to call for Task ID: " + taskId );
				
				// Example: a return code of 1 selects the key CMD_DATA, whose configured value,
				// resolved below, becomes the command to run; a code of 5 or -1 selects CMD_ERROR.
				if (spReturnValues.returnCode == RETURN_VAL_NO_DATA)
					commandToExecute = "CMD_NO_DATA";
				else if (spReturnValues.returnCode == RETURN_VAL_HAS_DATA)
					commandToExecute = "CMD_DATA";
				else
					commandToExecute = "CMD_ERROR";
				
			} else { // no data returned (SQLSTATE 02000)
				// a stored procedure call that returns no rows is not treated as an error. 
				commandToExecute = "CMD_NO_DATA";
			}
			
			// The chosen key is resolved to a command name through the same solution, command and
			// class namespaces as the other settings.
			commandToExecute = CommandUtil.getSolutionParameter(commandToExecute, request.getSolutionNamespace(), request.getCommandNamespace(), configurationNamespace);
			
			if (commandToExecute == null  || commandToExecute.length() < 1) {
				if (logger.isLoggable(Level.FINER))
					logger.finer("No chained command configured for Task ID: " + taskId );
				
				return new AxfResponse();
			}
			
			if (logger.isLoggable(Level.FINER))
				logger.finer("Next command to call is: " + commandToExecute+ " for Task ID: " + taskId );
			
			if (logger.isLoggable(Level.FINEST))
				logger.finer("EXITING method: UpdateTaskFromProcedureCommand Conversation ID = " + request.getConversationId());
			
			// The chained command receives the original request, and its response becomes this
			// command's response.
			return CommandUtil.executeOtherCommand( commandToExecute, request );

		} finally {
			// The facade is disposed whether the method returns, chains or throws; it stays null
			// if a failure came before it was created.
			if (bpel != null)
				bpel.dispose();
			logPoint.exit();
		}
	}
	
	/**
	 * Calls a stored procedure through the given JNDI data source.
	 * 
	 * @param request
	 *            the request object
	 * @param jndiDSName
	 *            the name of the JNDI DS to use
	 * @param procedureName
	 *            the name of the procedure to call
	 * @param xmlPayload
	 *            The Xml payload to give as a parameter
	 * @throws AxfException
	 *             If an error occurs during processing
	 */
	private SPReturnValues executeStoredProcedure(AxfRequest request, String jndiDSName, 
							String procedureName,
							String xmlPayload) throws AxfException {

		Connection conn = null;
		CallableStatement callableStmt = null;
		SPReturnValues spReturnValues = new SPReturnValues();
		
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);

		try {
			
			// get connection
			if (logger.isLoggable(Level.FINER)) {
				logger.finer( "Getting DB Connection for JNDI Name: " + jndiDSName);
			}
			conn = getConnection(request, jndiDSName);
			
			// Builds a call escape with a function result. For a procedure P this gives {? = call
			// P(?,?,?)}: slot 1 is the integer return code, slot 2 the payload input, and slots 3
			// and 4 the data and message outputs.
			callableStmt = conn.prepareCall("{? = call " + procedureName + "(?,?,?)}");
			callableStmt.registerOutParameter(1, java.sql.Types.INTEGER);
			callableStmt.setString(2, xmlPayload);
			callableStmt.registerOutParameter(3, java.sql.Types.VARCHAR);
			callableStmt.registerOutParameter(4, java.sql.Types.VARCHAR);
			
			if (logger.isLoggable(Level.FINER)){
				logger.finer( "Executing SP Name: " + procedureName + " for Conversation ID: " + request.getConversationId());
			}
			callableStmt.execute();
			
			// Out values are read by the slot positions registered above; getString returns null
			// for an SQL NULL output.
			spReturnValues.returnCode = callableStmt.getInt(1);
			spReturnValues.dataString = callableStmt.getString(3);
			spReturnValues.messageString = callableStmt.getString(4);
			
			if (logger.isLoggable(Level.FINER)){
				logger.finer( "Finished Executing SP Name: " + procedureName + " for Conversation ID: " + request.getConversationId() + " Return Value = " + spReturnValues.returnCode);
			}
			
			return spReturnValues;
		} catch (SQLException e) {
			// if query returns 0 rows, then a 02000 SQL exception occurs. This shouldn't be thrown, so just return null.
			if ("02000".equalsIgnoreCase(e.getSQLState())) {
				return null;
			}
			else {
				logger.log(Level.SEVERE, "Error in executing stored procedure", e);
				throw new AxfException("TCM-91015", new Object[] { procedureName, jndiDSName, request.getConversationId() });
			}
		} finally {
			// Closes the statement before its connection. Both helpers log and swallow
			// SQLException; any other failure here is wrapped in an AxfException.
			try {
				if (callableStmt != null) {
					safeCloseStatement(callableStmt);
				}

				if (conn != null) {
					safeCloseConnetion(conn);
				}
			} catch (Exception e) {
				throw new AxfException("", e);
			} finally {
				logPoint.exit();
			}
		}
	}

	/**
	 * 
	 * @param request
	 *            the AxfRequest object
	 * @param jndiDSName
	 *            the source DS name passed in
	 * @return db connection with schema pointed
	 * @throws AxfException
	 */
	private Connection getConnection(AxfRequest request, String jndiDSName)
			throws AxfException {
		
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);

		Connection connection = null;
		// get datasource
		if (dataSource == null) {
			try {
				Context ctx = new InitialContext();
				dataSource = (DataSource) ctx
						.lookup(jndiDSName);
			} catch (Exception e) {
				// Lookup failures and connection failures both surface as TCM-91016 with the JNDI
				// name.
				logger.log(Level.SEVERE, "Error in getting the JNDI lookup", e);
				throw new AxfException("TCM-91016",	new Object[] { jndiDSName });
			}
		}

		// create connection using datasource
		try {
			connection = dataSource.getConnection();
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "Error in getting the JNDI lookup", e);
			throw new AxfException("TCM-91016",	new Object[] { jndiDSName });
		}
		
		logPoint.exit();
		
		return connection;
	}
	
	private void addPayloadAttributeToList(String attrName, List<TaskPayloadAttribute> payloadAttrList) throws AxfException {

		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);

		try {
			// Any failure here is caught, logged and rethrown as TCM-91003 with the attribute
			// name, including the missing-attribute case thrown just below.
			AxfXPathAttributes attr = svcLocator.getConfigurationService().getXPathAttribute(attrName);
			
			if (attr == null) 
				throw new AxfException("TCM-91003", new Object[] { attrName });
			
			// The payload attribute starts with a null value and carries the configured XPath used
			// to read it from the task payload.
			TaskPayloadAttribute<String> payloadAttribute = new TaskPayloadAttribute(attrName, null, 
					attr.getXpath());
			payloadAttrList.add(payloadAttribute);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting attribute=" + attrName + " from TaskPayload array" , e);
	        throw new AxfException("TCM-91003", new Object[] { attrName });

		}
		finally {
			logPoint.exit();
		}
	}
	
	/**
	 * Returns null rather than a parameter list.
	 */
	@Override
	public List<AxfParameterSpec> getParameterSpec(){
		return null;
	}
   
   /**
    * Closes the given statement, swallowing (but logging) any exceptions
    * @param stmt statement to close
    */
   public void safeCloseStatement(CallableStatement stmt) {
       if (stmt != null) {
           try {
               stmt.close();
           } catch (SQLException e) {
               logger.log(Level.SEVERE, "Error while closing Callable Statement", e);
           }
       }
   }

   /**
    * Closes the given connection, swallowing (but logging) any exceptions
    * @param conn connection to close
    */
   public void safeCloseConnetion(Connection conn) {
       if (conn != null) {
           try {
               conn.close();
           } catch (SQLException e) {
               logger.log(Level.SEVERE, "Error while closing Connection", e);
           }
       }
   }
}
