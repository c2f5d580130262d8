/*
 * Creates a new object on each call; ObjectPool uses it to fill and refill.
 */
package com.game.bubble.shoot.bubbleshooter;

public interface ObjectFactory {
   Object create();
}
