package com.game.bubble.shoot.bubbleshooter;

/**
 * Creates ScorePopup instances for EffectGroup's scorePopupPool.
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
