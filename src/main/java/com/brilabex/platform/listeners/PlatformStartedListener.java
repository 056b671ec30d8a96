package com.brilabex.platform.listeners;

/**
 * Notifies users when the platform has started.
 *
 */
public interface PlatformStartedListener {

  /**
   * Callback method that is called once the platform is considered "started".
   * <p/>
   * Certain startup tasks may need to be done on a separate thread so as to allow the application server to finish
   * starting up (a servlet onload method hangs the startup process, for example; if your logic relies on the platform
   * being started, it should be done within this method or some other method that is only called after the hosting
   * environment has started.)
   */
  void onStarted();
}
