/*
 * Tracks online players by lowercased profile name and keeps, for each one, the moment their
 * playtime was last credited. Join and quit events update this map and an online counter on the
 * event thread, then queue player_event rows and streak updates for the database thread. Playtime
 * is queued as deltas that upsert per-server and total rows. flushOnline credits the time elapsed
 * in every open session and moves its start forward, so a later flush or quit adds only the
 * remainder. shutdownFlush closes all sessions with quit events and then empties the map.
 */
package com.ixlelin.stats;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Pievienošanās/aiziešanas notikumi, spēlētāju sesijas un laika uzkrāšana.
 * {@link #online} tiek turēts pašiem.
 */
public final class SessionTracker {

    private static final class Session {
        /** Pēdējā reize, kad pievienots playtime (sākuma reize vai flush). */
        volatile long serverSince;
    }

    private final Stats plugin;
    /**
     * The key is lowercased, so "Steve" and "steve" share one session. The map is concurrent
     * because flushOnline iterates it from the scheduler thread while join and quit events change
     * it.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Kept in memory rather than read from the server; the value after each change is stored in
     * that event's row.
     */
    private final AtomicInteger online = new AtomicInteger(0);

    public SessionTracker(Stats plugin) {
        this.plugin = plugin;
    }

    private static String key(Player player) {
        return player.getGameProfile().getName().toLowerCase();
    }

    @SubscribeEvent
    public void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
        String name = key(event.getEntity());
        Session session = new Session();
        session.serverSince = System.currentTimeMillis();
        // A repeated join under the same key replaces the earlier session object.
        sessions.put(name, session);

        int count = online.incrementAndGet();
        // The time and day are captured here on the event thread, not when the queued task runs,
        // so the row records the moment of the event.
        LocalDateTime now = Stats.utcNow();
        LocalDate today = plugin.todayLocal();
        plugin.db().async(c -> {
            insertEvent(c, name, true, now, count);
            touchStreak(c, name, today);
        });
    }

    @SubscribeEvent
    public void onQuit(PlayerEvent.PlayerLoggedOutEvent event) {
        String name = key(event.getEntity());
        Session session = sessions.remove(name);
        // A quit with no matching session, for example after shutdownFlush cleared the map, writes
        // nothing and leaves the counter unchanged.
        if (session == null) return;

        int count = online.decrementAndGet();
        long nowMs = System.currentTimeMillis();
        // Only a positive interval is added, so a clock that steps back never subtracts playtime.
        // The lock and the moved start keep a flush that holds this session from adding it again.
        synchronized (session) {
            if (nowMs > session.serverSince) {
                // Only queues the upserts; for example, a join at 1,000,000 ms and a quit at
                // 1,600,000 ms credit 600,000 ms.
                addPlaytime(name, plugin.serverName(), nowMs - session.serverSince);
                session.serverSince = nowMs;
            }
        }

        LocalDateTime now = Stats.utcNow();
        LocalDate today = plugin.todayLocal();
        plugin.db().async(c -> {
            insertEvent(c, name, false, now, count);
            touchStreak(c, name, today);
        });
    }

    /** Periodisks flush: pievieno laiku visām sesijām un atjauno streak. */
    public void flushOnline() {
        long nowMs = System.currentTimeMillis();
        LocalDate today = plugin.todayLocal();
        // Iteration over a ConcurrentHashMap is weakly consistent: sessions added or removed
        // during the loop may or may not be visited, and no exception is thrown.
        for (Map.Entry<String, Session> entry : sessions.entrySet()) {
            String name = entry.getKey();
            Session session = entry.getValue();
            synchronized (session) {
                if (nowMs > session.serverSince) {
                    long delta = nowMs - session.serverSince;
                    // The start moves before the delta is queued. A session started at 0 and
                    // flushed at 300,000 credits 300,000; a quit at 420,000 then adds 120,000.
                    session.serverSince = nowMs;
                    addPlaytime(name, plugin.serverName(), delta);
                }
            }
            // The streak is touched on every flush, so a player who stays online past midnight in
            // the configured zone gets the new day counted without rejoining.
            plugin.db().async(c -> touchStreak(c, name, today));
        }
    }

    /** Izslēgšanas flush: aizver visas sesijas ar aiziešanas notikumu. */
    public void shutdownFlush() {
        long nowMs = System.currentTimeMillis();
        LocalDateTime now = Stats.utcNow();
        LocalDate today = plugin.todayLocal();
        for (Map.Entry<String, Session> entry : sessions.entrySet()) {
            String name = entry.getKey();
            Session session = entry.getValue();
            // One decrement for each open session; the recorded count is clamped at zero below.
            int count = online.decrementAndGet();
            // No lock and no moved start are needed here, because Stats stops the flush scheduler
            // before calling this and the map is cleared afterwards.
            if (nowMs > session.serverSince) {
                addPlaytime(name, plugin.serverName(), nowMs - session.serverSince);
            }
            plugin.db().async(c -> {
                insertEvent(c, name, false, now, Math.max(count, 0));
                touchStreak(c, name, today);
            });
        }
        // After this, any quit event that still arrives finds no session and writes nothing.
        sessions.clear();
    }

    /**
     * Each call queues one task with two upserts. The unique keys on (player_name, server_name)
     * and on player_name make repeated calls add to the stored sum instead of inserting new rows.
     */
    private void addPlaytime(String name, String server, long deltaMs) {
        plugin.db().async(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO playtime_server(player_name, server_name, playtime) VALUES(?,?,?) "
                            + "ON DUPLICATE KEY UPDATE playtime = playtime + VALUES(playtime)")) {
                ps.setString(1, name);
                ps.setString(2, server);
                ps.setLong(3, deltaMs);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO playtime_total(player_name, playtime) VALUES(?,?) "
                            + "ON DUPLICATE KEY UPDATE playtime = playtime + VALUES(playtime)")) {
                ps.setString(1, name);
                ps.setLong(2, deltaMs);
                ps.executeUpdate();
            }
        });
    }

    private static void insertEvent(Connection c, String name, boolean joined,
                                    LocalDateTime time, int onlineCount) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO player_event(player_name, joined, time, online) VALUES(?,?,?,?)")) {
            ps.setString(1, name);
            ps.setBoolean(2, joined);
            ps.setObject(3, time);
            // A negative count is stored as 0.
            ps.setInt(4, Math.max(onlineCount, 0));
            ps.executeUpdate();
        }
    }

    /**
     * A first row starts at 1. A same-day visit keeps the streak, a visit on the day after
     * last_seen_day adds 1, and any longer gap resets it to 1. MySQL applies the SET assignments
     * left to right, so the IF still compares against the old last_seen_day.
     */
    private static void touchStreak(Connection c, String name, LocalDate today) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO streak(player_name, current_streak, last_seen_day) VALUES(?, 1, ?) "
                        + "ON DUPLICATE KEY UPDATE "
                        + "current_streak = IF(last_seen_day = VALUES(last_seen_day), current_streak, "
                        + "IF(last_seen_day = VALUES(last_seen_day) - INTERVAL 1 DAY, current_streak + 1, 1)), "
                        + "last_seen_day = VALUES(last_seen_day)")) {
            ps.setString(1, name);
            ps.setDate(2, Date.valueOf(today));
            ps.executeUpdate();
        }
    }
}
