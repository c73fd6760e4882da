/*
 * Defines the mod's server config spec and mirrors every value into volatile static fields that
 * the rest of the mod reads through plain getters. The static initializer builds the spec once and
 * then seeds the fields with literal defaults, so the getters work before any file is loaded.
 * NeoForge's Loading and Reloading events copy the live values in through refresh, and
 * bootstrapDefaults attempts the same copy early from the mod constructor. Each literal default in
 * the initializer must be kept equal to its define call by hand, or behaviour before and after the
 * first load would differ.
 */
package com.telnolor;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

@EventBusSubscriber(modid = TelnoLor.MOD_ID)
public final class TpaConfig {
    /**
     * The mod constructor registers this spec as a SERVER config; onLoad and onReload compare
     * against it by identity so that config events for other specs are ignored.
     */
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.IntValue WARMUP_SECONDS;
    private static final ModConfigSpec.IntValue REQUEST_TIMEOUT_SECONDS;
    private static final ModConfigSpec.IntValue COOLDOWN_SECONDS;
    private static final ModConfigSpec.BooleanValue CANCEL_ON_DAMAGE;
    private static final ModConfigSpec.BooleanValue INVULNERABLE_DURING_WARMUP;
    private static final ModConfigSpec.BooleanValue CANCEL_ON_MOVE;
    private static final ModConfigSpec.DoubleValue MOVE_TOLERANCE;
    private static final ModConfigSpec.BooleanValue ALLOW_CROSS_DIMENSION;
    private static final ModConfigSpec.BooleanValue SELF_TPA;

    // Cached copies of the config values, refreshed on load/reload.
    private static volatile int warmupSeconds;
    private static volatile int requestTimeoutSeconds;
    private static volatile int cooldownSeconds;
    private static volatile boolean cancelOnDamage;
    private static volatile boolean invulnerableDuringWarmup;
    private static volatile boolean cancelOnMove;
    private static volatile double moveTolerance;
    private static volatile boolean allowCrossDimension;
    private static volatile boolean allowSelfTpa;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // push opens a section, so every key defined before the matching pop is stored under it,
        // for example timing.warmup_seconds; a missing pop would move later keys into the wrong
        // section.
        b.comment("Timing").push("timing");
        WARMUP_SECONDS = b.comment("How long the countdown lasts after the request is accepted,",
                        "before the teleport actually happens.")
                .defineInRange("warmup_seconds", 5, 0, 60);
        // The lower bound of 5 keeps an unanswered request alive for at least five seconds, and
        // the upper bound of 600 caps it at ten minutes.
        REQUEST_TIMEOUT_SECONDS = b.comment("A pending request expires after this long if nobody answers it.")
                .defineInRange("request_timeout_seconds", 60, 5, 600);
        COOLDOWN_SECONDS = b.comment("How long a player must wait between sending requests.")
                .defineInRange("cooldown_seconds", 15, 0, 600);
        b.pop();

        b.comment("What interrupts a countdown").push("interrupt");
        CANCEL_ON_DAMAGE = b.comment("Getting hit during the countdown cancels the teleport.",
                        "This is the core rule of the mod and is on by default.")
                .define("cancel_on_damage", true);
        INVULNERABLE_DURING_WARMUP = b.comment("Swallow the hit itself during the countdown: the damage event is cancelled,",
                        "so the player loses no health - but the countdown still aborts.",
                        "",
                        "Together with cancel_on_damage this is what 'you cannot be hurt for 5 seconds,",
                        "and being hit breaks the teleport' means: the hit is nullified AND the warp is",
                        "called off. One hit, no damage, no teleport.",
                        "",
                        "Set this to false if you would rather a hit deal its normal damage and then",
                        "cancel the warp (a pure interrupt), or if you consider a 5-second no-damage",
                        "window too strong for PvP servers - it can absorb one lethal blow.")
                .define("invulnerable_during_warmup", true);
        CANCEL_ON_MOVE = b.comment("Also cancel when the player walks away during the countdown.",
                        "Off by default: the requirement is only about damage.")
                .define("cancel_on_move", false);
        // The range is 0.0 to 64.0 blocks; this value only matters while cancel_on_move is true.
        MOVE_TOLERANCE = b.comment("How far the player may drift before cancel_on_move triggers, in blocks.")
                .defineInRange("move_tolerance", 3.0, 0.0, 64.0);
        b.pop();

        b.comment("Rules").push("rules");
        ALLOW_CROSS_DIMENSION = b.comment("Allow teleporting between dimensions (overworld / nether / end / modded).",
                        "Only applies when the two players are in different dimensions.")
                .define("allow_cross_dimension", true);
        SELF_TPA = b.comment("Allow /tpa to yourself (useless, but some people test with it).")
                .define("allow_self_tpa", false);
        b.pop();

        SPEC = b.build();

        // Readable values before the config ever loads.
        warmupSeconds = 5;
        requestTimeoutSeconds = 60;
        cooldownSeconds = 15;
        cancelOnDamage = true;
        invulnerableDuringWarmup = true;
        cancelOnMove = false;
        moveTolerance = 3.0;
        allowCrossDimension = true;
        allowSelfTpa = false;
    }

    public static int warmupSeconds() {
        return warmupSeconds;
    }

    public static int requestTimeoutSeconds() {
        return requestTimeoutSeconds;
    }

    public static int cooldownSeconds() {
        return cooldownSeconds;
    }

    public static boolean cancelOnDamage() {
        return cancelOnDamage;
    }

    public static boolean invulnerableDuringWarmup() {
        return invulnerableDuringWarmup;
    }

    public static boolean cancelOnMove() {
        return cancelOnMove;
    }

    public static double moveTolerance() {
        return moveTolerance;
    }

    public static boolean allowCrossDimension() {
        return allowCrossDimension;
    }

    public static boolean allowSelfTpa() {
        return allowSelfTpa;
    }

    @SubscribeEvent
    static void onLoad(ModConfigEvent.Loading event) {
        // Loading fires when the config file is first read; the identity check on getSpec() limits
        // the copy to this class's spec.
        if (event.getConfig().getSpec() == SPEC) refresh();
    }

    @SubscribeEvent
    static void onReload(ModConfigEvent.Reloading event) {
        // Reloading fires when the loaded config changes while the game runs, so edits reach the
        // cached fields without a restart.
        if (event.getConfig().getSpec() == SPEC) refresh();
    }

    /**
     * Copies each spec value into its cache field. ConfigValue.get throws IllegalStateException
     * while the config is not loaded, and bootstrapDefaults relies on that. The fields are written
     * one at a time, and volatile makes each new value visible to the thread that later reads it.
     */
    private static void refresh() {
        warmupSeconds = WARMUP_SECONDS.get();
        requestTimeoutSeconds = REQUEST_TIMEOUT_SECONDS.get();
        cooldownSeconds = COOLDOWN_SECONDS.get();
        cancelOnDamage = CANCEL_ON_DAMAGE.get();
        invulnerableDuringWarmup = INVULNERABLE_DURING_WARMUP.get();
        cancelOnMove = CANCEL_ON_MOVE.get();
        moveTolerance = MOVE_TOLERANCE.get();
        allowCrossDimension = ALLOW_CROSS_DIMENSION.get();
        allowSelfTpa = SELF_TPA.get();
    }

    /** Called from the mod constructor; if the config is not loaded yet it stays silent. */
    public static void bootstrapDefaults() {
        try {
            // If the config is already loaded when the constructor runs, the file's values are
            // picked up at once; otherwise the exception leaves the initializer's defaults in
            // place until onLoad runs.
            refresh();
        } catch (IllegalStateException ignored) {
            // Config not loaded yet: the defaults already sit in the fields.
        }
    }
}
