/*
 * create hands back a new GameBoard through the typed newInstance, a fresh object on every call.
 */
package com.game.bubble.shoot.bubbleshooter;

/**
 * Creates GameBoard instances for BubbleGame's sparkPool.
 */
class SparkFactory implements ObjectFactory {
  public GameBoard newInstance() {
    return new GameBoard();
  }

  @Override
  public Object create() {
    return this.newInstance();
  }
}
