package com.cynorix.mw.messaging.tpfimpl;

/**
 * This interface must be implemented by the client application to receive
 * callbacks from Timer objects. See the {@link Timer} class for usages.
 * @see Timer
 */
public interface TimerInterface {
  /**
   * The callback method.
   * @param t the Timer that is calling timerPop().
   */
  public abstract void timerPop(Timer t);
}
