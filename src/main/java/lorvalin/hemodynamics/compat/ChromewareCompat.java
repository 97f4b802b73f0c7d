package lorvalin.hemodynamics.compat;

import lorvalin.hemodynamics.Hemodynamics;

import java.lang.reflect.Method;

import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.jetbrains.annotations.Nullable;

/** Chromeware's mantis blades, read by reflection without linking to the mod.
 *
 *  Everything is optional: if Chromeware is absent or its methods changed, the
 *  blades simply report nothing. */
public final class ChromewareCompat {

    private ChromewareCompat() {}

    /** Reflected: {@code com.chromeware.mantis.MantisImplant}.
     *
     *    installed(player, side) - whether the arm has the blades
     *    deployed (player, side) - whether they are out
     *    state    (player, side) - the arm's blade state
     *    state(...).action()     - non-zero while the blades are striking
     *
     *  {@link #INSTALLED} is null unless all four resolved. */
    private static final class Mantis {
        private static final Method INSTALLED;
        private static final Method DEPLOYED;
        private static final Method STATE;
        private static final Method ACTION;

        static {
            // Collected in locals and assigned to the finals once at the end, since a static final
            // cannot be assigned in both the try and the catch.
            Method installed = null, deployed = null, state = null, action = null;
            try {
                Class<?> impl = Class.forName("com.chromeware.mantis.MantisImplant");
                installed = impl.getMethod("installed", class_1657.class, class_1306.class);
                deployed = impl.getMethod("deployed", class_1657.class, class_1306.class);
                state = impl.getMethod("state", class_1657.class, class_1306.class);
                // Resolved off the return type, so the state class need not be named.
                action = state.getReturnType().getMethod("action");
            } catch (ClassNotFoundException absent) {
                // Chromeware just isn't installed. The normal case.
            } catch (ReflectiveOperationException | LinkageError | RuntimeException changed) {
                // Clearing installed makes resolved false, so INSTALLED stays null even when the
                // other three did resolve. Only INSTALLED is ever tested.
                installed = null;   // never a half-resolved set
                Hemodynamics.LOGGER.warn("Chromeware's mantis blades changed; they will carry no blood", changed);
            }
            boolean resolved = installed != null && deployed != null && state != null && action != null;
            INSTALLED = resolved ? installed : null;
            DEPLOYED = deployed;
            STATE = state;
            ACTION = action;
        }
    }

    /** Are the mantis blades on this arm out?
     *
     *  Null for every non-player, for an arm without the blades, and whenever the
     *  API is gone. */
    @Nullable
    public static Boolean bladesOut(class_1309 entity, class_1306 side) {
        // INSTALLED is the one gate: when it is non-null, DEPLOYED, STATE and ACTION all resolved
        // too.
        if (!(entity instanceof class_1657 player) || Mantis.INSTALLED == null) return null;
        try {
            // A null or non-Boolean answer throws while casting or unboxing and ends as null
            // below. So does any exception raised inside Chromeware.
            if (!(Boolean) Mantis.INSTALLED.invoke(null, player, side)) return null;
            // This can still be null if Chromeware returns null here.
            return (Boolean) Mantis.DEPLOYED.invoke(null, player, side);
        } catch (ReflectiveOperationException | RuntimeException failed) {
            return null;
        }
    }

    /** Is this arm's blade mid-strike? Chromeware's own answer, from the blade
     *  state's action. */
    public static boolean striking(class_1309 entity, class_1306 side) {
        // Null and false both mean not striking. Passing this check also guarantees the entity is
        // a player before STATE is called with it.
        if (!Boolean.TRUE.equals(bladesOut(entity, side))) return false;
        try {
            // action() must return an int or Integer. Anything else fails the cast and reads as
            // not striking.
            return ((Integer) Mantis.ACTION.invoke(Mantis.STATE.invoke(null, entity, side))) != 0;
        } catch (ReflectiveOperationException | RuntimeException failed) {
            return false;
        }
    }
}
