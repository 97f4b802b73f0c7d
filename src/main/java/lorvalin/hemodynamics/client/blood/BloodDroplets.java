package lorvalin.hemodynamics.client.blood;

import lorvalin.hemodynamics.blood.BloodBallistics;
import lorvalin.hemodynamics.blood.BloodEmission;
import lorvalin.hemodynamics.blood.BloodNetworking;
import lorvalin.hemodynamics.blood.BloodSurfaces;
import lorvalin.hemodynamics.blood.BloodType;
import lorvalin.hemodynamics.client.compat.ClientCompat;
import lorvalin.hemodynamics.client.config.BloodGraphics;
import lorvalin.hemodynamics.client.event.WorldRenderContext;
import lorvalin.hemodynamics.client.event.WorldRenderEvents;
import lorvalin.hemodynamics.client.network.HemodynamicsClientNetworking;
import lorvalin.hemodynamics.client.render.BloodRenderLayers;
import lorvalin.hemodynamics.config.HemodynamicsConfig;
import lorvalin.hemodynamics.debug.BloodPerf;

import dev.architectury.event.events.client.ClientTickEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_4604;
import net.minecraft.class_638;
import net.minecraft.class_761;

import org.joml.Matrix4f;

/**
 * Blood droplets in a fixed-size pool: advanced each client tick against blocks, water and nearby
 * entities, and drawn as streaks along their velocity.
 *
 * <p>The server sends only the emission; every client derives the same droplets from its seed.
 */
public final class BloodDroplets {
	private static final int CAPACITY = 4096;
	/** Droplet ceiling for one emission. */
	private static final int MAX_PER_EMISSION = 400;
	/** Larger droplet ceiling for explosion emissions. */
	private static final int MAX_PER_EXPLOSION = 1500;
	/** Lifetime in ticks of emitted droplets. */
	private static final int LIFETIME = 80;
	/** Ticks a droplet ignores its own source entity, long enough to clear the source's hitbox. */
	private static final int SOURCE_GRACE_TICKS = 5;
	/** Entities within this many blocks of the camera are candidates for droplet collision each tick. */
	private static final double ENTITY_RANGE = 32.0;
	/** Emissions farther than this from the camera spawn no droplets. */
	private static final double SPAWN_DISTANCE = 64.0;
	/** Streak length per unit of speed. */
	private static final double STRETCH = 0.85;
	/** Distance from the camera inside which droplets are not drawn. */
	private static final double NEAR_CAMERA = 0.6;

	/**
	 * Slots are recycled, so add must reset every field.
	 */
	private static final class Droplet {
		private BloodType type = BloodType.RED;
		private double x;
		private double y;
		private double z;
		private double previousX;
		private double previousY;
		private double previousZ;
		private double velocityX;
		private double velocityY;
		private double velocityZ;
		private float size;
		private float gravity;
		private int age;
		private int lifetime;
		private int sourceEntityId;
		private int light;
	}

	/**
	 * Slots below count are live. Slots from count upward keep dead Droplet objects for reuse, so
	 * a full pool allocates nothing more.
	 */
	private static final Droplet[] DROPLETS = new Droplet[CAPACITY];
	/**
	 * Type given to droplets by add. Callers set it just before adding and restore RED afterwards.
	 */
	private static BloodType spawnType = BloodType.RED;
	private static final List<class_1309> NEARBY = new ArrayList<>();
	private static int count;

	private BloodDroplets() {
	}

	public static void register() {
		// The type byte follows the emission in the packet. Both reads happen before the work
		// moves to the client thread.
		HemodynamicsClientNetworking.receiveFromServer(BloodNetworking.EMISSION_PACKET, (client, buffer) -> {
			BloodEmission emission = BloodEmission.read(buffer);
			BloodType type = BloodType.byId(buffer.readUnsignedByte());
			client.execute(() -> {
				spawnType = type;
				spawnEmission(emission);
				spawnType = BloodType.RED;
			});
		});
		ClientTickEvent.CLIENT_POST.register(BloodDroplets::tick);
		WorldRenderEvents.register(WorldRenderEvents.Stage.AFTER_ENTITIES, BloodDroplets::render);
		// Drop all droplets when leaving a server.
		HemodynamicsClientNetworking.onDisconnect(() -> count = 0);
	}

	/** Droplets currently alive. */
	public static int activeCount() {
		return count;
	}

	/**
	 * Derives an emission's droplets: one per ballistic clump, then a number of smaller droplets
	 * scaled by the emission's volume and kind, capped, and scaled by the droplet settings.
	 */
	public static void spawnEmission(BloodEmission emission) {
		class_310 client = class_310.method_1551();
		// SPAWN_DISTANCE is squared to compare with the squared camera distance.
		if (!HemodynamicsConfig.get().renderBlood
				|| client.field_1773.method_19418().method_19326().method_1025(emission.origin()) > SPAWN_DISTANCE * SPAWN_DISTANCE) {
			return; // disabled or beyond spawn range
		}
		// Droplets per unit of volume, by emission kind.
		float perVolume = switch (emission.kind()) {
			case BURST -> 0.7F;
			case JET -> 1F;
			case SHATTER -> 1.2F;
			case EXPLOSION -> 1F;
			case SQUEEZE -> 2F;
			case CASTOFF -> 4F;
			case RING -> 2.5F;
			case SPRAY -> 3F;
		};
		if (BloodGraphics.get().droplets == BloodGraphics.Level.OFF) {
			return;
		}
		// The local player's own jet shows no droplets in first person.
		if (ownCough(client, emission)) {
			return;
		}
		List<BloodBallistics.Clump> clumps = BloodBallistics.clumps(emission);
		for (BloodBallistics.Clump clump : clumps) {
			// Radius grows with the square root of clump weight and is clamped. Weight 4 gives
			// 0.035 × 2 + 0.02 = 0.09, and weight 16 would give 0.16, clamped to 0.11.
			float radius = (float) class_3532.method_15350(0.035 * Math.sqrt(clump.weight()) + 0.02, 0.03, 0.11);
			add(clump.launch().position(), clump.launch().velocity(), radius, 1.0F, LIFETIME, emission.sourceEntityId());
		}
		int ceiling = emission.kind() == BloodEmission.Kind.EXPLOSION ? MAX_PER_EXPLOSION : MAX_PER_EMISSION;
		// Volume × perVolume, at least 3 and at most the ceiling, less the clumps already added.
		// Volume 50 as SPRAY gives 150 minus clumps. A negative total adds nothing.
		int total = Math.min(ceiling, Math.max(3, Math.round(emission.volume() * perVolume))) - clumps.size();
		// The multipliers apply after the cap, so values above 1 can push past the ceiling.
		total = (int) Math.round(total * HemodynamicsConfig.get().dropletMultiplier
				* BloodGraphics.get().droplets.multiplier);
		// Every client derives the same droplets only if the number and order of draws from this
		// generator stay the same.
		Random random = new Random(emission.seed());
		class_243[] sheets = BloodBallistics.sheets(emission);
		for (int index = 0; index < total; index++) {
			BloodBallistics.Launch launch = BloodBallistics.launch(emission, sheets, random,
					BloodBallistics.weight(random));
			float radius = (float) (0.016
					+ random.nextDouble() * (emission.kind() == BloodEmission.Kind.JET ? 0.016 : 0.028));
			add(launch.position(), launch.velocity(), radius, 1.0F, LIFETIME, emission.sourceEntityId());
		}
	}

	private static boolean ownCough(class_310 client, BloodEmission emission) {
		return emission.kind() == BloodEmission.Kind.JET && client.field_1724 != null
				&& emission.sourceEntityId() == client.field_1724.method_5628() && client.field_1690.method_31044().method_31034();
	}

	/**
	 * Spawns a droplet directly. Gravity 1 falls at normal rate, 0 does not fall. No-op while blood
	 * rendering is disabled or droplets are Off.
	 */
	public static void spawn(class_243 position, class_243 velocity, float size, float gravity, int lifetime,
			BloodType type) {
		if (!HemodynamicsConfig.get().renderBlood || BloodGraphics.get().droplets == BloodGraphics.Level.OFF) {
			return;
		}
		spawnType = type;
		add(position, velocity, size, gravity, lifetime, -1);
		spawnType = BloodType.RED;
	}

	private static void add(class_243 position, class_243 velocity, float size, float gravity, int lifetime,
			int sourceEntityId) {
		Droplet target;
		// CAPACITY is a power of two, so a full pool masks the clock to an index in 0..4095. A
		// live droplet is overwritten there and count stays at CAPACITY.
		if (count < CAPACITY) {
			target = DROPLETS[count];
			if (target == null) {
				target = DROPLETS[count] = new Droplet();
			}
			count++;
		} else {
			// Pool full: overwrite a pseudo-random slot instead of shifting the array.
			target = DROPLETS[(int) (System.nanoTime() & (CAPACITY - 1))];
		}
		// Setting previous equal to current keeps a new droplet from interpolating out of the
		// slot's old position.
		target.x = target.previousX = position.field_1352;
		target.y = target.previousY = position.field_1351;
		target.z = target.previousZ = position.field_1350;
		target.velocityX = velocity.field_1352;
		target.velocityY = velocity.field_1351;
		target.velocityZ = velocity.field_1350;
		target.type = spawnType;
		target.size = size;
		target.gravity = gravity;
		target.age = 0;
		target.lifetime = lifetime;
		target.sourceEntityId = sourceEntityId;
		// -1 means light has not been sampled yet. Until the first tick sets it, render draws the
		// droplet at GLOW_LIGHT.
		target.light = -1;
	}

	private static void tick(class_310 client) {
		long started = System.nanoTime();
		try {
			tickTimed(client);
		} finally {
			BloodPerf.CLIENT_TICK.end(started);
		}
	}

	private static void tickTimed(class_310 client) {
		class_638 world = client.field_1687;
		if (world == null) {
			count = 0;
			return;
		}
		if (count == 0) {
			return;
		}

		// Candidates are gathered once per tick in a box extending ENTITY_RANGE on each side of
		// the camera, not once per droplet.
		NEARBY.clear();
		class_243 camera = client.field_1773.method_19418().method_19326();
		NEARBY.addAll(world.method_8390(class_1309.class,
				new class_238(camera, camera).method_1014(ENTITY_RANGE),
				livingEntity -> livingEntity.method_5805() && !livingEntity.method_7325()));

		Random random = new Random(world.method_8510() * 31L);
		int index = 0;
		while (index < count) {
			Droplet droplet = DROPLETS[index];
			if (!advance(world, droplet, random)) {
				// Swap-remove: order within the pool does not matter, constant-time removal does.
				count--;
				DROPLETS[index] = DROPLETS[count];
				DROPLETS[count] = droplet;
				// index is not advanced, so the droplet swapped in from the end is still advanced
				// in this pass.
				continue;
			}
			index++;
		}
	}

	/** Advances a droplet one tick; returns false when it should be removed (water, hit, or expired). */
	private static boolean advance(class_638 world, Droplet droplet, Random random) {
		// Age is incremented first, so removal happens on the tick age exceeds lifetime.
		if (++droplet.age > droplet.lifetime) {
			return false;
		}

		// The old position is kept for render to interpolate from.
		droplet.previousX = droplet.x;
		droplet.previousY = droplet.y;
		droplet.previousZ = droplet.z;

		droplet.velocityX *= 0.98;
		// Gravity of 0.045 × the droplet's multiplier is added before the 2% drag.
		droplet.velocityY = (droplet.velocityY - 0.045 * droplet.gravity) * 0.98;
		droplet.velocityZ *= 0.98;

		class_243 from = new class_243(droplet.x, droplet.y, droplet.z);
		class_243 to = from.method_1031(droplet.velocityX, droplet.velocityY, droplet.velocityZ);

		// A droplet entering water becomes a cloud in it.
		if (world.method_8316(class_2338.method_49638(to)).method_15767(class_3486.field_15517)) {
			BloodWaterClouds.droplet(to, droplet.velocityX, droplet.velocityY, droplet.velocityZ, droplet.size, droplet.type);
			return false;
		}

		// Weightless droplets pass through blocks and entities.
		if (droplet.gravity > 0.0F) {
			class_3965 wallTrace = BloodSurfaces.raycast(world, from, to);
			if (wallTrace.method_17783() == class_239.class_240.field_1332) {
				splash(droplet, wallTrace, random);
				return false;
			}

			class_238 sweep = new class_238(from, to);
			for (class_1309 candidate : NEARBY) {
				// The source is ignored only for the first SOURCE_GRACE_TICKS ticks. Id -1 skips
				// no entity.
				if (droplet.age <= SOURCE_GRACE_TICKS && candidate.method_5628() == droplet.sourceEntityId) {
					continue;
				}
				class_238 hitbox = candidate.method_5829();
				// A cheap box overlap comes first, then an exact segment clip. An entity hit
				// removes the droplet without a splash.
				if (hitbox.method_994(sweep) && hitbox.method_992(from, to).isPresent()) {
					return false;
				}
			}
		}

		droplet.x = to.field_1352;
		droplet.y = to.field_1351;
		droplet.z = to.field_1350;
		// Light is sampled at the new position every tick.
		droplet.light = class_761.method_23794(world, class_2338.method_49638(to));
		return true;
	}

	/**
	 * A fast droplet hitting a block sometimes scatters two half-size droplets along the surface from
	 * the hit point, if the pool has room for them.
	 */
	private static void splash(Droplet droplet, class_3965 hit, Random random) {
		double speedSquared = droplet.velocityX * droplet.velocityX + droplet.velocityY * droplet.velocityY
				+ droplet.velocityZ * droplet.velocityZ;
		class_243 normal = class_243.method_24954(hit.method_17780().method_10163());
		// 0.09 is a speed of 0.3 blocks per tick. Only 35% of fast hits splash, and count must be
		// below CAPACITY - 2 so both new droplets take free slots instead of overwriting live
		// ones.
		if (speedSquared < 0.09 || random.nextFloat() > 0.35F || count >= CAPACITY - 2) {
			return;
		}
		class_243 incoming = new class_243(droplet.velocityX, droplet.velocityY, droplet.velocityZ);
		// Velocity component along the surface.
		class_243 glancing = incoming.method_1020(normal.method_1021(incoming.method_1026(normal)));
		// Offsetting 0.02 along the normal starts the new droplets outside the struck face.
		class_243 contact = hit.method_17784().method_1019(normal.method_1021(0.02));
		spawnType = droplet.type;
		for (int index = 0; index < 2; index++) {
			class_243 jitter = new class_243(random.nextGaussian(), random.nextGaussian(), random.nextGaussian())
					.method_1021(0.03);
			// Each keeps 30–60% of the glancing velocity, gains 0.06 away from the surface plus
			// jitter, and gets half size, normal gravity, a 10-tick life and no source.
			add(contact, glancing.method_1021(0.3 + random.nextDouble() * 0.3).method_1019(normal.method_1021(0.06)).method_1019(jitter),
					droplet.size * 0.5F, 1.0F, 10, -1);
		}
		spawnType = BloodType.RED;
	}

	private static void render(WorldRenderContext context) {
		long started = System.nanoTime();
		try {
			renderTimed(context);
		} finally {
			BloodPerf.CLIENT_WORLD_RENDER.end(started);
		}
	}

	private static void renderTimed(WorldRenderContext context) {
		if (count == 0 || !HemodynamicsConfig.get().renderBlood || context.world() == null) {
			return;
		}

		class_243 camera = context.camera().method_19326();
		Matrix4f matrix = context.matrixStack().method_23760().method_23761();
		class_4604 frustum = context.frustum();
		class_1921 renderType = BloodRenderLayers.droplets();
		renderType.method_23516();
		class_287 buffer = ClientCompat.begin(class_293.class_5596.field_27382, renderType.method_23031());

		for (int index = 0; index < count; index++) {
			Droplet droplet = DROPLETS[index];
			// Each droplet is drawn in its type's droplet color.
			float[] flyColor = BloodColors.droplet(droplet.type);
			int red = Math.round(flyColor[0] * 255F);
			int green = Math.round(flyColor[1] * 255F);
			int blue = Math.round(flyColor[2] * 255F);

			// Culling tests a 1-block box around the current position, not the interpolated head.
			if (frustum != null && !frustum.method_23093(
					new class_238(droplet.x - 0.5, droplet.y - 0.5, droplet.z - 0.5,
							droplet.x + 0.5, droplet.y + 0.5, droplet.z + 0.5))) {
				continue;
			}

			float tickDelta = context.tickDelta();
			class_243 head = new class_243(
					class_3532.method_16436(tickDelta, droplet.previousX, droplet.x),
					class_3532.method_16436(tickDelta, droplet.previousY, droplet.y),
					class_3532.method_16436(tickDelta, droplet.previousZ, droplet.z));

			// Skip droplets too close to the camera.
			if (head.method_1025(camera) < NEAR_CAMERA * NEAR_CAMERA) {
				continue;
			}

			// A motion streak: two vertices at the head, two pulled back along the velocity.
			class_243 velocity = new class_243(droplet.velocityX, droplet.velocityY, droplet.velocityZ);
			double speed = velocity.method_1033();
			// A streak is at least twice the droplet size. Speed 0.5 gives 0.425, and size 0.05
			// sets a minimum of 0.1.
			double tail = Math.max(droplet.size * 2.0, speed * STRETCH);
			// Below 1.0E-4 speed the streak points straight up, which avoids dividing by near
			// zero.
			class_243 direction = speed < 1.0E-4 ? new class_243(0.0, 1.0, 0.0) : velocity.method_1021(1.0 / speed);
			class_243 back = head.method_1020(direction.method_1021(tail));
			// Width perpendicular to both the motion and the view direction.
			class_243 side = direction.method_1036(camera.method_1020(head));
			// The cross product vanishes when the motion points along the view line, so the
			// fallback is the X axis.
			if (side.method_1027() < 1.0E-8) {
				side = new class_243(1, 0, 0);
			}
			side = side.method_1029().method_1021(droplet.size * 0.5);

			// The droplet fades once fewer than 4 ticks remain.
			int alpha = droplet.lifetime - droplet.age < 4 ? 150 : 235;
			// Glowing types are checked at dryness 0, so their droplets always use GLOW_LIGHT.
			int light = droplet.light >= 0 && !BloodColors.glows(droplet.type, 0.0F)
					? droplet.light : BloodColors.GLOW_LIGHT;

			// The tail is narrower and more transparent than the head.
			class_243 bevel = side.method_1021(0.35);
			// The vertices are camera-relative and run head+side, head-side, back-bevel,
			// back+bevel to form one quad.
			vertex(matrix, buffer, head.method_1019(side).method_1020(camera), red, green, blue, alpha, light);
			vertex(matrix, buffer, head.method_1020(side).method_1020(camera), red, green, blue, alpha, light);
			vertex(matrix, buffer, back.method_1020(bevel).method_1020(camera), red, green, blue, alpha / 2, light);
			vertex(matrix, buffer, back.method_1019(bevel).method_1020(camera), red, green, blue, alpha / 2, light);
		}

		ClientCompat.draw(buffer);
		renderType.method_23518();
	}

	private static void vertex(Matrix4f matrix, class_287 buffer,
			class_243 point, int red, int green, int blue, int alpha, int light) {
		ClientCompat.endVertex(buffer.method_22918(matrix,
				(float) point.field_1352, (float) point.field_1351, (float) point.field_1350)
				.method_1336(red, green, blue, alpha)
				.method_22913(0.5F, 0.5F)
				.method_60803(light));
	}
}
