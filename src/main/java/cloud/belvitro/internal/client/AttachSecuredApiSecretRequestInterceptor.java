/*
 * Adds a fixed secret header to each outgoing RestTemplate request, then passes the request on
 * unchanged.
 */
package cloud.belvitro.internal.client;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Attaches the secret of a secured internal API to every request.
 */
public class AttachSecuredApiSecretRequestInterceptor implements ClientHttpRequestInterceptor {

    private final String secret;

    public AttachSecuredApiSecretRequestInterceptor(String secret) {
        this.secret = secret;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request,
                                        byte[] body,
                                        ClientHttpRequestExecution execution) throws IOException {
        // add appends rather than replaces, so a header of this name already on the request stays
        // and a second value follows it.
        request.getHeaders().add("X-Belvitro-Secured-Api-Secret", secret);
        // Executing the chain hands on to the next interceptor or sends the request; returning
        // without it would leave the call unsent.
        return execution.execute(request, body);
    }
}
