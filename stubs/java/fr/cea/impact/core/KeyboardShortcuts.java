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
import java.util.concurrent.ConcurrentHashMap;

public final class KeyboardShortcuts {

    /** Key combination -> action; a new registration of a combination replaces the previous one. */
    private static final Map<Integer, Runnable> SHORTCUTS = new ConcurrentHashMap<>();
    private static boolean dispatcherInstalled = false;

    private KeyboardShortcuts() {
    }

    public static void addKeyboardShorcut(String name, boolean ctrl, boolean alt, boolean shift, int keyCode,
            Runnable action) {
        addKeyboardShorcut(name, ctrl, alt, shift, keyCode, action, false);
    }

    /**
     * Registers {@code action} for Ctrl/Alt/Shift + {@code keyCode} (a {@link KeyEvent} VK_ code);
     * {@code runInNewThread}: the action runs on its own thread instead of the AWT event thread.
     */
    public static void addKeyboardShorcut(String name, boolean ctrl, boolean alt, boolean shift, int keyCode,
            Runnable action, boolean runInNewThread) {
        SHORTCUTS.put(combination(ctrl, alt, shift, keyCode), runInNewThread ? () -> new Thread(action, name).start() : action);
        installDispatcher();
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
                Runnable action = e.getID() == KeyEvent.KEY_PRESSED
                        ? SHORTCUTS.get(combination(e.isControlDown(), e.isAltDown(), e.isShiftDown(), e.getKeyCode()))
                        : null;
                if (action != null) {
                    action.run();
                }
                return action != null;
            });
        } catch (HeadlessException | AWTError | LinkageError | SecurityException e) {
            // no usable display: nothing to hook
        }
    }
}
