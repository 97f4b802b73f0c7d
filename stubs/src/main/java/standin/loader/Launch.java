/** Stand-in for Fabric Loader's launcher: boots the loader and starts the stand-in game through it. */
package standin.loader;

import java.lang.reflect.InvocationTargetException;

public final class Launch {
    private Launch() {
    }

    public static void main(String[] args) throws Throwable {
        String side = args.length > 0 && args[0].equals("client") ? "client" : "server";
        ClassLoader loader = Loader.boot(side);
        Thread.currentThread().setContextClassLoader(loader);
        try {
            loader.loadClass("standin.game.Main").getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
