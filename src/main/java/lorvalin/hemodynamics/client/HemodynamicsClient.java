package lorvalin.hemodynamics.client;

import lorvalin.hemodynamics.Hemodynamics;
import lorvalin.hemodynamics.client.blood.BloodDroplets;
import lorvalin.hemodynamics.client.blood.BloodStreams;
import lorvalin.hemodynamics.client.blood.BloodWaterClouds;
import lorvalin.hemodynamics.client.body.BloodBodyStainClient;
import lorvalin.hemodynamics.client.config.BloodGraphics;
import lorvalin.hemodynamics.client.world.BloodStainClient;

/**
 * Client bootstrap: loads the graphics settings, registers the client-side blood systems and, when
 * the debug property is set, the capture harness. The capture class is looked up reflectively, so a
 * jar built without it still starts and only logs a warning.
 */
public final class HemodynamicsClient {
	private HemodynamicsClient() {
	}

	public static void init() {
		// Settings load before any blood system registers. Capture registers last, after the
		// systems it would observe.
		BloodGraphics.load();
		BloodStainClient.register();
		BloodDroplets.register();
		BloodStreams.register();
		BloodBodyStainClient.register();
		BloodWaterClouds.register();
		registerCapture();
	}

	private static void registerCapture() {
		// Any value of the property enables capture, even an empty one. Only an unset property
		// skips it.
		if (System.getProperty("hemodynamics.debug.capture") == null) {
			return;
		}
		try {
			// register is called as a public static method with no arguments, so the receiver is
			// null.
			Class.forName("lorvalin.hemodynamics.client.debug.BloodCapture").getMethod("register").invoke(null);
		} catch (ReflectiveOperationException absent) {
			Hemodynamics.LOGGER.warn("hemodynamics.debug.capture is set, but this jar has no capture harness"
					+ " (build it with -PwithCapture)");
		}
	}
}
