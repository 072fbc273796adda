/*
 * Runs two plug-in instances, alpha and beta, each with its own folder and server id but the same
 * MariaDB, and checks sync through the shared feed table. Before each test the feed is emptied and
 * one event from a third origin, gamma, is appended; only then does beta start. Beta's handler for
 * that old event lets the later checks on atBeta show that history from before startup is not
 * delivered. Setup ends only when a probe from alpha has reached beta, so beta is known to be
 * polling. The feed SyncDao writes rows directly, acting as a further server.
 */
package com.braronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braronex.storage.SyncDao;
import com.braronex.sync.SyncEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two servers, alpha and beta, sharing the MariaDB that .ci/run starts. */
class SyncServiceTest {

    private BraroNexPlugin alpha;
    private BraroNexPlugin beta;
    private SyncDao feed;
    private final List<SyncEvent> atAlpha = new CopyOnWriteArrayList<>();
    private final List<SyncEvent> atBeta = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startBothAfterHistory(@TempDir Path dir) throws Exception {
        alpha = start(dir, "alpha");
        feed = new SyncDao(alpha.databaseManager().database());
        // Long.MAX_VALUE as the cutoff is meant to remove every row, whatever its created_at.
        feed.deleteOlderThan(Long.MAX_VALUE);
        feed.append("gamma", "old", "history");
        beta = start(dir, "beta");
        beta.syncService().register("old", atBeta::add);
        AtomicBoolean listening = new AtomicBoolean();
        beta.syncService().register("probe", event -> listening.set(true));
        // publish runs inside the polled condition, so a probe is sent again every 50 ms until
        // beta sees one. Extra probes are harmless because their handler only sets a flag.
        TestServers.await(() -> {
            alpha.syncService().publish("probe", "");
            return listening.get();
        });
    }

    @AfterEach
    void stopBoth() {
        alpha.onDisable();
        beta.onDisable();
    }

    private static BraroNexPlugin start(Path dir, String id) throws Exception {
        // Under the 50 ms tick, 20 ticks is one poll per second, which the 20-second await allows
        // for many times over.
        return TestServers.start(dir.resolve(id),
                "{sync: {enabled: true, server-id: " + id + ", poll-interval-ticks: 20}}", TestServers.MARIADB);
    }

    private static List<String> describe(List<SyncEvent> events) {
        return events.stream().map(e -> e.origin() + " " + e.type() + " " + e.payload()).toList();
    }

    @Test
    void eventReachesTheOtherServerOnly() throws Exception {
        alpha.syncService().register("ping", atAlpha::add);
        alpha.syncService().register("pong", atAlpha::add);
        // Beta answers each ping from inside its handler, so this also checks that publishing
        // works during dispatch.
        beta.syncService().register("ping", event -> {
            atBeta.add(event);
            beta.syncService().publish("pong", "back");
        });
        alpha.syncService().publish("ping", "hello");
        // Alpha hears the reply only after polling past its own ping.
        TestServers.await(() -> !atAlpha.isEmpty());
        // Alpha registered ping as well, yet its list holds only beta's pong, and beta's list
        // holds only alpha's ping, so neither side hears its own events.
        assertEquals(List.of("beta pong back"), describe(atAlpha));
        assertEquals(List.of("alpha ping hello"), describe(atBeta));
    }

    @Test
    void failingOrUnhandledEventsDoNotHoldUpLaterOnes() throws Exception {
        AtomicInteger failures = new AtomicInteger();
        // The handler throws on purpose. The test expects the after event, two rows later and past
        // a type with no handler, still to reach beta, and boom to be handled exactly once, so a
        // failure is not retried.
        beta.syncService().register("boom", event -> {
            failures.incrementAndGet();
            throw new IllegalStateException("boom");
        });
        beta.syncService().register("after", atBeta::add);
        feed.append("alpha", "boom", "");
        feed.append("alpha", "unhandled", "");
        feed.append("alpha", "after", "");
        TestServers.await(() -> !atBeta.isEmpty());
        assertEquals(1, failures.get());
    }

    @Test
    void stopEndsPolling() throws Exception {
        // Beta is stopped before any event is appended, so anything that reaches its late handler
        // would mean that polling outlived shutdown.
        beta.onDisable();
        beta.syncService().register("late", atBeta::add);
        alpha.syncService().register("tick", atAlpha::add);
        feed.append("gamma", "late", "");
        // Two of alpha's polls apart, so beta, on the same interval, would have polled in between.
        feed.append("gamma", "tick", "1");
        TestServers.await(() -> atAlpha.size() == 1);
        feed.append("gamma", "tick", "2");
        TestServers.await(() -> atAlpha.size() == 2);
        assertTrue(atBeta.isEmpty());
    }

    @Test
    void pruneRemovesEventsOfEveryOrigin() throws Exception {
        feed.append("beta", "ping", "");
        // The cutoff, just past now, covers gamma's history row, the setup probes and this beta
        // ping, whatever their origin, so at least 2 rows go.
        assertTrue(feed.deleteOlderThan(System.currentTimeMillis() + 1) >= 2);
        // An empty result from id 0 shows that the row with origin beta was pruned too.
        assertEquals(List.of(), feed.pollAfter(0, "alpha", 10));
    }
}
