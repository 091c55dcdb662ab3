// Stand-in (stubs/) for a Minecraft server behind the Bukkit/Paper API; not a real server.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Sync tasks run on the caller of {@link #runUntilIdle}, one tick at a time; async tasks on other threads. */
public class StandInScheduler implements BukkitScheduler {

    private record Timed(long tick, Runnable task) implements BukkitTask {}

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private final Queue<Timed> timed = new ConcurrentLinkedQueue<>();
    private final Queue<Future<?>> async = new ConcurrentLinkedQueue<>();
    private volatile long tick;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        Timed t = new Timed(tick + Math.max(1, delay), task);
        timed.add(t);
        return t;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.add(pool.submit(task));
        return new BukkitTask() {};
    }

    /** Waits for the async tasks and runs the ticks until no task is pending. */
    public void runUntilIdle() {
        while (true) {
            for (Future<?> f; (f = async.poll()) != null; ) {
                try {
                    f.get();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace(System.out);
                }
            }
            if (timed.isEmpty()) return;
            tick++;
            List<Timed> due = new ArrayList<>();
            timed.removeIf(t -> t.tick() <= tick && due.add(t));
            for (Timed t : due) {
                try {
                    t.task().run();
                } catch (RuntimeException e) {
                    e.printStackTrace(System.out);
                }
            }
        }
    }
}
