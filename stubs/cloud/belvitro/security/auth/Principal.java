package cloud.belvitro.security.auth;

import cloud.belvitro.commons.logging.RequestInformation;

/**
 * Stand-in for the maker's security library (not served): the signed-in user with its request information.
 */
public class Principal {

    private final RequestInformation requestInformation;

    public Principal(RequestInformation requestInformation) {
        this.requestInformation = requestInformation;
    }

    public RequestInformation getRequestInformation() {
        return requestInformation;
    }
}
