/*
 * Binds the rtpt.* Spring properties: the environment and key prefix shared by all sources, the
 * reload choice, and connection settings for Consul, Redis and an HTTP admin center. Lombok
 * generates the accessors. Each nested group starts non-null, so its fields bind without a null
 * parent.
 */
package la.renzhen.rtpt.spring.boot;

import com.ecwid.consul.transport.TLSConfig;

import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "rtpt")
public class RTPTProperties {

    private String environment;
    private String prefix;
    /**
     * An int that is 0 when unset; the Redis test sets 1 and expects reloads without a refresh
     * call.
     */
    private int refreshStrategy;
    private Consul consul = new Consul();
    private Redis redis = new Redis();
    private Center center = new Center();

    @Data
    public static class Consul {
        private String address;
        private String folder;
        private TLSConfig tlsConfig;
    }

    @Data
    public static class Redis {
        private String address;
        /**
         * Host and port default to localhost:6379, the standard Redis port.
         */
        private String host = "localhost";
        private int port = 6379;
        private int database;
        private String password;
        private int timeout = 2000;
        private String folder;
        private Pool pool = new Pool();

        @Data
        public static class Pool {
            private int maxActive = 8;
            private int maxIdle = 8;
            private int minIdle;
            private long maxWait = -1;
        }
    }

    @Data
    public static class Center {
        private String address;
        private String contextPath = "";
        private String username;
        private String password;
        private String authorization;
        private Map<String, String> headers;
        private Discovery discovery = new Discovery();

        @Data
        public static class Discovery {
            private boolean enabled;
            private String serviceId;
        }
    }
}
