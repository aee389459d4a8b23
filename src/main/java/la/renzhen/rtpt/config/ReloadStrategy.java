/*
 * Contract that decides when a Reloadable is reloaded once it has been registered.
 */
package la.renzhen.rtpt.config;

public interface ReloadStrategy {

    void register(Reloadable reloadable);
}
