/*
 * Runs the example application against a MockWebServer and checks the internal client from the
 * requests the server records. The server's address is registered as example.url before the
 * context starts. Each test queues a canned response, calls through a client and then takes the
 * recorded request, so a test that sends a request must take it or the next test would read the
 * wrong one. An ApplicationContextRunner builds small contexts with only the client configuration,
 * the token creator and the error handler, to test when the INTERNAL_REST_CLIENT bean appears.
 */
package cloud.belvitro.internal.client;

import static cloud.belvitro.internal.client.InternalClientConfiguration.INTERNAL_REST_CLIENT;
import static cloud.belvitro.internal.client.example.ExampleApplication.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.belvitro.internal.client.example.ExampleApplication;
import cloud.belvitro.internal.client.example.ExampleApplication.SecuredClient;
import cloud.belvitro.internal.client.example.ExampleApplication.ServiceClient;
import cloud.belvitro.security.auth.Principal;
import cloud.belvitro.security.auth.token.SystemTokenCreator;
import cloud.belvitro.security.team.TeamHolder;

import com.belvitro.artery.rest.errorhandler.ResponseErrorHandler;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(classes = ExampleApplication.class, properties = {
    "example.team-id=42", "example.team-domain=acme", "example.user-token=Bearer user", "example.secret=s3cret"})
@ExtendWith(OutputCaptureExtension.class)
class InternalClientTest {

    // Static and shared by all tests, so the static property source can read its host and port
    // before the context starts.
    static final MockWebServer service = new MockWebServer();

    // Boot's shared conversion service lets this bare context turn text such as 500ms into a time
    // value, as a full application would; no TeamHolder is added here, so tests that need the
    // client add one.
    final ApplicationContextRunner runner = new ApplicationContextRunner()
        .withInitializer(context -> context.getBeanFactory().setConversionService(ApplicationConversionService.getSharedInstance()))
        .withUserConfiguration(InternalClientConfiguration.class)
        .withBean(SystemTokenCreator.class)
        .withBean(ResponseErrorHandler.class);

    @Autowired
    ConfigurableApplicationContext context;
    @Autowired
    ServiceClient serviceClient;
    @Autowired
    SecuredClient securedClient;

    @DynamicPropertySource
    static void serviceUrl(DynamicPropertyRegistry registry) {
        registry.add("example.url", () -> "http://" + service.getHostName() + ":" + service.getPort());
    }

    @AfterEach
    void signOut() {
        // The security context is per thread, so a sign-in left here would put an Authorization
        // header on later tests' calls, which the unauthenticated test checks is absent.
        SecurityContextHolder.clearContext();
    }

    @Test
    void internalRestClientBuildsOkHttpTemplatesWithTheContextsErrorHandlerAndConverters() throws InterruptedException {
        RestTemplate template = context.getBean(INTERNAL_REST_CLIENT, RestTemplateBuilder.class).build();
        // A fresh build from the bean carries the context's own error handler and the same
        // converters in the same order.
        assertSame(context.getBean(ResponseErrorHandler.class), template.getErrorHandler());
        assertEquals(context.getBean(HttpMessageConverters.class).getConverters(), template.getMessageConverters());

        // With Spring's default error handling a 500 throws; the User-Agent that OkHttp sets shows
        // which HTTP library sent the call.
        service.enqueue(new MockResponse().setResponseCode(500));
        assertThrows(HttpServerErrorException.class, () -> get(serviceClient));
        assertTrue(service.takeRequest().getHeader("User-Agent").startsWith("okhttp/"));
    }

    @Test
    void internalRestClientNeedsATeamHolder() {
        // The runner adds no TeamHolder, so the bean must not be there.
        runner.run(context -> assertFalse(context.containsBean(INTERNAL_REST_CLIENT)));
    }

    @Test
    void callersOwnInternalRestClientIsKept() {
        RestTemplateBuilder own = new RestTemplateBuilder();
        // A bean already named INTERNAL_REST_CLIENT must be kept, not replaced.
        runner.withBean(TeamHolder.class)
            .withBean(INTERNAL_REST_CLIENT, RestTemplateBuilder.class, () -> own)
            .run(context -> assertSame(own, context.getBean(INTERNAL_REST_CLIENT)));
    }

    @Test
    void readTimeoutComesFromItsProperty() {
        runner.withBean(TeamHolder.class)
            .withPropertyValues("belvitro.internal-client.read-timeout=500ms")
            .run(context -> {
                RestTemplate template = context.getBean(INTERNAL_REST_CLIENT, RestTemplateBuilder.class).build();
                // Headers delayed 2 seconds against a 500 ms read timeout make the call fail; the
                // request is still taken so it does not reach later tests.
                service.enqueue(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS));
                assertThrows(ResourceAccessException.class, () -> template.getForObject(serviceClient.getUrl(), String.class));
                service.takeRequest();
            });
    }

    @Test
    void redirectsAreNotFollowed() throws InterruptedException {
        // Followed, the redirect would go to port 1 on localhost; getting the 302 back shows it
        // was handed to the caller instead.
        service.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "http://localhost:1/"));
        assertEquals(302, serviceClient.getRestTemplate().getForEntity(serviceClient.getUrl(), String.class).getStatusCodeValue());
        service.takeRequest();
    }

    @Test
    void everyCallCarriesServiceTeamUserAndRequestHeaders() throws InterruptedException {
        // Signing in sets team 42 and domain acme from the test properties and a user whose token
        // is Bearer user.
        ExampleApplication.signIn(context);
        service.enqueue(new MockResponse().setBody("answer"));
        assertEquals("answer", get(serviceClient));

        RecordedRequest request = service.takeRequest();
        Principal principal = (Principal) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        assertEquals(context.getBean(SystemTokenCreator.class).create("belvitro-service"), request.getHeader("X-Belvitro-Service"));
        assertEquals("Bearer user", request.getHeader("Authorization"));
        // Header names are looked up without regard to case, so the mixed spellings here all
        // match.
        assertEquals("42", request.getHeader("x-belvitro-team-id"));
        assertEquals("acme", request.getHeader("X-Belvitro-Team-Domain"));
        // The request information must be the signed-in principal's own, serialized.
        assertEquals(principal.getRequestInformation().serialize(), request.getHeader("x-belvitro-request-info"));
        // Accept may hold several values; only application/json is required among them.
        assertTrue(request.getHeaders().values("Accept").contains("application/json"));
    }

    @Test
    void withoutAuthenticationNoAuthorizationAndAFreshRequestId() throws InterruptedException {
        service.enqueue(new MockResponse());
        get(serviceClient);

        RecordedRequest request = service.takeRequest();
        assertNull(request.getHeader("Authorization"));
        // With nobody signed in a new request id is made, here 36 characters of hex digits and
        // hyphens, the length of a written UUID.
        assertTrue(request.getHeader("x-belvitro-request-info").matches("\\{\"requestId\":\"[0-9a-f-]{36}\"}"));
    }

    @Test
    void deprecatedApiUsageIsLogged(CapturedOutput output) throws InterruptedException {
        service.enqueue(new MockResponse().addHeader("x-belvitro-deprecated-api", "use v2"));
        get(serviceClient);
        service.takeRequest();
        // The deprecation note from the response header is expected on standard output.
        assertTrue(output.getOut().contains("Deprecated API usage: use v2"));
    }

    @Test
    void wrapperHandsOnTheInternalRestClient() {
        assertSame(context.getBean(INTERNAL_REST_CLIENT), context.getBean(RestTemplateBuilderWrapper.class).getRestTemplateBuilder());
    }

    @Test
    void clientCallsItsVersionedInternalApi() throws InterruptedException {
        service.enqueue(new MockResponse());
        get(serviceClient);
        // ServiceClient passes version 1, which puts v1 into the path: /api/internal/v1/hello.
        assertEquals("/api/internal/v1/hello", service.takeRequest().getPath());
    }

    @Test
    @SuppressWarnings("deprecation")
    void clientOfADeprecatedConstructorTakesTheBuilderFromTheContext() throws InterruptedException {
        // The deprecated constructor gets no builder; initializeBean runs the factory's callbacks
        // and post-processors on this hand-made client, which is how it reaches the context's
        // builder.
        InternalClient legacy = new InternalClient(context.getBean(ServiceConfiguration.class), true) { };
        context.getAutowireCapableBeanFactory().initializeBean(legacy, "legacy");
        service.enqueue(new MockResponse());
        get(legacy);

        RecordedRequest request = service.takeRequest();
        // Without a version the path has no v segment, and the service header is still sent.
        assertEquals("/api/internal/hello", request.getPath());
        assertNotNull(request.getHeader("X-Belvitro-Service"));
    }

    @Test
    void managementClientSendsItsSecretToTheSecuredApi() throws InterruptedException {
        service.enqueue(new MockResponse());
        get(securedClient);

        RecordedRequest request = service.takeRequest();
        // The management client calls under /api/internal/secured and sends the secret bound from
        // example.secret.
        assertEquals("/api/internal/secured/hello", request.getPath());
        assertEquals("s3cret", request.getHeader("X-Belvitro-Secured-Api-Secret"));
    }
}
