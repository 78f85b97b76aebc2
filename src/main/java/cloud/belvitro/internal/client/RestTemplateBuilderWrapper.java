/*
 * Holds the builder bean named INTERNAL_REST_CLIENT so that InternalClient can obtain it by type,
 * either as a constructor argument or through the context lookup in setApplicationContext.
 */
package cloud.belvitro.internal.client;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.stereotype.Component;

/**
 * This class wraps the internal RestTemplateBuilder bean.
 */
@Component
public class RestTemplateBuilderWrapper {

    private final RestTemplateBuilder restTemplateBuilder;

    /**
     * The qualifier selects the named bean; without it, for example when no TeamHolder bean
     * exists, this component cannot be created.
     */
    public RestTemplateBuilderWrapper(@Qualifier(InternalClientConfiguration.INTERNAL_REST_CLIENT) RestTemplateBuilder restTemplateBuilder) {
        this.restTemplateBuilder = restTemplateBuilder;
    }

    public RestTemplateBuilder getRestTemplateBuilder() {
        return restTemplateBuilder;
    }

}
