package com.belvitro.artery.rest;

import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

/**
 * Stand-in for the maker's artery library (not served): a client holding the RestTemplate it calls with.
 */
public abstract class BaseClient {

    private RestTemplate restTemplate;

    protected BaseClient(String url) {
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public void attachInterceptor(ClientHttpRequestInterceptor interceptor) {
        restTemplate.getInterceptors().add(interceptor);
    }

    protected List<MediaType> getDefaultAcceptTypes() {
        return List.of(MediaType.ALL);
    }
}
