/*
 * Creates the shared RestTemplate once and picks a base server address per request.
 */
package la.renzhen.rtpt.config.source.template;

import org.springframework.web.client.RestTemplate;

public interface RestTemplateSelector {


    RestTemplate init();

    String select(RestTemplate template);
}
