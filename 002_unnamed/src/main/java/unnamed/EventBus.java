/*
 * Keeps one shared table from event names to weakly held listeners, so a registration does not
 * keep a listener alive. Adding and removing listeners lock the table. A notification copies the
 * live listeners into an array while it holds the lock. It then calls each listener outside the
 * lock. Afterwards it gives the array back as a single spare for the next notification. An
 * exception from a listener is dropped, and the remaining listeners still run.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public final class EventBus {
   private static final EventBus INSTANCE = new EventBus();
   /**
    * Maps each event name to an ObjectVector of WeakReferences to Committable listeners.
    */
   private Hashtable listeners = new Hashtable();
   /**
    * One reusable array, read and replaced only while the listeners lock is held.
    */
   private Committable[] spareArray;

   private EventBus() {
   }

   public static EventBus getInstance() {
      return INSTANCE;
   }

   public final void addListener(Committable listener, String event) {
      synchronized(this.listeners) {
         ObjectVector refs;
         if ((refs = (ObjectVector)this.listeners.get(event)) == null) {
            refs = new ObjectVector();
            this.listeners.put(event, refs);
         }

         int count = refs.count;

         // reuse a slot whose listener has been collected
         for(int i = 0; i < count; ++i) {
            WeakReference ref;
            if ((ref = (WeakReference)refs.get(i)).get() == null) {
               refs.set(i, new WeakReference(listener));
               return;
            }
         }

         // Nothing checks for duplicates, so the same listener added twice takes two slots and is
         // notified twice.
         refs.add(new WeakReference(listener));
      }
   }

   public final void removeListener(Committable listener, String event) {
      synchronized(this.listeners) {
         ObjectVector refs;
         if ((refs = (ObjectVector)this.listeners.get(event)) == null) {
            return;
         }

         int count = refs.count;

         for(int i = 0; i < count; ++i) {
            WeakReference ref;
            Committable current;
            if ((current = (Committable)(ref = (WeakReference)refs.get(i)).get()) == listener) {
               refs.removeAt(i);
               // Only the first entry that refers to the listener is removed.
               break;
            }
         }

         // A list left empty is removed, so an event with no listeners has no entry in the table.
         if (refs.count == 0) {
            this.listeners.remove(event);
         }

      }
   }

   public final void clearListeners() {
      this.listeners.clear();
   }

   public final void notifyListeners(String event, Object source, Object data) {
      int found = 0;
      Committable[] targets;
      int index;
      synchronized(this.listeners) {
         ObjectVector refs;
         if ((refs = (ObjectVector)this.listeners.get(event)) == null) {
            return;
         }

         int count = refs.count;
         // The array may be longer than count when an earlier call cached a larger one, and only
         // the first found slots are filled.
         targets = this.obtainArray(count);

         for(int i = 0; i < count; ++i) {
            WeakReference ref;
            Committable listener;
            if ((listener = (Committable)(ref = (WeakReference)refs.get(i)).get()) != null) {
               targets[found++] = listener;
            }
         }

         index = 0;
      }

      // listeners are called outside the lock
      for(; index < found; ++index) {
         try {
            targets[index].onNotification(event, source, data);
         } catch (Exception e) {
         }

         // Each slot is cleared before the array is cached, so the spare holds no strong reference
         // to a listener.
         targets[index] = null;
      }

      synchronized(this.listeners) {
         this.releaseArray(targets);
      }
   }

   // hands out the spare array when it is large enough
   private Committable[] obtainArray(int size) {
      if (this.spareArray != null && size <= this.spareArray.length) {
         Committable[] array = this.spareArray;
         this.spareArray = null;
         return array;
      } else {
         return new Committable[size];
      }
   }

   private void releaseArray(Committable[] array) {
      // Arrays longer than 512 are not kept, which limits the memory the spare can hold.
      if (array.length <= 512) {
         this.spareArray = array;
      } else {
         this.spareArray = null;
      }

   }
}
