/*
 * NeoForge dedicated-server entry point that turns server start and stop into statistics setup and
 * teardown. The constructor stores the single instance that the static start and stop handlers
 * forward to. On start it loads config.yml from the config directory, builds Db and
 * SessionTracker, and queues table creation, crash recovery and a new uptime row on the database
 * thread in that order. It then registers the tracker for player events and schedules periodic
 * flushes. On stop it halts flushing, closes the open sessions, stamps the uptime end and drains
 * the database queue before the pool closes.
 */
package com.ixlelin.stats;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

/** MySQL statistika (NeoForge servera komponente). */
@Mod(value = "stats", dist = Dist.DEDICATED_SERVER)
@EventBusSubscriber(modid = "stats")
public final class Stats {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set by the constructor, which the mod loader runs before any server event; the static
     * handlers rely on it.
     */
    private static Stats instance;

    private Config config;
    private Db db;
    private SessionTracker tracker;
    private ZoneId zone;
    private String serverName;
    private ScheduledExecutorService scheduler;

    public Stats() {
        instance = this;
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        instance.onEnable(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        instance.onDisable();
    }

    private void onEnable(MinecraftServer server) {
        try {
            this.config = Config.load(FMLPaths.CONFIGDIR.get().resolve("stats").resolve("config.yml"));
        } catch (IOException e) {
            LOGGER.error("cannot load config.yml: " + e.getMessage());
            // Returning here leaves db, tracker and scheduler null, so nothing is recorded and
            // each step in onDisable is skipped by its null check.
            return;
        }

        this.serverName = config.getString("serverName", "main");
        // The zone decides only the calendar day used for streaks; stored timestamps stay in UTC.
        this.zone = ZoneId.of(config.getString("timezone", "Europe/Riga"));
        this.db = new Db(config.section("mysql"), LOGGER);
        this.tracker = new SessionTracker(this);

        // Tabulu izveide, avāriju atjaunošana un uptime sākuma reģistrs datubāzes vītnē.
        db.async(this::createTables);
        // Queued after createTables and before the new uptime row, so recovery closes only the row
        // left open by a previous run and not the one about to be inserted.
        db.async(this::recoverAfterCrash);
        db.async(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO uptime(start, end) VALUES(?, NULL)")) {
                ps.setObject(1, utcNow());
                ps.executeUpdate();
            }
        });

        // Registered after the setup tasks are queued, so the first event writes run behind them
        // on the same thread.
        NeoForge.EVENT_BUS.register(tracker);

        // At least one minute: 0 or a negative value becomes 1, and a missing key gives 5.
        long flushMinutes = Math.max(1, config.getInt("flush-minutes", 5));
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "voxo-stats-flush");
            // Daemon, so this thread alone never keeps the JVM running.
            t.setDaemon(true);
            return t;
        });
        // flush -> datubāzes vītne caur tracker.flushOnline() (no spēles vītnes šeit nekas nenotiek).
        scheduler.scheduleAtFixedRate(tracker::flushOnline, flushMinutes, flushMinutes, TimeUnit.MINUTES);
    }

    private void onDisable() {
        if (scheduler != null) {
            // Stopped first, and a running flush awaited, so no flush runs while shutdownFlush
            // closes the sessions.
            scheduler.shutdownNow();
            try {
                // Waits at most ten seconds, and the result is not checked.
                scheduler.awaitTermination(10L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (tracker != null) {
            // Unregistered before the final flush, so no new join or quit changes the sessions
            // while they are closed.
            NeoForge.EVENT_BUS.unregister(tracker);
            tracker.shutdownFlush();  // Šobrīd online esošo ar aiziešanas notikumiem.
        }
        if (db != null) {
            // Queued after the quit events from shutdownFlush on the same thread, so the end time
            // is written after them; it closes every row whose end is null.
            db.async(c -> {
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE uptime SET end = ? WHERE end IS NULL")) {
                    ps.setObject(1, utcNow());
                    ps.executeUpdate();
                }
            });
            db.shutdown();  // Uzgaida, kamēr iztukšojas datubāzes rinda.
        }
    }

    public Db db() {
        return db;
    }

    /** Datubāzē glabātais laiks — UTC. */
    public static LocalDateTime utcNow() {
        // Has no zone attached; it is written to DATETIME columns and read back as UTC by
        // recoverAfterCrash.
        return LocalDateTime.now(ZoneOffset.UTC);
    }

    public String serverName() {
        return serverName;
    }

    public LocalDate todayLocal() {
        // Uses the zone set in onEnable; before that, zone is null.
        return LocalDate.now(zone);
    }

    /**
     * IF NOT EXISTS lets every start run this, and existing tables keep their columns unchanged.
     */
    private void createTables(Connection c) throws Exception {
        try (Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS uptime ("
                    + "id INT AUTO_INCREMENT PRIMARY KEY,"
                    + "start DATETIME NOT NULL,"
                    + "end DATETIME NULL)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS player_event ("
                    + "id INT AUTO_INCREMENT PRIMARY KEY,"
                    + "player_name VARCHAR(16) NOT NULL,"
                    + "joined BOOLEAN NOT NULL,"
                    + "time DATETIME NOT NULL,"
                    + "online INT NOT NULL,"
                    + "INDEX idx_pe_time (time),"
                    + "INDEX idx_pe_player (player_name, time))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS playtime_server ("
                    + "id INT AUTO_INCREMENT PRIMARY KEY,"
                    + "player_name VARCHAR(16) NOT NULL,"
                    + "server_name VARCHAR(32) NOT NULL,"
                    + "playtime BIGINT NOT NULL DEFAULT 0,"
                    + "UNIQUE KEY uq_ps (player_name, server_name))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS playtime_total ("
                    + "id INT AUTO_INCREMENT PRIMARY KEY,"
                    + "player_name VARCHAR(16) NOT NULL UNIQUE,"
                    + "playtime BIGINT NOT NULL DEFAULT 0)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS streak ("
                    + "id INT AUTO_INCREMENT PRIMARY KEY,"
                    + "player_name VARCHAR(16) NOT NULL UNIQUE,"
                    + "current_streak INT NOT NULL DEFAULT 0,"
                    + "last_seen_day DATE NOT NULL)");
        }
    }

    /** Pēc avārijas aizver atvērto uptime ierakstu un ievieto trūkstošos aiziešanas notikumus. */
    private void recoverAfterCrash(Connection c) throws Exception {
        // The crash time is the latest moment on record: the newest event time or the newest
        // uptime start, whichever is later.
        LocalDateTime crashTime = null;
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT GREATEST("
                             + "COALESCE((SELECT MAX(time) FROM player_event), '1970-01-01'),"
                             + "COALESCE((SELECT MAX(start) FROM uptime), '1970-01-01'))")) {
            if (rs.next()) {
                Timestamp ts = rs.getTimestamp(1);
                if (ts != null) crashTime = ts.toLocalDateTime();
            }
        }
        // Falls back to the current time only if no usable value came back.
        if (crashTime == null) crashTime = utcNow();

        // Gives an uptime row left open by a run that ended without onDisable the crash time as
        // its end; after a clean stop no row matches.
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE uptime SET end = ? WHERE end IS NULL")) {
            ps.setObject(1, crashTime);
            ps.executeUpdate();
        }

        // Spēlētāji, kuru pēdējais notikums joprojām ir "pievienojies" — fantomi pēc kritiena.
        List<String> phantoms = new ArrayList<>();
        // Takes each player's highest-id event as their latest one, since ids auto-increment, and
        // keeps those that are joins.
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT p.player_name FROM player_event p JOIN "
                             + "(SELECT player_name, MAX(id) mid FROM player_event GROUP BY player_name) t "
                             + "ON p.id = t.mid WHERE p.joined = 1")) {
            while (rs.next()) phantoms.add(rs.getString(1));
        }
        if (phantoms.isEmpty()) return;

        // The count steps down with each inserted quit, so three open players get 2, 1 and 0.
        int online = phantoms.size();
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO player_event(player_name, joined, time, online) VALUES(?, 0, ?, ?)")) {
            for (String name : phantoms) {
                online--;
                ps.setString(1, name);
                ps.setObject(2, crashTime);
                ps.setInt(3, online);
                ps.addBatch();
            }
            // All quit rows go in one batch, each stamped with the crash time.
            ps.executeBatch();
        }
        LOGGER.info("crash recovery: closed {} phantom sessions", phantoms.size());
    }
}
