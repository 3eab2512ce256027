/*
 * A static hub. Callers push state strings, byte totals and log lines, and each push is handed
 * straight to the registered listeners on the caller's thread. State strings also go into the log
 * that LogWindow shows.
 */
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the service's state and byte counts to the listeners, and keeps the log that LogWindow
 * shows. Callable from any thread.
 */
public class VpnStatus {
    /**
     * Copy-on-write lists let listeners be added or removed while another thread is notifying;
     * each loop walks a snapshot. Adding the same listener twice makes it hear everything twice.
     */
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static final List<String> logLines = new CopyOnWriteArrayList<>();
    /**
     * The totals from the previous updateByteCount call, kept under that method's class lock.
     */
    private static long lastIn;
    private static long lastOut;

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static void setConnectedVPNProfile(String uuid) {
        for (StateListener listener : stateListeners) {
            listener.setConnectedVPN(uuid);
        }
    }

    public static void updateStateString(String state, String message, int localizedResId, ConnectionStatus level) {
        // The state goes into the log before listeners hear it, so ("CONNECTING", "work") logs
        // "CONNECTING work".
        logLines.add(state + " " + message);
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, localizedResId, level);
        }
    }

    /**
     * Takes the totals so far and hands each listener the totals with the change since the last
     * call.
     */
    public static synchronized void updateByteCount(long in, long out) {
        // With previous totals of 1000 in and 300 out, a call with 1500 and 300 gives diffs of 500
        // and 0. The first call after a reset reports diffs equal to the totals.
        long diffIn = in - lastIn;
        long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    public static void logWarning(String message) {
        logLines.add(message);
    }

    public static void logException(Throwable throwable) {
        logLines.add(throwable.toString());
    }

    public static List<String> getLogLines() {
        // The list itself is returned, so a caller sees lines that are added later.
        return logLines;
    }
}
