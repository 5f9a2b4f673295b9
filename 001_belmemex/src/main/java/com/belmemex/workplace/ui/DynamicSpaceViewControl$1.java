/*
 * Runnable that refreshes the traffic of the view control reached through a TrafficUpdater, doing
 * nothing once that view's traffic control is disposed.
 */
package com.belmemex.workplace.ui;

final class DynamicSpaceViewControl$1
  implements Runnable
{
  /**
   * The view control is fetched from this updater on every run, not stored here.
   */
  final DynamicSpaceViewControl.TrafficUpdater trafficUpdater;

  DynamicSpaceViewControl$1(DynamicSpaceViewControl.TrafficUpdater updater)
  {
    this.trafficUpdater = updater;
  }

  public void run()
  {
    if (!DynamicSpaceViewControl.getTrafficControl(DynamicSpaceViewControl.TrafficUpdater.getViewControl(this.trafficUpdater)).isDisposed())
      DynamicSpaceViewControl.refreshTraffic(DynamicSpaceViewControl.TrafficUpdater.getViewControl(this.trafficUpdater));
  }
}
