package com.game.bubble.shoot.bubbleshooter;

/**
 * Creates Spark instances for EffectGroup's burstPool.
 */
class BurstPoolFactory implements ObjectFactory {
  public Spark newInstance() {
    return new Spark();
  }

  @Override
  public Object create() {
    return this.newInstance();
  }
}
