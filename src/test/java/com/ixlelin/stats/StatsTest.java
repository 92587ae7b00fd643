/*
 * Integration tests that post server and player events on NeoForge.EVENT_BUS and then check the
 * rows the mod wrote to a live MySQL-protocol database over separate JDBC connections. Before
 * every test, all five tables are dropped and a fresh config is written. Each test then builds a
 * Stats object and posts the starting event. Most tests post the stopped event before querying,
 * while others call drain to wait for the mod's queued database work. Private fields are read by
 * reflection to reach the pool, the tracker and the scheduler.
 */
package com.ixlelin.stats;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the mod through NeoForge.EVENT_BUS against the MariaDB server that .ci/run starts. */
class StatsTest {

    /**
     * Resolves to config/stats/config.yml under FMLPaths.CONFIGDIR; the before-each step rewrites
     * it.
     */
    private static final Path CONFIG = FMLPaths.CONFIGDIR.get().resolve("stats").resolve("config.yml");

    @BeforeAll
    static void load() {
        // Registering the Class object subscribes its static handler methods, once for all tests.
        NeoForge.EVENT_BUS.register(Stats.class);
    }

    @BeforeEach
    void emptyTablesAndConfig() throws Exception {
        // Dropping all five tables lets each start recreate them, so ids and counts begin fresh in
        // every test.
        sql("DROP TABLE IF EXISTS uptime, player_event, playtime_server, playtime_total, streak");
        Files.createDirectories(CONFIG.getParent());
        // With pool-size 1 here, the first test checks that the pool still gets a maximum size of
        // 2.
        Files.writeString(CONFIG, "serverName: survival\ntimezone: UTC\nmysql: {host: localhost, port: 3306,"
                + " database: stats, user: stats, password: stats, pool-size: 1}\n");
    }

    @Test
    void startCreatesTablesOpensUptimeAndPoolOfAtLeastTwo() throws Exception {
        Stats stats = start();
        // Waits for the table creation and uptime insert queued by the start before SHOW TABLES is
        // read.
        drain(stats);
        assertEquals(List.of("player_event", "playtime_server", "playtime_total", "streak", "uptime"),
                rows("SHOW TABLES"));
        // Exactly one uptime row with a NULL end marks the running server.
        assertEquals(List.of("1"), rows("SELECT COUNT(*) FROM uptime WHERE end IS NULL"));
        assertEquals(2, ((HikariDataSource) field(stats.db(), "pool")).getMaximumPoolSize());
        stop();
    }

    @Test
    void joinWritesLowercasedEventWithOnlineCountAndNewStreak() throws Exception {
        start();
        join("Alpha");
        join("bravo");
        stop();
        // Rows read "name joined online": Alpha is stored lowercased with 1 online, bravo with 2,
        // and each new player starts a streak of 1.
        assertEquals(List.of("alpha 1 1", "bravo 1 2"),
                rows("SELECT player_name, joined, online FROM player_event WHERE joined = 1 ORDER BY id"));
        assertEquals(List.of("alpha 1", "bravo 1"), rows("SELECT player_name, current_streak FROM streak ORDER BY id"));
    }

    @Test
    void quitWritesEventAndPlaytimeButNothingWithoutSession() throws Exception {
        start();
        // A quit with no open session must write neither an event nor playtime; only alpha's two
        // rows may appear.
        quit("nobody");
        join("alpha");
        // The pause makes the recorded playtime greater than 0.
        Thread.sleep(20);
        // Quitting as "Alpha" must still close the session opened as "alpha".
        quit("Alpha");
        stop();
        assertEquals(List.of("alpha 1 1", "alpha 0 0"), rows("SELECT player_name, joined, online FROM player_event ORDER BY id"));
        // With a single server, the per-server playtime must equal the total.
        assertEquals(List.of("alpha survival 1 1"), rows("SELECT s.player_name, s.server_name, s.playtime > 0,"
                + " s.playtime = t.playtime FROM playtime_server s JOIN playtime_total t USING (player_name)"));
    }

    @Test
    void flushAddsPlaytimeOnceWithoutQuit() throws Exception {
        Stats stats = start();
        // Taken before the join, so elapsed bounds the real session from above.
        long before = System.currentTimeMillis();
        join("alpha");
        Thread.sleep(200);
        ((SessionTracker) field(stats, "tracker")).flushOnline();
        drain(stats);
        long flushed = Long.parseLong(rows("SELECT playtime FROM playtime_total").get(0));
        assertTrue(flushed >= 200);
        // A flush must not write a quit event.
        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM player_event WHERE joined = 0"));
        Thread.sleep(200);
        quit("alpha");
        long elapsed = System.currentTimeMillis() - before;
        stop();
        long total = Long.parseLong(rows("SELECT playtime FROM playtime_total").get(0));
        // total > flushed shows the quit added the second stretch; total <= elapsed shows the
        // first was not counted twice, e.g. flushed 201 and total about 402 with elapsed about
        // 405, whereas double counting would give about 603.
        assertTrue(total > flushed && total <= elapsed, total + " ms of " + elapsed);
    }

    @Test
    void stopQuitsEveryoneOnlineAndClosesUptimeAfterRunningFlush() throws Exception {
        Stats stats = start();
        join("alpha");
        join("bravo");
        Thread.sleep(20);
        SessionTracker tracker = (SessionTracker) field(stats, "tracker");
        CountDownLatch running = new CountDownLatch(1);
        AtomicBoolean flushed = new AtomicBoolean();
        ((ScheduledExecutorService) field(stats, "scheduler")).execute(() -> {
            running.countDown();
            // A busy loop, unlike Thread.sleep, keeps running even if the scheduler thread is
            // interrupted during stop.
            for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; ) { }
            tracker.flushOnline();
            flushed.set(true);
        });
        // Stops only once the task has really started.
        running.await();
        stop();
        // Passes only if stop waited for the running flush to finish.
        assertTrue(flushed.get());
        // The two quit rows written by stop count online down: 1 after the first leaves, then 0.
        assertEquals(List.of("1", "0"), rows("SELECT online FROM player_event WHERE joined = 0 ORDER BY id"));
        assertEquals(List.of("2"), rows("SELECT COUNT(*) FROM playtime_total WHERE playtime > 0"));
        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM uptime WHERE end IS NULL"));
    }

    @Test
    void recoveryClosesUptimeAndQuitsPhantomsAtLastRecordedTime() throws Exception {
        // A first start and stop only creates the tables.
        start();
        stop();
        // An uptime row left open, with a, b and c still joined and d joined and quit; the last
        // recorded event is at 10:04:00.
        sql("TRUNCATE uptime", "INSERT INTO uptime(start, end) VALUES('2026-01-01 10:00:00', NULL)",
                "INSERT INTO player_event(player_name, joined, time, online) VALUES"
                        + "('a', 1, '2026-01-01 10:01:00', 1), ('b', 1, '2026-01-01 10:02:00', 2),"
                        + "('c', 1, '2026-01-01 10:03:00', 3), ('d', 1, '2026-01-01 10:03:30', 4),"
                        + "('d', 0, '2026-01-01 10:04:00', 3)");
        // This start must close the uptime and quit a, b and c at 10:04:00, the latest recorded
        // time, not at the current time.
        start();
        stop();
        // TRUNCATE resets the id counter, so the open uptime row inserted above has id 1.
        assertEquals(List.of("2026-01-01 10:04:00"), rows("SELECT end FROM uptime WHERE id = 1"));
        // Ids 1 to 5 are the inserted events; the three recovery quits follow, counting online
        // down from 3 to 2, 1 and 0.
        assertEquals(List.of("2 2026-01-01 10:04:00", "1 2026-01-01 10:04:00", "0 2026-01-01 10:04:00"),
                rows("SELECT online, time FROM player_event WHERE id > 5 ORDER BY id"));
    }

    @Test
    void streakKeepsSameDayGrowsNextDayResetsAfterGap() throws Exception {
        Stats stats = start();
        drain(stats);
        // UTC matches "timezone: UTC" in the config, so today here is the mod's day too.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Three players with streak 4, last seen today, yesterday and two days ago.
        sql("INSERT INTO streak(player_name, current_streak, last_seen_day) VALUES ('same', 4, '" + today
                + "'), ('next', 4, '" + today.minusDays(1) + "'), ('gap', 4, '" + today.minusDays(2) + "')");
        join("same");
        join("next");
        join("gap");
        stop();
        // Same day keeps 4, the next day grows to 5, and a gap resets to 1; every row ends with
        // today as its last day.
        assertEquals(List.of("same 4 " + today, "next 5 " + today, "gap 1 " + today),
                rows("SELECT player_name, current_streak, last_seen_day FROM streak ORDER BY id"));
    }

    @Test
    void missingConfigIsWrittenFromDefaultAndBrokenConfigLeavesModIdle() throws Exception {
        // With no config file, the start must copy the bundled default, which names the server
        // main.
        Files.delete(CONFIG);
        Stats stats = start();
        drain(stats);
        assertTrue(Files.readString(CONFIG).contains("serverName: main"));
        assertEquals(List.of("1"), rows("SELECT COUNT(*) FROM uptime WHERE end IS NULL"));
        stop();

        sql("DROP TABLE uptime, player_event, playtime_server, playtime_total, streak");
        // An unclosed flow sequence makes the YAML unparsable.
        Files.writeString(CONFIG, "mysql: [");
        start();
        // A broken config must leave the mod idle, so no tables are created.
        assertEquals(List.of(), rows("SHOW TABLES"));
        assertDoesNotThrow(StatsTest::stop);
    }

    /**
     * Creates a new Stats and posts the starting event; the returned object gives tests access to
     * its private fields.
     */
    private static Stats start() {
        Stats stats = new Stats();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(new MinecraftServer()));
        return stats;
    }

    private static void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }

    private static void join(String name) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(new Player(new GameProfile(name))));
    }

    private static void quit(String name) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(new Player(new GameProfile(name))));
    }

    /** Waits until the mod's database queue has run every task queued so far. */
    private static void drain(Stats stats) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued last, so its countdown means the tasks ahead of it have run;
        // the assert fails after 10 s instead of hanging.
        stats.db().async(c -> done.countDown());
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * getDeclaredField sees only the object's own class, so an inherited field throws
     * NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Connection connect() throws Exception {
        // A new connection per call with the credentials from the written config, kept apart from
        // the mod's pool.
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/stats", "stats", "stats");
    }

    private static void sql(String... statements) throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            // executeUpdate also runs DROP and TRUNCATE; statements run in order, and the first
            // failure throws and skips the rest.
            for (String s : statements) st.executeUpdate(s);
        }
    }

    /** Each row as its columns joined by spaces. */
    private static List<String> rows(String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // JDBC columns are 1-based, and a SQL NULL is joined as "null".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
                rows.add(String.join(" ", row));
            }
        }
        return rows;
    }
}
