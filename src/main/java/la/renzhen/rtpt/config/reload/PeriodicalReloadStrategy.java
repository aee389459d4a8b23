/*
 * Reloads each registered Reloadable at once on the caller's thread, where a failure reaches the
 * caller. It then reloads it again every period on a background thread that all registrations
 * share.
 */
package la.renzhen.rtpt.config.reload;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import la.renzhen.rtpt.config.ReloadStrategy;
import la.renzhen.rtpt.config.Reloadable;

@lombok.extern.slf4j.Slf4j
public class PeriodicalReloadStrategy implements ReloadStrategy {

    /**
     * One daemon thread serves every registration, so reloads run one after another and never keep
     * the JVM from exiting.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "rtpt-reload");
        thread.setDaemon(true);
        return thread;
    });

    long period;
    TimeUnit unit;

    public PeriodicalReloadStrategy(long period, TimeUnit unit) {
        this.period = period;
        this.unit = unit;
    }

    @Override
    public void register(Reloadable reloadable) {
        reloadable.reload();
        // The first scheduled run waits one full period. A RuntimeException is logged and
        // swallowed, because an exception escaping the task would cancel all its later runs.
        executor.scheduleAtFixedRate(() -> {
            try {
                reloadable.reload();
            } catch (RuntimeException e) {
                log.warn("reload configuration failed", e);
            }
        }, period, period, unit);
    }
}
