/*
 * Supplies one RestTemplate that adds credentials and extra headers to each request, and always
 * selects the same fixed address.
 */
package la.renzhen.rtpt.config.source.template;

import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.client.support.BasicAuthorizationInterceptor;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public class SingleRestTemplateSelector implements RestTemplateSelector {

    String address;
    String username;
    String password;
    String authorization;
    Map<String, String> headers;

    /**
     * Leaves every field null, which gives a template with no auth and a null address.
     */
    public SingleRestTemplateSelector() {
    }

    public SingleRestTemplateSelector(String address, String username, String password, String authorization, Map<String, String> headers) {
        this.address = address;
        this.username = username;
        this.password = password;
        this.authorization = authorization;
        this.headers = headers;
    }

    @Override
    public RestTemplate init() {
        RestTemplate template = new RestTemplate();
        // Basic auth is added only when a username has text.
        if (StringUtils.hasText(username)) {
            template.getInterceptors().add(new BasicAuthorizationInterceptor(username, password));
        }
        // Interceptors run in list order, so this one runs after basic auth. An authorization
        // value set here replaces the basic-auth header, and a matching key in headers replaces
        // both.
        template.getInterceptors().add((request, body, execution) -> {
            if (StringUtils.hasText(authorization)) {
                request.getHeaders().set(HttpHeaders.AUTHORIZATION, authorization);
            }
            if (headers != null) {
                headers.forEach(request.getHeaders()::set);
            }
            return execution.execute(request, body);
        });
        return template;
    }

    @Override
    public String select(RestTemplate template) {
        return address;
    }
}
