package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * What a fetched task carries: the named task attributes (ACTIONS for the user's actions) and the
 * payload attributes.
 */
public class TaskDetailsAttribute {

    private List<String> attributes = new ArrayList<String>();
    private List<TaskPayloadAttribute> payloadAttributes = new ArrayList<TaskPayloadAttribute>();

    public List<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<String> attributes) {
        this.attributes = attributes;
    }

    public List<TaskPayloadAttribute> getPayloadAttributes() {
        return payloadAttributes;
    }

    public void setPayloadAttributes(List<TaskPayloadAttribute> payloadAttributes) {
        this.payloadAttributes = payloadAttributes;
    }
}
