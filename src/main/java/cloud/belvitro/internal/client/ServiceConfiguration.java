package cloud.belvitro.internal.client;

/**
 * Configuration of an internal service that a client calls.
 */
public class ServiceConfiguration {

    /**
     * Base URL; ExampleApplication binds it from the example.url property.
     */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
