package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A task as fetched for a user: the attributes and payload attributes its context named, the
 * user's actions and the payload XML.
 */
public class TaskInfo {

    private final String taskID;
    private final String payload;
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final List<TaskPayloadAttribute> payloadAttributes;
    private List<String> actions;

    public TaskInfo(String taskID, String payload, List<TaskPayloadAttribute> payloadAttributes) {
        this.taskID = taskID;
        this.payload = payload;
        this.payloadAttributes = payloadAttributes;
    }

    public String getTaskID() {
        return taskID;
    }

    public String getPayloadAsString() {
        return payload;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public List<TaskPayloadAttribute> getPayloadAttributes() {
        return payloadAttributes;
    }

    public List<String> getActions() {
        return actions;
    }

    public void setActions(List<String> actions) {
        this.actions = actions;
    }

    /**
     * Returns the task attribute of that name, else the payload attribute of that name, else null.
     */
    public Object getTaskAttributeValue(String name) {
        if (attributes.containsKey(name)) {
            return attributes.get(name);
        }
        TaskPayloadAttribute attribute = getPayloadAttribute(name);
        return attribute == null ? null : attribute.getValue();
    }

    /**
     * Sets the payload attribute of that name, else the task attribute.
     */
    @SuppressWarnings("unchecked")
    public void setTaskAttributeValue(String name, Object value) {
        TaskPayloadAttribute attribute = getPayloadAttribute(name);
        if (attribute != null) {
            attribute.setValue(value);
        } else {
            attributes.put(name, value);
        }
    }

    private TaskPayloadAttribute getPayloadAttribute(String name) {
        for (TaskPayloadAttribute attribute : payloadAttributes) {
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }
}
