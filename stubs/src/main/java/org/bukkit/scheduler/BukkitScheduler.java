/*
 * The plugin argument is ignored everywhere: tasks run for disabled plug-ins, return no BukkitTask
 * and cannot be cancelled, unlike Bukkit, which refuses tasks from disabled plug-ins.
 */
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Paper API's BukkitScheduler (an interface there): one main thread, a pool for
 * asynchronous tasks, and a tick of 50 ms for delays.
 */
public class BukkitScheduler {
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(task -> daemon(task, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, task -> daemon(task, "Scheduler async"));

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        mainThread.execute(logged(task));
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        async.execute(logged(task));
    }

    public void runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delay) {
        async.schedule(logged(task), delay * 50, TimeUnit.MILLISECONDS);
    }

    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
        return mainThread.submit(task);
    }
}
