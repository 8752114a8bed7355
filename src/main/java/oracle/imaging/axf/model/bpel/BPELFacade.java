/*
 * Works on workflow-server tasks for one user: it fetches a task and pulls payload values out by
 * XPath, acquires, releases, updates and completes tasks, and picks the next available one. A
 * fetch builds a TaskInfo from the server's field map plus XPath results over the PAYLOAD XML.
 * Writing back reverses this, setting each payload attribute's node text and serializing the
 * document before an update or complete. Server refusals and any XML or XPath failure surface as
 * AxfException TCM-91026 carrying the task id. Every server call that names a user uses the user
 * given to the constructor.
 */
package oracle.imaging.axf.model.bpel;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import axfstubs.WorkflowServer;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskPayloadAttribute;

/**
 * The commands' way to the workflow server: works on the tasks for one user of one conversation.
 */
public class BPELFacade {

    private final Logger logger = Logger.getLogger("oracle.imaging.axf");
    /**
     * All task reads and writes go through this one shared server instance.
     */
    private final WorkflowServer server = WorkflowServer.getInstance();
    private final String cid;
    private final String user;

    public BPELFacade(String cid, String user) {
        this.cid = cid;
        this.user = user;
    }

    /**
     * A new context for the user's task list.
     */
    public TaskContext getTaskContext(String cid, String user) {
        // The new context has empty attribute lists and a query whose end row and timeout are 0,
        // so a fetch with it copies nothing until the caller fills it.
        return new TaskContext();
    }

    /**
     * Stores the context as the conversation item TASK_CONTEXT.
     */
    public void UpdateTaskContext(String cid, TaskContext taskContext) throws AxfException {
        AxfConversation convo = AxfServiceLocator.getAxfSessionManager().getConversation(cid);
        // Throws TCM-90001 when the session manager has no conversation for the id, rather than
        // creating one.
        if (convo == null) {
            throw new AxfException("TCM-90001", new Object[] { cid });
        }
        convo.setConversationItem("TASK_CONTEXT", taskContext);
        AxfServiceLocator.getAxfSessionManager().setConversation(cid, convo);
    }

    /**
     * Returns the task with the attributes and payload attributes the context names, or null when
     * the server has no such task.
     */
    public TaskInfo getTaskDetail(String cid, TaskContext taskContext, String taskId) throws AxfException {
        Map<String, String> task = server.getTask(taskId);
        if (task == null) {
            return null;
        }
        // Parsing a null or malformed payload throws inside the try and becomes TCM-91026.
        String payload = task.get("PAYLOAD");
        List<TaskPayloadAttribute> payloadAttributes = new ArrayList<TaskPayloadAttribute>();
        try {
            Document document = parse(payload);
            for (TaskPayloadAttribute attribute : taskContext.getTaskDetailsAttribute().getPayloadAttributes()) {
                // String evaluation gives the text of the first matching node, or an empty string
                // when nothing matches; for example, /task/amount on
                // <task><amount>12</amount></task> yields 12.
                String value = xpath().evaluate(attribute.getXpath(), document);
                // A new attribute is built on each fetch, so the context's own list only ever
                // supplies names and XPaths.
                payloadAttributes.add(new TaskPayloadAttribute<String>(attribute.getName(), value, attribute.getXpath()));
            }
        } catch (Exception e) {
            throw new AxfException("TCM-91026", new Object[] { taskId }, e);
        }
        TaskInfo taskInfo = new TaskInfo(taskId, payload, payloadAttributes);
        // Each named field is copied from the server's map, or null when the task lacks it;
        // ACTIONS instead fills the actions list through a separate server call for this user.
        for (String name : taskContext.getTaskDetailsAttribute().getAttributes()) {
            if (name.equals("ACTIONS")) {
                taskInfo.setActions(server.getActions(user, taskId));
            } else {
                taskInfo.getAttributes().put(name, task.get(name));
            }
        }
        return taskInfo;
    }

    public TaskInfo acquireTask(String cid, String taskId) throws AxfException {
        try {
            server.acquire(user, taskId);
        } catch (WorkflowServer.RefusedException e) {
            throw new AxfException("TCM-91026", new Object[] { taskId }, e);
        }
        // Details are fetched with an empty context, so the returned task has its payload but no
        // attributes or payload attributes.
        return getTaskDetail(cid, new TaskContext(), taskId);
    }

    public void releaseTask(String cid, String taskId) throws AxfException {
        try {
            server.release(user, taskId);
        } catch (WorkflowServer.RefusedException e) {
            throw new AxfException("TCM-91026", new Object[] { taskId }, e);
        }
    }

    /**
     * Writes the task's attribute values, and its payload-attribute values into the payload XML,
     * back to the server.
     */
    public void updateTaskInfo(String cid, TaskInfo taskInfo) throws AxfException {
        // A null outcome makes writeBack call update rather than complete.
        writeBack(taskInfo, null);
    }

    /**
     * Writes the task back as updateTaskInfo does, then completes it with the outcome.
     */
    public void completeTask(TaskInfo taskInfo, String outcome) throws AxfException {
        // A null outcome here would update the task instead of completing it.
        writeBack(taskInfo, outcome);
    }

    /**
     * Acquires the first task it can of the user's available tasks, in task-number order, the
     * query's skip ids left out and at most its end row of them, within its timeout. Returns null
     * when none was acquired.
     */
    public TaskInfo acquireNextAvailableTask(TaskContext taskContext) throws AxfException {
        // The deadline is fixed before the task list is fetched, so fetching it counts against the
        // timeout.
        long deadline = System.currentTimeMillis() + taskContext.getTaskQuery().getTimeout();
        List<String> candidates = server.getAvailableTaskIds(user);
        // Null skip ids mean nothing is skipped; skip ids that are not in the list change nothing.
        if (taskContext.getTaskQuery().getSkipIDs() != null) {
            candidates.removeAll(taskContext.getTaskQuery().getSkipIDs());
        }
        // The cut comes after skipping, so endRow counts the tasks that remain: with 5 tasks, 1
        // skipped and endRow 3, the first 3 of the 4 left are tried; endRow 0 tries none and
        // returns null.
        candidates = candidates.subList(0, Math.min(candidates.size(), taskContext.getTaskQuery().getEndRow()));
        for (String taskId : candidates) {
            // The check runs only before each attempt, so an acquire already under way is never
            // cut short.
            if (System.currentTimeMillis() > deadline) {
                break;
            }
            try {
                // The first acquire the server accepts wins, and its details come back at once; a
                // refused task is logged at FINE and the next one is tried.
                server.acquire(user, taskId);
                return getTaskDetail(cid, taskContext, taskId);
            } catch (WorkflowServer.RefusedException e) {
                logger.log(Level.FINE, "Passing task " + taskId + " by: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Nothing is held open between calls, so there is nothing to give back.
     */
    public void dispose() {
    }

    /**
     * Update and complete share this path: the payload attributes are written into a fresh parse
     * of the stored payload, the document is serialized without an XML declaration, and each
     * attribute value becomes a string (null stays null) before one server call. Any exception,
     * including one from that call, becomes TCM-91026.
     */
    private void writeBack(TaskInfo taskInfo, String outcome) throws AxfException {
        String taskId = taskInfo.getTaskID();
        try {
            Document document = parse(taskInfo.getPayloadAsString());
            for (TaskPayloadAttribute attribute : taskInfo.getPayloadAttributes()) {
                // Only the first match is set; with no match, or a null value, the node keeps its
                // old text. setTextContent replaces all children, so an XPath to an element with
                // children leaves it holding one text node.
                Node node = (Node) xpath().evaluate(attribute.getXpath(), document, XPathConstants.NODE);
                if (node != null && attribute.getValue() != null) {
                    node.setTextContent(attribute.getValue().toString());
                }
            }
            StringWriter payload = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(payload));
            Map<String, String> attributes = new HashMap<String, String>();
            for (Map.Entry<String, Object> attribute : taskInfo.getAttributes().entrySet()) {
                attributes.put(attribute.getKey(), attribute.getValue() == null ? null : attribute.getValue().toString());
            }
            if (outcome == null) {
                server.update(user, taskId, attributes, payload.toString());
            } else {
                server.complete(user, taskId, attributes, payload.toString(), outcome);
            }
        } catch (Exception e) {
            throw new AxfException("TCM-91026", new Object[] { taskId }, e);
        }
    }

    /**
     * The factory stays at its defaults, so parsing is not namespace-aware.
     */
    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * XPath objects are not thread-safe; building one per call keeps concurrent calls apart.
     */
    private static XPath xpath() {
        return XPathFactory.newInstance().newXPath();
    }
}
