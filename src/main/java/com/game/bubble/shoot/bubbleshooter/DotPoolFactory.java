/*
 * Supplies new Dot objects for EffectGroup's dotPool.
 */
package com.game.bubble.shoot.bubbleshooter;

class DotPoolFactory implements ObjectFactory {
  public Dot newInstance() {
    return new Dot();
  }

  @Override
  public Object create() {
    return this.newInstance();
  }
}
