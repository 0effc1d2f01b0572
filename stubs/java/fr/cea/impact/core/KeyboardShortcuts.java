// Stand-in for fr.cea.impact.core.KeyboardShortcuts (CEA "impact" library, not available here):
// application-wide key combinations, registered through a java.awt KeyEventDispatcher.
// Without a display (headless JVM) nothing is hooked and registering still succeeds.
package fr.cea.impact.core;

import java.awt.AWTError;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class KeyboardShortcuts {

    private static final class Shortcut {
        final String name;
        final Runnable action;
        final boolean runInNewThread;

        Shortcut(String name, Runnable action, boolean runInNewThread) {
            this.name = name;
            this.action = action;
            this.runInNewThread = runInNewThread;
        }
    }

    /** Key combination -> shortcut; a new registration of a combination replaces the previous one. */
    private static final Map<Integer, Shortcut> SHORTCUTS = new ConcurrentHashMap<>();
    private static boolean dispatcherInstalled = false;

    private KeyboardShortcuts() {
    }

    public static void addKeyboardShorcut(String name, boolean ctrl, boolean alt, boolean shift, int keyCode,
            Runnable action) {
        addKeyboardShorcut(name, ctrl, alt, shift, keyCode, action, false);
    }

    /**
     * Registers {@code action} for Ctrl/Alt/Shift + {@code keyCode} (a {@link KeyEvent} VK_ code).
     * {@code runInNewThread}: the action runs on its own thread instead of the AWT event thread.
     */
    public static void addKeyboardShorcut(String name, boolean ctrl, boolean alt, boolean shift, int keyCode,
            Runnable action, boolean runInNewThread) {
        Objects.requireNonNull(action, "action");
        SHORTCUTS.put(combination(ctrl, alt, shift, keyCode), new Shortcut(name, action, runInNewThread));
        installDispatcher();
    }

    /**
     * Runs the shortcut registered for this combination, as a key press would.
     * @return false when no shortcut is registered for it
     */
    public static boolean fire(boolean ctrl, boolean alt, boolean shift, int keyCode) {
        Shortcut s = SHORTCUTS.get(combination(ctrl, alt, shift, keyCode));
        if (s == null) {
            return false;
        }
        LogSettings.printLn("Keyboard shortcut <" + s.name + ">");
        if (s.runInNewThread) {
            Thread t = new Thread(s.action, "Shortcut - " + s.name);
            t.setDaemon(true);
            t.start();
        } else {
            s.action.run();
        }
        return true;
    }

    private static int combination(boolean ctrl, boolean alt, boolean shift, int keyCode) {
        return (keyCode << 3) | (ctrl ? 4 : 0) | (alt ? 2 : 0) | (shift ? 1 : 0);
    }

    private static synchronized void installDispatcher() {
        if (dispatcherInstalled) {
            return;
        }
        dispatcherInstalled = true; // tried once, whatever the outcome
        try {
            if (GraphicsEnvironment.isHeadless()) {
                return;
            }
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
                if (e.getID() != KeyEvent.KEY_PRESSED) {
                    return false;
                }
                return fire(e.isControlDown(), e.isAltDown(), e.isShiftDown(), e.getKeyCode());
            });
        } catch (HeadlessException | AWTError | LinkageError | SecurityException e) {
            // no usable display: shortcuts stay registered, reachable through fire()
        }
    }
}
