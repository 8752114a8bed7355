/*
 * Loads axf.properties from the class path once, in the constructor, and answers lookups by
 * joining key parts with '/'. A missing file or a read error throws TCM-91025; a missing key
 * yields null, which the two typed lookups pass on as null rather than an empty bean.
 */
package oracle.imaging.axf.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.imaging.axf.data.beans.AxfSolutionAttributes;
import oracle.imaging.axf.data.beans.AxfXPathAttributes;
import oracle.imaging.axf.resources.AxfException;

/**
 * The configuration, read from axf.properties on the class path. Keys are their parts joined by
 * '/', such as attribute/&lt;solution&gt;/&lt;KEY&gt; or xpath/&lt;attribute name&gt;.
 */
public class AxfConfigurationService {

    public static final String CONFIGURATION_FILE = "axf.properties";

    private final Properties properties = new Properties();

    public AxfConfigurationService() throws AxfException {
        // Found through this class's class loader, so the file must be visible to it; the finally
        // closes the stream even when loading fails.
        InputStream in = AxfConfigurationService.class.getClassLoader().getResourceAsStream(CONFIGURATION_FILE);
        if (in == null) {
            throw new AxfException("TCM-91025", new Object[] { CONFIGURATION_FILE });
        }
        try {
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new AxfException("TCM-91025", new Object[] { CONFIGURATION_FILE }, e);
        }
    }

    /**
     * Returns the value configured under the key made of the given parts, or null.
     */
    public String getValue(String... keyParts) {
        // Parts join in order with no escaping: parts parameter, S, C, N, KEY give
        // parameter/S/C/N/KEY. A null part becomes the text null, and a part holding '/' reads the
        // same as two parts.
        StringBuilder key = new StringBuilder();
        for (String part : keyParts) {
            if (key.length() > 0) {
                key.append('/');
            }
            key.append(part);
        }
        return properties.getProperty(key.toString());
    }

    public AxfSolutionAttributes queryAxfSolutionAttributesByNamespaceKeyName(String solutionNamespace, String key) {
        String value = getValue("attribute", solutionNamespace, key);
        return value == null ? null : new AxfSolutionAttributes(value);
    }

    public AxfXPathAttributes getXPathAttribute(String attributeName) {
        String xpath = getValue("xpath", attributeName);
        return xpath == null ? null : new AxfXPathAttributes(xpath);
    }
}
