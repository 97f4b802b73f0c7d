/*
 * Covers the Chromeware integration two ways: a player hits a zombie bare-handed, then with
 * installed, deployed and striking mantis blades, while a packet listener collects emission kinds
 * and body coats; and ChromewareCompat is reloaded in a private class loader beside an empty
 * MantisImplant, to check that bladesOut then logs a warning naming the change.
 */
package lorvalin.hemodynamics.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lorvalin.hemodynamics.TestServer;
import lorvalin.hemodynamics.blood.BloodBodyCoatSnapshot;
import lorvalin.hemodynamics.blood.BloodBodyStainSnapshot;
import lorvalin.hemodynamics.blood.BloodEmission;
import lorvalin.hemodynamics.blood.BloodNetworking;

import net.minecraft.class_1299;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/** S18: deployed Chromeware mantis blades strike as blades, throw a castoff, and carry the blood on them. */
class ChromewareCompatTest {
    @Test
    void deployedMantisBladesStrikeSprayAndCarryBlood() {
        try (TestServer test = TestServer.start()) {
            List<BloodEmission.Kind> kinds = new ArrayList<>();
            List<BloodBodyCoatSnapshot> coats = new ArrayList<>();
            // Packets are decoded in the order they were written; the stain snapshots are read
            // only to move the buffer on to the coat list.
            test.server.addPlayer("Alex", (id, buffer) -> {
                if (id.equals(BloodNetworking.EMISSION_PACKET)) kinds.add(BloodEmission.read(buffer).kind());
                if (!id.equals(BloodNetworking.BODY_STAIN_PACKET)) return;
                // Skips a method_10816 value and an unsigned byte that come before the two counted
                // lists.
                buffer.method_10816();
                buffer.readUnsignedByte();
                for (int i = buffer.method_10816(); i > 0; i--) BloodBodyStainSnapshot.read(buffer);
                for (int i = buffer.method_10816(); i > 0; i--) coats.add(BloodBodyCoatSnapshot.read(buffer));
            });
            // A bare hand's 6 damage is no cut.
            test.run("damage @e[type=zombie] 6 player_attack by Alex");
            // kinds keeps growing, so a CASTOFF found after the next hit can only come from the
            // blade.
            assertFalse(kinds.contains(BloodEmission.Kind.CASTOFF), kinds.toString());
            // The main arm's deployed blade striking: a slash, and blood on the blade.
            test.run("mantis Alex install");
            test.run("mantis Alex deploy");
            test.run("mantis Alex strike");
            test.run("damage @e[type=zombie] 6 player_attack by Alex");
            test.ticks(1);
            assertTrue(kinds.contains(BloodEmission.Kind.CASTOFF), kinds.toString());
            assertTrue(coats.stream().anyMatch(coat -> coat.hands()[0] == BloodBodyCoatSnapshot.BLADE && coat.weapon()[0] > 0));
        }
    }

    @Test
    void aChangedChromewareIsNamedInTheWarning() throws Exception {
        // A MantisImplant with none of its methods, and ChromewareCompat loaded afresh beside it.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "com/chromeware/mantis/MantisImplant", null, "java/lang/Object", null);
        byte[] changed = writer.toByteArray();
        ClassLoader parent = ChromewareCompat.class.getClassLoader();
        // Defines ChromewareCompat and its nested classes itself from the parent's class files, so
        // their references to MantisImplant resolve to the empty class rather than the one already
        // loaded; every other name goes to the parent.
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    if (name.equals("com.chromeware.mantis.MantisImplant")) return defineClass(name, changed, 0, changed.length);
                    if (!name.startsWith(ChromewareCompat.class.getName())) return super.loadClass(name, resolve);
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The warning is expected on standard error, so that stream is captured, and it is put
        // back in finally even if the call throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            Class.forName(ChromewareCompat.class.getName(), true, loader).getMethod("bladesOut", class_1309.class, class_1306.class)
                    .invoke(null, new class_1657(class_1299.PLAYER, null), class_1306.field_6183);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("WARN Hemodynamics - Chromeware's mantis blades changed"), log.toString(StandardCharsets.UTF_8));
    }
}
