/*
 * Reloads a registered Reloadable exactly once, on the caller's thread, and never schedules it
 * again.
 */
package la.renzhen.rtpt.config.reload;

import la.renzhen.rtpt.config.ReloadStrategy;
import la.renzhen.rtpt.config.Reloadable;

public class ImmediateReloadStrategy implements ReloadStrategy {

    @Override
    public void register(Reloadable reloadable) {
        reloadable.reload();
    }
}
