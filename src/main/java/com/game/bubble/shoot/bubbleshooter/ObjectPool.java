/*
 * Recycles objects made by an ObjectFactory. The pool starts filled with capacity items, and
 * acquire takes the most recently released one or builds a new one when the pool is empty. release
 * keeps items only while the pool is below capacity and drops the rest; an item released twice is
 * stored twice.
 */
package com.game.bubble.shoot.bubbleshooter;

import java.util.ArrayList;
import java.util.List;

public class ObjectPool {
   private final ObjectFactory factory;
   private final int capacity;
   private final List pool;

   public ObjectPool(ObjectFactory factory, int capacity) {
      this.factory = factory;
      this.capacity = capacity;
      this.pool = new ArrayList(capacity);
      if(this.pool.size() == 0) {
         for(int index = 0; index < capacity; ++index) {
            this.pool.add(factory.create());
         }
      }

   }

   public Object acquire() {
      Object item;
      if(this.pool.size() == 0) {
         item = this.factory.create();
      } else {
         item = this.pool.remove(this.pool.size() - 1);
      }

      return item;
   }

   public void release(Object item) {
      if(this.pool.size() < this.capacity) {
         this.pool.add(item);
      }

   }
}
