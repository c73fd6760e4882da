package com.telnolor;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * /tpa for every player.
 *
 * No permission system involved, just mutual consent between two players,
 * a warm-up countdown, and a cancel rule: being damaged during the countdown
 * aborts the warp and, if configured, nullifies the hit.
 */
@Mod(TelnoLor.MOD_ID)
public class TelnoLor {
    public static final String MOD_ID = "permissionless_tp";

    public static final Logger LOGGER = LogUtils.getLogger();

    public TelnoLor(IEventBus modEventBus, ModContainer modContainer) {
        // Registered as a SERVER config, so its values come from the running server's config.
        // Until that loads, TpaConfig answers with its built-in defaults.
        modContainer.registerConfig(ModConfig.Type.SERVER, TpaConfig.SPEC);
        // Must run after registerConfig. If the values are not readable yet, this falls back
        // silently and the banner below reports the defaults.
        TpaConfig.bootstrapDefaults();
        LOGGER.info("[Permissionless TP] armed: /tpa <player> works without cheats or operator rights; warm-up {}s, {}",
                TpaConfig.warmupSeconds(),
                TpaConfig.cancelOnDamage()
                        ? (TpaConfig.invulnerableDuringWarmup()
                                ? "a hit is nullified and cancels the teleport"
                                : "a hit deals damage and cancels the teleport")
                        : "a hit does not cancel the teleport");
    }
}
