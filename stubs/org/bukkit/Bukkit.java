// Stand-in for the Minecraft server's static API: only the scheduler, which really runs tasks on one
// thread as the server's main thread and on a pool for async work. Not part of the plug-in jar.
package org.bukkit;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Bukkit {

    private static final ThreadFactory DAEMON = r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    };
    private static final ScheduledExecutorService MAIN = Executors.newSingleThreadScheduledExecutor(DAEMON);
    private static final ScheduledExecutorService ASYNC = Executors.newScheduledThreadPool(4, DAEMON);
    private static final Map<Integer, Future<?>> TASKS = new ConcurrentHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();

    /**
     * Each method here ignores its plugin argument, whereas Bukkit rejects a null or disabled
     * plugin. runTask here is queued at once rather than for the next server tick.
     */
    private static final BukkitScheduler SCHEDULER = new BukkitScheduler() {
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return track(MAIN.submit(task));
        }

        public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
            return track(ASYNC.submit(task));
        }

        public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
            return track(ASYNC.scheduleAtFixedRate(task, delay * 50L, period * 50L, TimeUnit.MILLISECONDS));
        }

        public void cancelTask(int taskId) {
            Future<?> future = TASKS.remove(taskId);
            if (future != null) {
                future.cancel(false);
            }
        }
    };

    private Bukkit() {
    }

    private static BukkitTask track(Future<?> future) {
        int id = IDS.incrementAndGet();
        TASKS.put(id, future);
        return () -> id;
    }

    public static BukkitScheduler getScheduler() {
        return SCHEDULER;
    }
}
