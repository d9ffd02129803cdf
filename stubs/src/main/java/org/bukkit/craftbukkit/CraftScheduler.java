// Stand-in for the Paper server API, written from RecHelp's calls (not Paper itself).
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

// Sync tasks run when the server ticks, on the thread that ticks it; async tasks run on a pool, and
// the server waits for them to settle after each tick so that a run stays in order.
public class CraftScheduler implements BukkitScheduler {
    private final CraftServer server;
    private final List<Task> pending = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public CraftScheduler(CraftServer server) {
        this.server = server;
    }

    public final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private final boolean sync;
        private long nextRun;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, long nextRun, long period, boolean sync) {
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
            this.sync = sync;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                server.reportError("Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        // A null plug-in gives IllegalStateException here, where Bukkit throws
        // IllegalArgumentException.
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        synchronized (pending) {
            // As on a server, a delay of 0 still waits for the next tick.
            Task scheduled = new Task(plugin, task, currentTick + Math.max(1, delay), period, true);
            pending.add(scheduled);
            return scheduled;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    /**
     * Any period below 1 becomes 1 here, so a negative period repeats every tick; Bukkit turns
     * only 0 into 1 and treats a negative period as a single run.
     */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task scheduled = new Task(plugin, task, currentTick, -1, false);
        synchronized (running) {
            running.add(pool.submit(scheduled::run));
        }
        return scheduled;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (pending) {
            pending.forEach(t -> {
                if (t.owner == plugin) {
                    t.cancel();
                }
            });
            pending.removeIf(Task::isCancelled);
        }
    }

    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (pending) {
            currentTick++;
            pending.removeIf(Task::isCancelled);
            for (Task task : pending) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
            due.sort(Comparator.comparingInt(Task::getTaskId));
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            task.run();
            synchronized (pending) {
                if (task.period > 0 && !task.cancelled) {
                    task.nextRun = currentTick + task.period;
                } else {
                    pending.remove(task);
                }
            }
        }
        awaitAsync();
    }

    public void awaitAsync() {
        while (true) {
            Future<?> next;
            synchronized (running) {
                running.removeIf(Future::isDone);
                if (running.isEmpty()) {
                    return;
                }
                next = running.get(0);
            }
            try {
                next.get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                server.reportError("An async task did not finish", e);
                synchronized (running) {
                    running.remove(next);
                }
            }
        }
    }

    public void shutdown() {
        awaitAsync();
        synchronized (pending) {
            pending.clear();
        }
        pool.shutdownNow();
    }
}
