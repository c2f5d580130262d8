/*
 * create hands back a new BubbleGrid through the typed newInstance, a fresh object on every call.
 */
package com.game.bubble.shoot.bubbleshooter;

/**
 * Creates BubbleGrid instances for BubbleGame's flyerPool.
 */
class FlyerFactory implements ObjectFactory {
  public BubbleGrid newInstance() {
    return new BubbleGrid();
  }

  @Override
  public Object create() {
    return this.newInstance();
  }
}
