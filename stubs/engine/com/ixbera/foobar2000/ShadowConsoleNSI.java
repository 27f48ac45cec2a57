package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Engine stand-in: the console's lines, its listeners, clearing and logging to a file.
 */
@Implements(value = ConsoleNSI.class, isInAndroidSdk = false)
public class ShadowConsoleNSI {
    @RealObject ConsoleNSI real;

    @Implementation protected static String[] getConsoleLines() { return Engine.consoleLines(); }
    @Implementation protected void clearConsole() { Engine.clearConsole(); }
    @Implementation protected long listenOn() {
        Engine.consoleListeners.add(real);
        final ConsoleNSI page = real;
        return Engine.newHandle((Engine.Disposable) () -> Engine.consoleListeners.remove(page));
    }
    @Implementation protected void listenOff(long context) { Engine.release(context); }
    @Implementation protected void toggleLogging() { Engine.toggleLogging(); }
    @Implementation protected boolean loggingEnabled() { return Engine.consoleLog != null; }
}
