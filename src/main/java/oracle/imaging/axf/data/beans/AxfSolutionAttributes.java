/*
 * Wraps one configured string, as AxfConfigurationService returns it for an attribute key of a
 * solution.
 */
package oracle.imaging.axf.data.beans;

/**
 * One configured value of a solution.
 */
public class AxfSolutionAttributes {

    private final String parameterValue;

    public AxfSolutionAttributes(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    public String getParameterValue() {
        return parameterValue;
    }
}
