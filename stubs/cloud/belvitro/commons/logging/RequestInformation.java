package cloud.belvitro.commons.logging;

/**
 * Stand-in for the maker's commons library (not served): information on a request, passed between services.
 */
public class RequestInformation {

    private String requestId;

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String serialize() {
        return "{\"requestId\":\"" + requestId + "\"}";
    }
}
