package com.game.bubble.shoot.bubbleshooter;

/**
 * Creates BurstEffect instances for EffectGroup's burstPool.
 */
class SparkPoolFactory implements ObjectFactory {
  public BurstEffect newInstance() {
    return new BurstEffect();
  }

  @Override
  public Object create() {
    return this.newInstance();
  }
}
