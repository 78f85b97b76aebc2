/*
 * Base class for clients that call other internal services. Its constructors build the base URL
 * from a plain string or a ServiceConfiguration, optionally appending "/api/internal" or
 * "/api/internal/v{version}", and hand that URL to BaseClient. The RestTemplate comes from a
 * RestTemplateBuilder. Constructors taking a RestTemplateBuilderWrapper build it immediately. The
 * deprecated constructors leave it unset until Spring calls setApplicationContext, which then
 * fetches the wrapper bean.
 */
package cloud.belvitro.internal.client;

import com.belvitro.artery.rest.BaseClient;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.MediaType;

/**
 * Internal client used to send REST calls to different internal CEL Cloud
 * microservices.
 */
public abstract class InternalClient extends BaseClient implements ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(InternalClient.class);

    /**
     * Holds the builder that produced the current RestTemplate; stays null until
     * setRestTemplateBuilder runs.
     */
    protected RestTemplateBuilder restTemplateBuilder;

    /**
     * The full base URL including any appended prefix; it is the same value passed to BaseClient.
     */
    private final String url;

    /**
     * @deprecated
     *      Use the constructor with RestTemplateBuilderWrapper instead.
     */
    @Deprecated(since = "7.10.0")
    public InternalClient(String url) {
        // No RestTemplate is set here; setApplicationContext supplies it later.
        super(url);
        this.url = url;
    }

    public InternalClient(String url, RestTemplateBuilderWrapper restTemplateBuilderWrapper) {
        super(url);
        this.url = url;

        // Building the template now makes the later setApplicationContext call skip its lookup and
        // only log a warning.
        setRestTemplateBuilder(restTemplateBuilderWrapper.getRestTemplateBuilder());
    }

    /**
     *  @deprecated
     *      Use the constructor with RestTemplateBuilderWrapper instead.
     */
    @Deprecated(since = "7.10.0")
    public InternalClient(ServiceConfiguration serviceConfiguration, boolean addInternalPrefix) {
        this(serviceConfiguration.getUrl() + (addInternalPrefix ? "/api/internal" : ""));
    }

    public InternalClient(ServiceConfiguration serviceConfiguration, boolean addInternalPrefix, RestTemplateBuilderWrapper restTemplateBuilderWrapper) {
        this(serviceConfiguration.getUrl() + (addInternalPrefix ? "/api/internal" : ""), restTemplateBuilderWrapper);
    }

    /**
     *  @deprecated
     *      Use the constructor with RestTemplateBuilderWrapper instead.
     */
    @Deprecated(since = "7.10.0")
    public InternalClient(ServiceConfiguration serviceConfiguration) {
        // The internal prefix is added by default.
        this(serviceConfiguration, true);
    }

    public InternalClient(ServiceConfiguration serviceConfiguration, RestTemplateBuilderWrapper restTemplateBuilderWrapper) {
        this(serviceConfiguration, true, restTemplateBuilderWrapper);
    }

    /**
     *  @deprecated
     *      Use the constructor with RestTemplateBuilderWrapper instead.
     */
    @Deprecated(since = "7.10.0")
    public InternalClient(String serviceUrl, boolean addInternalPrefix) {
        this(serviceUrl + (addInternalPrefix ? "/api/internal" : ""));
    }

    public InternalClient(String serviceUrl, boolean addInternalPrefix, RestTemplateBuilderWrapper restTemplateBuilderWrapper) {
        this(serviceUrl + (addInternalPrefix ? "/api/internal" : ""), restTemplateBuilderWrapper);
    }

    /**
     *  @deprecated
     *      Use the constructor with RestTemplateBuilderWrapper instead.
     */
    @Deprecated(since = "7.10.0")
    public InternalClient(ServiceConfiguration serviceConfiguration, int version) {
        // The prefix is always included; for version 2 the base becomes "<url>/api/internal/v2".
        this(serviceConfiguration.getUrl() + "/api/internal/v" + version);
    }

    public InternalClient(ServiceConfiguration serviceConfiguration, int version, RestTemplateBuilderWrapper restTemplateBuilderWrapper) {
        this(serviceConfiguration.getUrl() + "/api/internal/v" + version, restTemplateBuilderWrapper);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // A null template means no builder has been applied yet, as after a deprecated
        // constructor; getBean throws a BeansException if no wrapper bean exists.
        if(getRestTemplate() == null) {
            RestTemplateBuilderWrapper templateBuilderWrapper = applicationContext.getBean( RestTemplateBuilderWrapper.class );
            setRestTemplateBuilder(templateBuilderWrapper.getRestTemplateBuilder());
        } else {
            logger.warn("Skipping attempt to overwrite RestTemplate for {} since it was already provided via constructor.", this.getClass().getName());
        }
    }

    public RestTemplateBuilder getRestTemplateBuilder() {
        return restTemplateBuilder;
    }

    /**
     * @deprecated use one of the constructors with RestTemplateBuilderWrapper as param instead.
     */
    @Deprecated(since = "7.10.0")
    public void setRestTemplateBuilder(RestTemplateBuilder restTemplateBuilder) {
        // The builder is kept as well, so getRestTemplateBuilder reports the one behind the
        // current template.
        this.restTemplateBuilder = restTemplateBuilder;
        // Each call builds a new RestTemplate carrying the builder's interceptors, error handler
        // and timeouts, and passes it to BaseClient.
        setRestTemplate(restTemplateBuilder.build());
    }

    public String getUrl() {
        return url;
    }

    @Override
    protected List<MediaType> getDefaultAcceptTypes() {
        // JSON is the only default accept type, matching the Accept value AttachJwtInterceptor
        // adds.
        return Collections.singletonList(MediaType.APPLICATION_JSON);
    }
}
