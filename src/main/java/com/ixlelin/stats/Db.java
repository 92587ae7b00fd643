/*
 * Wraps a HikariCP MySQL pool and a single worker thread, so database work queued through async
 * runs one task at a time, in submission order, each on its own pooled connection. A task that
 * throws is logged and later tasks still run. shutdown stops the queue, waits up to ten seconds
 * for it to drain and then closes the pool, so it must follow the last async call.
 */
package com.ixlelin.stats;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/** MySQL datu slānis (HikariCP), vienvītnes asinhronai rakstīšanai. */
public final class Db {

    /**
     * Work that receives a borrowed connection; it may throw anything, and async catches and logs
     * it.
     */
    @FunctionalInterface
    public interface SqlTask {
        void run(Connection connection) throws Exception;
    }

    private final HikariDataSource pool;
    /**
     * With only one thread, tasks never overlap and statements from separate async calls keep
     * their order; a non-daemon thread keeps the JVM alive until shutdown.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "voxo-stats-db");
        t.setDaemon(false);
        return t;
    });
    private final Logger logger;

    public Db(Config mysql, Logger logger) {
        this.logger = logger;
        HikariConfig cfg = new HikariConfig();
        cfg.setJdbcUrl("jdbc:mysql://" + mysql.getString("host") + ":" + mysql.getInt("port")
                + "/" + mysql.getString("database")
                + "?useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=utf8");
        cfg.setDriverClassName("com.mysql.cj.jdbc.Driver");
        cfg.setUsername(mysql.getString("user"));
        cfg.setPassword(mysql.getString("password"));
        // Pool size is at least two: a configured 0 or 1 becomes 2, and a missing key gives 4.
        cfg.setMaximumPoolSize(Math.max(2, mysql.getInt("pool-size", 4)));
        cfg.setPoolName("voxo-stats");
        // A borrower waits at most 5000 ms for a free connection before getConnection fails.
        cfg.setConnectionTimeout(5000L);
        this.pool = new HikariDataSource(cfg);
    }

    /** Sinhronais pieslēgums (lietot tikai datubāzes vītnēs). */
    public Connection connection() throws SQLException {
        // The caller owns the returned connection and must close it; this path bypasses the worker
        // thread.
        return pool.getConnection();
    }

    /** Uzdevums izpildās datubāzes vītnē secīgi. */
    public void async(SqlTask task) {
        executor.execute(() -> {
            // try-with-resources returns the connection to the pool after each task, even when the
            // task throws.
            try (Connection c = pool.getConnection()) {
                task.run(c);
            } catch (Exception e) {
                logger.error("stats db task failed", e);
            }
        });
    }

    public void shutdown() {
        executor.shutdown();
        try {
            // On timeout only a warning is logged, and the pool is closed anyway.
            if (!executor.awaitTermination(10L, TimeUnit.SECONDS)) {
                logger.warn("stats db queue did not drain in 10s");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        pool.close();
    }
}
