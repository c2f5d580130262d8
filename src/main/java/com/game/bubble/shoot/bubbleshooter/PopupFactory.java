/*
 * create hands back a new EffectGroup through the typed newInstance, a fresh object on every call.
 */
package com.game.bubble.shoot.bubbleshooter;

/**
 * Creates EffectGroup instances for BubbleGame's popupPool.
 */
class PopupFactory implements ObjectFactory {
  public EffectGroup newInstance() {
    return new EffectGroup();
  }

  @Override
  public Object create() {
    return this.newInstance();
  }
}
