/*
 * Drives a teleport-request mod end to end by typing text lines into a MinecraftServer and
 * checking what it prints. Each test writes the TOML config into a fresh world folder, builds the
 * server there with Alice and Bob joined, then types lines such as "run", "move", "hurt" and "tab"
 * and advances ticks. All printed output lands in one shared buffer, which run clears before each
 * step, so every assertion sees only that step's output. After each test, stop types "stop" so the
 * server posts its stopped event.
 */
package com.telnolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the mod through the stand-in server: its loading, config file, commands and ticks. */
class TpaTest {
    /**
     * JUnit supplies a new empty directory for each test and uses it as the world folder, so a
     * config written by one test does not reach another.
     */
    @TempDir
    Path world;
    /**
     * start wraps this buffer in an autoflushing PrintStream, so each println is readable here as
     * soon as a tick ends.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Set by start; the AfterEach stop uses it, so a test that never calls start fails there with
     * a NullPointerException.
     */
    private MinecraftServer server;

    /** Writes the server config file with these lines; keys left out take their defaults. */
    private Path config(String... lines) throws Exception {
        // loadsWithItsConfigAndCommands expects the server to write the defaults back into this
        // same file.
        Path file = world.resolve("serverconfig/permissionless_tp-server.toml");
        // Creates serverconfig the first time; when the folder already exists, as in mid-test
        // calls, this does nothing.
        Files.createDirectories(file.getParent());
        // Truncates and rewrites the file, so a mid-test call replaces the whole config instead of
        // merging keys; an empty call leaves an empty file.
        return Files.write(file, List.of(lines));
    }

    /** Starts the server on that config, with Alice and Bob in the overworld. */
    private void start(String... config) throws Exception {
        // The file must exist before the server is built, because its constructor loads each
        // config and posts the loading events.
        config(config);
        server = new MinecraftServer(world, new PrintStream(out, true));
        // Both joins run on one tick and place the players at 0 64 0, which later position checks
        // rely on.
        run("join Alice", "join Bob");
    }

    /** Types the lines, runs the given ticks, and returns what was printed meanwhile. */
    private String run(int ticks, String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            // Lines are only queued here, so with zero ticks nothing runs and the result is empty.
            server.input(line);
        }
        // Every queued line runs on the first tick; the later ticks only advance time, and the
        // warmup countdowns in these tests are counted in them.
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
        return out.toString();
    }

    /**
     * One tick is enough, because tick handles every queued line before posting its tick event.
     */
    private String run(String... lines) throws Exception {
        return run(1, lines);
    }

    @AfterEach
    void stop() throws Exception {
        // After this tick the server is stopped, and later ticks return without reading any queued
        // line.
        run("stop");
    }

    @Test
    void loadsWithItsConfigAndCommands() throws Exception {
        start();
        String file = Files.readString(world.resolve("serverconfig/permissionless_tp-server.toml"));
        // An empty file is filled in with the defaults: a five-second warmup, and requests to
        // oneself turned off.
        assertTrue(file.contains("warmup_seconds = 5") && file.contains("allow_self_tpa = false"), file);
        // The console has no player, so getPlayerOrException throws, and perform prints that
        // message as a console failure.
        assertEquals("console failure: A player is required to run this command here\n", run("console /tpa Bob"));
    }

    @Test
    void requestPromptsTheTarget() throws Exception {
        start();
        // A lower-case "bob" still finds Bob, and /tparequest acts like /tpa; each part in
        // brackets shows its click command after its text.
        assertEquals("Alice chat: Teleport request sent to Bob.\n"
                + "Bob chat: Alice wants to teleport to you. [Accept](/tpaccept Alice) [Deny](/tpdeny Alice)\n",
                run("run Alice /tparequest bob"));
    }

    @Test
    void acceptCountsDownThenTeleportsToTheTargetsCurrentPlace() throws Exception {
        start("[timing]", "warmup_seconds = 2");
        run("run Alice /tpa Bob");
        String accepted = run("run Bob /tpyes");
        assertTrue(accepted.contains("Alice chat: Bob accepted your request. Teleporting in 2 seconds.")
                && accepted.contains("Alice action bar: Teleporting in 2..."), accepted);
        // Accept ran on tick 1 of the last call, and these 38 ticks bring the count to 39, one
        // short of the 40 that two seconds take. Bob moves in the meantime to check that Alice
        // goes to where he stands when she arrives.
        String waiting = run(38, "move Bob 10 70 -5");
        assertTrue(waiting.contains("Alice action bar: Teleporting in 1...") && !waiting.contains("Teleported"), waiting);
        // The move runs before this 40th tick's event, so Alice lands at Bob's newest spot, 20 70
        // -5.
        String done = run("move Bob 20 70 -5");
        assertTrue(done.contains("Alice chat: Teleported to Bob.\nBob chat: Alice has arrived."), done);
        assertTrue(run("pos Alice").contains("overworld at 20.0 70.0 -5.0"));
    }

    @Test
    void denyTellsBothAndDropsTheRequest() throws Exception {
        start();
        run("run Alice /tpa Bob");
        assertEquals("Alice chat: Bob denied your teleport request.\n"
                + "Bob failure: You denied the teleport request from Alice.\n", run("run Bob /tpno"));
        // The denied request is gone, so a second deny finds nothing.
        assertEquals("Bob failure: You have no pending teleport request.\n", run("run Bob /tpdeny"));
    }

    @Test
    void cancelDropsTheRequestAndTellsTheTarget() throws Exception {
        start();
        run("run Alice /tpa Bob");
        assertEquals("Bob chat: Alice cancelled their teleport request.\n"
                + "Alice failure: Your teleport request is cancelled.\n", run("run Alice /tpacancel"));
        assertEquals("Bob failure: You have no pending teleport request from Alice.\n", run("run Bob /tpaccept Alice"));
        assertEquals("Alice failure: You have no pending request.\n", run("run Alice /tpacancel"));
    }

    @Test
    void tabOffersThePendingRequestersByPrefix() throws Exception {
        start();
        run("join Carol", "run Alice /tpa Bob", "run Carol /tpa Bob");
        // The lower-case prefix "a" still offers Alice, but not Carol.
        assertEquals("Bob tab: Alice\n", run("tab Bob /tpaccept a"));
        // The trailing space leaves an empty last word, so every requester is offered, in no
        // checked order.
        String both = run("tab Bob /tpdeny ");
        assertTrue(both.contains("Alice") && both.contains("Carol"), both);
    }

    @Test
    void unansweredRequestTimesOut() throws Exception {
        start("[timing]", "request_timeout_seconds = 5");
        run("run Alice /tpa Bob");
        assertEquals("", run());
        // The timeout uses wall-clock time, not ticks: one tick after the 5.1-second sleep is
        // enough to expire the request.
        Thread.sleep(5100);
        assertEquals("Alice chat: Your teleport request timed out.\n"
                + "Bob chat: The teleport request from Alice timed out.\n", run());
    }

    @Test
    void hitDuringWarmupIsNullifiedAndCancelsTheTeleport() throws Exception {
        start();
        run("run Alice /tpa Bob", "run Bob /tpaccept");
        String hit = run("hurt Alice 5", "pos Alice");
        // Health stays at 20 because the hit was cancelled during the warmup, and the warmup
        // itself ends.
        assertTrue(hit.contains("Alice chat: Teleport cancelled: you took damage.\n"
                + "Bob chat: Alice took damage; their teleport to you is cancelled.\n")
                && hit.contains("health 20.0"), hit);
        // 120 ticks is six seconds, past the default five-second warmup, and still no teleport
        // happens.
        assertFalse(run(120).contains("Teleported"));
    }

    @Test
    void logoutOrDeathDropsTheStateAndTellsTheOther() throws Exception {
        start("[timing]", "cooldown_seconds = 0");
        // Alice is warming up to Bob while Carol's request waits on her, so Alice's logout reaches
        // both roles.
        run("join Carol", "run Alice /tpa Bob", "run Bob /tpaccept", "run Carol /tpa Alice");
        String left = run("leave Alice");
        assertTrue(left.contains("Bob chat: Alice is gone; their teleport to you is cancelled.")
                && left.contains("Carol chat: Alice is gone; your teleport request is cancelled."), left);
        run("run Carol /tpa Bob");
        // 25 damage against 20 health kills Bob; the server posts the death event and respawns him
        // at 0 64 0 with full health.
        assertEquals("Carol chat: Bob is gone; your teleport request is cancelled.\n"
                + "Bob is in overworld at 0.0 64.0 0.0, health 20.0\n", run("hurt Bob 25", "pos Bob"));
        assertEquals("Bob failure: You have no pending teleport request.\n", run("run Bob /tpaccept"));
    }

    @Test
    void serverStopWipesAllState() throws Exception {
        start();
        run("run Alice /tpa Bob");
        // The AfterEach stop then acts on the second server.
        stop();
        start();
        assertEquals("Bob failure: You have no pending teleport request.\n", run("run Bob /tpaccept"));
        // No cooldown is left over from the old server, so a new request goes through at once.
        assertTrue(run("run Alice /tpa Bob").startsWith("Alice chat: Teleport request sent to Bob."));
    }

    @Test
    void configFileSetsTheRulesAtStartAndWhenItChanges() throws Exception {
        start("[timing]", "warmup_seconds = 0", "cooldown_seconds = 0");
        run("move Bob 5 64 5", "run Alice /tpa Bob");
        // With zero warmup the teleport happens inside the accept command, before Bob's own notice
        // is printed.
        assertTrue(run("run Bob /tpaccept Alice", "pos Alice").contains("Alice chat: Teleported to Bob.\n"
                + "Bob chat: Alice has arrived.\nBob failure: You accepted the teleport request from Alice.\n"
                + "Alice is in overworld at 5.0 64.0 5.0"));
        config("[timing]", "warmup_seconds = 3", "cooldown_seconds = 0");
        // The server checks the config files on each 20th tick, and any 20 ticks in a row include
        // one such tick.
        run(20);
        run("run Alice /tpa Bob");
        assertTrue(run("run Bob /tpaccept").contains("Teleporting in 3 seconds."));
    }

    @Test
    void requestRules() throws Exception {
        start();
        run("join Carol");
        assertEquals("Alice failure: You cannot send a teleport request to yourself.\n", run("run Alice /tpa Alice"));
        assertEquals("Alice failure: No player was found\n", run("run Alice /tpa Zed"));
        run("run Alice /tpa Bob");
        assertEquals("Alice failure: You already have a pending request; /tpacancel cancels it.\n",
                run("run Alice /tpa Carol"));
        run("run Alice /tpacancel");
        // Cancelling still starts the default 15-second cooldown.
        assertEquals("Alice failure: Wait 15 more seconds before sending another request.\n", run("run Alice /tpa Bob"));
    }

    @Test
    void acceptPicksTheNewestOrTheNamedRequest() throws Exception {
        start();
        run("join Carol", "run Alice /tpa Bob");
        // A short pause keeps the two requests apart in time, so Carol's is clearly the newer one.
        Thread.sleep(5);
        run("run Carol /tpa Bob");
        assertTrue(run("run Bob /tpaccept").contains("Bob chat: You accepted the teleport request from Carol."));
        assertTrue(run("run Bob /tpaccept alice").contains("Bob chat: You accepted the teleport request from Alice."));
    }

    @Test
    void selfAndCrossDimensionRules() throws Exception {
        start("[rules]", "allow_self_tpa = true", "allow_cross_dimension = false");
        assertTrue(run("run Alice /tpa Alice").startsWith("Alice chat: Teleport request sent to Alice."));
        run("join Carol the_nether");
        assertEquals("Carol failure: Teleporting between dimensions is not allowed here.\n", run("run Carol /tpa Bob"));
        run("run Bob /tpa Alice", "run Alice /tpaccept Bob");
        // Alice is the target; moving her to the end during Bob's warmup cancels it, and only Bob
        // is told.
        assertEquals("Bob chat: Teleport cancelled: you are no longer in the same dimension.\n",
                run("dim Alice the_end"));
    }

    @Test
    void moveCancelsBeyondItsHorizontalTolerance() throws Exception {
        start("[interrupt]", "cancel_on_move = true", "move_tolerance = 2.0");
        run("run Alice /tpa Bob", "run Bob /tpaccept");
        // The horizontal distance is √(1.5² + 1.3²) ≈ 1.985, inside 2.0, and the Y change of 26 is
        // not counted.
        assertFalse(run("move Alice 1.5 90 1.3").contains("cancelled"));
        // √(2² + 0.1²) ≈ 2.002 is just past 2.0.
        assertEquals("Alice chat: Teleport cancelled: you moved.\n", run("move Alice 2 64 0.1"));
    }

    @Test
    void damageRulesActApart() throws Exception {
        start("[interrupt]", "cancel_on_damage = false");
        run("run Alice /tpa Bob", "run Bob /tpaccept");
        // With cancel_on_damage off, Alice is still kept from harm and the warmup goes on.
        assertTrue(run("hurt Alice 5", "pos Alice").endsWith("health 20.0\n"));
        assertTrue(run(100).contains("Alice chat: Teleported to Bob."));
        // cancel_on_damage is left out here, so it goes back to its default, which cancels on a
        // hit.
        config("[interrupt]", "invulnerable_during_warmup = false", "[timing]", "cooldown_seconds = 0");
        run(20);
        run("run Alice /tpa Bob", "run Bob /tpaccept");
        String hit = run("hurt Alice 5", "pos Alice");
        // 20 minus the 5-point hit gives 15, and the hit also cancels the teleport.
        assertTrue(hit.contains("Teleport cancelled: you took damage.") && hit.endsWith("health 15.0\n"), hit);
    }
}
