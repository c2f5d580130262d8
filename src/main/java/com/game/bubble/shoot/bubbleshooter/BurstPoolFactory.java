package com.game.bubble.shoot.bubbleshooter;

/**
 * Creates Spark instances for EffectGroup's sparkPool.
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
