/*
 * Stand-in for the content server client library's service response: the answer's body.
 */
package oracle.stellent.ridc.protocol;

import oracle.stellent.ridc.model.DataBinder;

public class ServiceResponse {

    private final String body;

    public ServiceResponse(String body) {
        this.body = body;
    }

    public DataBinder getResponseAsBinder() {
        return DataBinder.fromForm(body);
    }
}
