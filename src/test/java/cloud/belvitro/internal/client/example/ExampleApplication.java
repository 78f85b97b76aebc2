/*
 * Starts a sample application that scans both package roots, so it picks up its two client
 * components and the stub beans, and binds the example properties onto one ServiceConfiguration
 * that both clients share. main signs in on the current thread, then prints the body each client
 * gets from the /hello endpoint under its own path.
 */
package cloud.belvitro.internal.client.example;

import cloud.belvitro.commons.logging.RequestInformation;
import cloud.belvitro.internal.client.InternalClient;
import cloud.belvitro.internal.client.ManagementInternalClient;
import cloud.belvitro.internal.client.RestTemplateBuilderWrapper;
import cloud.belvitro.internal.client.ServiceConfiguration;
import cloud.belvitro.security.auth.Principal;
import cloud.belvitro.security.team.TeamHolder;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Example service: calls the service at {@code example.url} through an internal and a management client.
 */
@SpringBootApplication(scanBasePackages = {"cloud.belvitro", "com.belvitro"})
public class ExampleApplication {

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        signIn(context);
        // Signing in comes first so both calls carry the team and, if a token is set, the user.
        System.out.println(get(context.getBean(ServiceClient.class)));
        System.out.println(get(context.getBean(SecuredClient.class)));
    }

    /** Sets the team and, when a user token is given, the user of the current thread. */
    public static void signIn(ConfigurableApplicationContext context) {
        Environment environment = context.getEnvironment();
        context.getBean(TeamHolder.class).set(environment.getProperty("example.team-id"), environment.getProperty("example.team-domain"));
        String userToken = environment.getProperty("example.user-token");
        // Without a token no authentication is set, so calls go out with no Authorization header.
        if (userToken != null) {
            RequestInformation requestInformation = new RequestInformation();
            // The request id is random for each sign-in, with an example- prefix.
            requestInformation.setRequestId("example-" + UUID.randomUUID());
            SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new Principal(requestInformation), userToken));
        }
    }

    public static String get(InternalClient client) {
        // getUrl already carries the client's API path: for ServiceClient with version 1 the call
        // goes to /api/internal/v1/hello on the configured server.
        return client.getRestTemplate().getForObject(client.getUrl() + "/hello", String.class);
    }

    // Only example.url has a setter here; the other example keys, such as team-id, are left
    // unbound by this bean.
    @Bean
    @ConfigurationProperties("example")
    public ServiceConfiguration serviceConfiguration() {
        return new ServiceConfiguration();
    }

    @Component
    public static class ServiceClient extends InternalClient {

        public ServiceClient(ServiceConfiguration serviceConfiguration, RestTemplateBuilderWrapper restTemplateBuilderWrapper) {
            super(serviceConfiguration, 1, restTemplateBuilderWrapper);
        }
    }

    @Component
    public static class SecuredClient extends ManagementInternalClient {

        private final String secret;

        public SecuredClient(ServiceConfiguration serviceConfiguration,
                             RestTemplateBuilderWrapper restTemplateBuilderWrapper,
                             @Value("${example.secret}") String secret) {
            super(serviceConfiguration, restTemplateBuilderWrapper);
            this.secret = secret;
        }

        @Override
        protected String getSecret() {
            // The test expects this value in the X-Belvitro-Secured-Api-Secret header of each
            // call.
            return secret;
        }
    }
}
