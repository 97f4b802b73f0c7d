package lorvalin.hemodynamics;

import lorvalin.hemodynamics.blood.BloodNetworking;
import lorvalin.hemodynamics.blood.BloodSoak;
import lorvalin.hemodynamics.blood.BloodSpillManager;
import lorvalin.hemodynamics.command.HemodynamicsCommand;
import lorvalin.hemodynamics.config.HemodynamicsConfig;

import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Central mod identity and configuration entrypoint. */
public final class Hemodynamics {
	/** Registry namespace. */
	public static final String MOD_ID = "hemodynamics";

	/** Shared diagnostics logger. */
	public static final Logger LOGGER = LoggerFactory.getLogger("Hemodynamics");

	private Hemodynamics() {}

	/**
	 * @param path namespaced path under {@code hemodynamics}
	 * @return canonical mod identifier
	 */
	public static class_2960 id(String path) {
		return class_2960.method_60655(MOD_ID, path);
	}

	/** Loads configuration and registers all blood systems. */
	public static void init() {
		// Configuration loads before any blood system or the command registers; keep this call
		// first.
		HemodynamicsConfig.load();
		// Registration order follows this list.
		BloodNetworking.register();
		BloodSoak.register();
		BloodSpillManager.register();
		HemodynamicsCommand.register();
	}
}
