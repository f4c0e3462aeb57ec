/*
 * Each timer tick lowers the fragment's countdown by one and posts a 1000 message to its handler;
 * once the countdown reaches zero or below, the timer is cancelled.
 */
package com.pelrofen.tsapp;

import java.util.TimerTask;

class CountdownTask extends TimerTask
{
  final CheckStateFragment fragment;

  CountdownTask(CheckStateFragment paramCheckStateFragment)
  {
    this.fragment = paramCheckStateFragment;
  }

  @Override
  public void run()
  {
    CheckStateFragment localCheckStateFragment = this.fragment;
    localCheckStateFragment.countdown = (-1 + localCheckStateFragment.countdown);
    this.fragment.handler.sendEmptyMessage(1000);
    if (this.fragment.countdown <= 0)
      this.fragment.timer.cancel();
  }
}
