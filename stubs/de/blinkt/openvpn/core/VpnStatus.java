// Stand-in (stubs/) for the OpenVPN engine's VpnStatus: the state listeners, told each state the
// stand-in engine computes, and the error log. Written from its callers in this project.
package de.blinkt.openvpn.core;

import java.util.Vector;

public class VpnStatus {

  public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
    LEVEL_WAITING_FOR_USER_INPUT,
    UNKNOWN_LEVEL
  }

  public interface StateListener {
    void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
  }

  private static final Vector<StateListener> stateListener = new Vector<StateListener>();
  public static final Vector<Integer> errors = new Vector<Integer>();

  /**
   * Unlike the engine, this does not replay the last state to a new listener.
   */
  public static void addStateListener(StateListener sl) {
    if (!stateListener.contains(sl)) {
      stateListener.add(sl);
    }
  }

  public static void removeStateListener(StateListener sl) {
    stateListener.remove(sl);
  }

  public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
    for (StateListener sl : stateListener.toArray(new StateListener[0])) {
      sl.updateState(state, msg, resid, level);
    }
  }

  public static void logError(int resourceId) {
    errors.add(resourceId);
  }
}
