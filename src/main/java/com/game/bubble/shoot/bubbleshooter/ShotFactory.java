/*
 * create hands back a new Bubble through the typed newInstance, a fresh object on every call.
 */
package com.game.bubble.shoot.bubbleshooter;

/**
 * Creates Bubble instances for BubbleGame's shotPool.
 */
class ShotFactory implements ObjectFactory {
  public Bubble newInstance() {
    return new Bubble();
  }

  @Override
  public Object create() {
    return this.newInstance();
  }
}
