/*
 * Enumerates five resize modes: xSmall, xBig, ySmall, yBig and both.
 */
package com.game.bubble.shoot.bubbleshooter;

enum ResizeMode {
   xSmall,
   xBig,
   ySmall,
   yBig,
   both
}
