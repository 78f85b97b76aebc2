/*
 * Base for clients of secured internal endpoints. URLs get "/api/internal/secured" or
 * "/api/internal/secured/v{version}" appended instead of the plain internal prefix. Only wrapper
 * constructors exist, so the RestTemplate is built at construction. After injection, an
 * interceptor carrying the subclass's secret is attached.
 */
package cloud.belvitro.internal.client;

import javax.annotation.PostConstruct;

public abstract class ManagementInternalClient extends InternalClient {

    public ManagementInternalClient(String url, RestTemplateBuilderWrapper restTemplateBuilderWrapper) {
        super(url, restTemplateBuilderWrapper);
    }

    public ManagementInternalClient(ServiceConfiguration serviceConfiguration, boolean addInternalPrefix, RestTemplateBuilderWrapper restTemplateBuilderWrapper) {
        // Delegates to this class's URL constructor, so InternalClient does not add
        // "/api/internal" a second time.
        this(serviceConfiguration.getUrl() + (addInternalPrefix ? "/api/internal/secured" : ""), restTemplateBuilderWrapper);
    }

    public ManagementInternalClient(ServiceConfiguration serviceConfiguration, RestTemplateBuilderWrapper restTemplateBuilderWrapper) {
        this(serviceConfiguration, true, restTemplateBuilderWrapper);
    }

    public ManagementInternalClient(String serviceUrl, boolean addInternalPrefix, RestTemplateBuilderWrapper restTemplateBuilderWrapper) {
        this(serviceUrl + (addInternalPrefix ? "/api/internal/secured" : ""), restTemplateBuilderWrapper);
    }

    public ManagementInternalClient(ServiceConfiguration serviceConfiguration, int version, RestTemplateBuilderWrapper restTemplateBuilderWrapper) {
        this(serviceConfiguration.getUrl() + "/api/internal/secured/v" + version, restTemplateBuilderWrapper);
    }

    /**
     * Runs after construction and injection, so a subclass's getSecret can rely on injected
     * fields.
     */
    @PostConstruct
    public void setupHeaderAttachment() {
        attachInterceptor(new AttachSecuredApiSecretRequestInterceptor(getSecret()));
    }

    protected abstract String getSecret();
}
