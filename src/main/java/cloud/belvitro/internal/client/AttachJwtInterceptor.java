/*
 * Adds outgoing headers to each request made through a RestTemplate. The headers are a freshly
 * created system token, the current caller's credentials as Authorization when present, the team
 * id and domain held by TeamHolder, a serialized request-information header and a JSON Accept
 * value. The request is then handed on. The request information comes from the authenticated
 * Principal when there is one; otherwise a new one with a random request id is used.
 */
package cloud.belvitro.internal.client;

import cloud.belvitro.commons.logging.RequestInformation;
import cloud.belvitro.security.auth.Principal;
import cloud.belvitro.security.auth.token.SystemTokenCreator;
import cloud.belvitro.security.team.TeamHolder;

import java.io.IOException;
import java.util.UUID;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class AttachJwtInterceptor implements ClientHttpRequestInterceptor {

    private final TeamHolder teamHolder;
    private final SystemTokenCreator systemTokenCreator;

    public AttachJwtInterceptor(SystemTokenCreator systemTokenCreator, TeamHolder teamHolder) {
        this.teamHolder = teamHolder;
        this.systemTokenCreator = systemTokenCreator;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request,
                                        byte[] body,
                                        ClientHttpRequestExecution execution) throws IOException {
        HttpHeaders headers = request.getHeaders();
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        // A token is created on every call, so the service header is sent even when no user is
        // authenticated.
        headers.add("X-Belvitro-Service", systemTokenCreator.create("belvitro-service"));
        if (authentication != null && authentication.getCredentials() != null) {
            // The credentials object is sent verbatim through toString; no scheme prefix is added
            // here.
            headers.add(HttpHeaders.AUTHORIZATION, authentication.getCredentials().toString());
        }

        teamHolder.getIdOptional().ifPresent(teamId -> headers.add("x-belvitro-team-id", teamId));
        teamHolder.getDomainOptional().ifPresent(domain -> headers.add("X-Belvitro-Team-Domain", domain));

        // This default, with its random UUID, is sent only when the current principal is not a
        // Principal; otherwise it is discarded.
        RequestInformation requestInformation = new RequestInformation();
        requestInformation.setRequestId(UUID.randomUUID().toString());

        if (authentication != null) {
            Object principal = authentication.getPrincipal();
            if (principal instanceof Principal) {
                requestInformation = ((Principal) principal).getRequestInformation();
            }
        }
        headers.add("x-belvitro-request-info", requestInformation.serialize());

        // HttpHeaders.add appends, so an Accept value already set on the request is kept and JSON
        // is added next to it.
        headers.add(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON.toString());

        // Passes control to the next interceptor, or to the actual send when this is the last one.
        return execution.execute(request, body);
    }
}
