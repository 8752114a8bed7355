package oracle.imaging.axf.data.beans;

/**
 * One configured XPath into the task payload.
 */
public class AxfXPathAttributes {

    private final String xpath;

    public AxfXPathAttributes(String xpath) {
        this.xpath = xpath;
    }

    public String getXpath() {
        return xpath;
    }
}
