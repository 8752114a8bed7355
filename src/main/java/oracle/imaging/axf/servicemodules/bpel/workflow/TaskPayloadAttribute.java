/*
 * Pairs a name and an XPath into the task payload with a changeable value; BPELFacade reads values
 * in as strings and writes them back with toString.
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

/**
 * A value in the task payload XML, found by its XPath.
 */
public class TaskPayloadAttribute<T> {

    private final String name;
    private T value;
    private final String xpath;

    public TaskPayloadAttribute(String name, T value, String xpath) {
        this.name = name;
        this.value = value;
        this.xpath = xpath;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public String getXpath() {
        return xpath;
    }
}
