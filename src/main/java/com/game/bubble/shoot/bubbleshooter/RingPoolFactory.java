package com.game.bubble.shoot.bubbleshooter;

/**
 * Creates ScorePopup instances for EffectGroup's ringPool.
 */
class RingPoolFactory implements ObjectFactory {
  public ScorePopup newInstance() {
    return new ScorePopup();
  }

  @Override
  public Object create() {
    return this.newInstance();
  }
}
