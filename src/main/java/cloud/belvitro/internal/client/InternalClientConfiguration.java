/*
 * Defines the named RestTemplateBuilder bean that internal clients build their RestTemplates from.
 * The builder uses an OkHttp request factory that does not follow redirects, the shared
 * ResponseErrorHandler, and timeouts taken from properties. It also applies AttachJwtInterceptor
 * and an interceptor that logs deprecated-API warnings, plus Spring Boot's message converters and
 * customizers when available. The bean is created only when a TeamHolder bean exists and no bean
 * already has the name INTERNAL_REST_CLIENT.
 */
package cloud.belvitro.internal.client;

import cloud.belvitro.security.auth.token.SystemTokenCreator;
import cloud.belvitro.security.team.TeamHolder;

import com.belvitro.artery.rest.errorhandler.ResponseErrorHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.autoconfigure.web.client.RestTemplateAutoConfiguration;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.util.CollectionUtils;

/**
 * Configuration class for web client. Setup is customized to meet the needs of
 * {@link InternalClient}.
 */
@Configuration
@Import(RestTemplateAutoConfiguration.class)
public class InternalClientConfiguration {

    /**
     * The bean name, also used as the qualifier in RestTemplateBuilderWrapper.
     */
    public static final String INTERNAL_REST_CLIENT = "internal-rest-client";

    private static final Logger LOG = LoggerFactory.getLogger(InternalClientConfiguration.class);

    /**
     * A bare number such as the default 1000 is read by Spring Boot's duration conversion as
     * milliseconds, so the default is one second.
     */
    @Value("${belvitro.internal-client.connection-timeout:1000}")
    private Duration connectionTimeout;
    /**
     * "30m" is thirty minutes.
     */
    @Value("${belvitro.internal-client.read-timeout:30m}")
    private Duration readTimeout;

    @Bean(INTERNAL_REST_CLIENT)
    @ConditionalOnBean(TeamHolder.class)
    @ConditionalOnMissingBean(name = INTERNAL_REST_CLIENT)
    public RestTemplateBuilder getRestTemplateBuilder(ObjectProvider<HttpMessageConverters> messageConverters,
                                                      ObjectProvider<List<RestTemplateCustomizer>> restTemplateCustomizers,
                                                      SystemTokenCreator systemTokenCreator,
                                                      TeamHolder teamHolder,
                                                      ResponseErrorHandler responseErrorHandler) {
        // A new builder is created rather than the auto-configured one being injected, so
        // converters and customizers must be applied explicitly below.
        RestTemplateBuilder builder = new RestTemplateBuilder()
            .requestFactory(() -> {
                // The supplier runs on each build, so each RestTemplate gets its own OkHttpClient;
                // 3xx responses are returned as they are instead of being followed.
                OkHttpClient okHttpClient = new OkHttpClient.Builder().followRedirects(false).build();
                return new OkHttp3ClientHttpRequestFactory(okHttpClient);
            })
            .errorHandler(responseErrorHandler)
            .setConnectTimeout(connectionTimeout)
            .setReadTimeout(readTimeout)
            .additionalInterceptors(new AttachJwtInterceptor(systemTokenCreator, teamHolder), getDeprecatedApiLoggingInterceptor());


        // getIfUnique gives null when there are no converter beans or several; the builder's own
        // defaults then remain.
        HttpMessageConverters converters = messageConverters.getIfUnique();
        if (converters != null) {
            builder = builder.messageConverters(converters.getConverters());
        }

        List<RestTemplateCustomizer> customizers = restTemplateCustomizers.getIfAvailable();
        if (!CollectionUtils.isEmpty(customizers)) {
            // The list is copied before sorting so the provided list is not reordered.
            customizers = new ArrayList<>(customizers);
            AnnotationAwareOrderComparator.sort(customizers);
            builder = builder.customizers(customizers);
        }

        return builder;
    }

    @NotNull
    private ClientHttpRequestInterceptor getDeprecatedApiLoggingInterceptor() {
        return (request, body, execution) -> {
            // The request is sent first; only then is the response checked, and only the header's
            // first value is logged.
            ClientHttpResponse response = execution.execute(request, body);
            Optional.ofNullable(response.getHeaders().get("x-belvitro-deprecated-api"))
                .ifPresent(h -> LOG.warn("Deprecated API usage: {}", h.get(0)));

            return response;
        };
    }

}
