/*
 * Contract for anything that can refresh its own state on demand through a single reload call.
 */
package la.renzhen.rtpt.config;

public interface Reloadable {

    void reload();
}
