/*
 * Animates a single float from an origin to a target and reports each change to the tween's target
 * listener. onStart announces the selection and the origin value. onStep writes interpolated
 * values, and onEnd delivers the exact target followed by a true flag. Each listener call is
 * wrapped on its own, so an exception in one call does not prevent the next.
 */
package unnamed;

public final class FloatTween extends Tween {
   private float[] originValues = new float[1];
   public float[] targetValues = new float[1];
   public float[] currentValues = new float[1];

   public FloatTween(ItemListener target, int id, float from, float to) {
      super(target, id);
      this.originValues[0] = from;
      this.targetValues[0] = to;
      this.currentValues[0] = from;
   }

   public final Object getPayload() {
      return this.targetValues;
   }

   public final Object getResult() {
      return this.currentValues;
   }

   public final boolean onStart() {
      try {
         this.target.onSelect(this);
      } catch (Exception e) {
      }

      try {
         this.target.onSelectValue(this, this.originValues);
      } catch (Exception e) {
      }

      return false;
   }

   public final void onEnd() {
      try {
         this.target.onSelectValue(this, this.targetValues);
      } catch (Exception e) {
      }

      try {
         this.target.onSelectFlagged(this, true);
      } catch (Exception e) {
      }

   }

   public final boolean onStep(double progress) {
      double origin = (double)this.originValues[0];
      double target;
      float value;
      // interpolate and clamp to the range between origin and target
      if ((value = (float)Math.max(Math.min(target = (double)this.targetValues[0], origin), Math.min(origin + (target - origin) * progress, Math.max(target, origin)))) != this.currentValues[0]) {
         this.currentValues[0] = value;

         try {
            this.target.onSelectValue(this, this.currentValues);
         } catch (Exception e) {
         }
      }

      return false;
   }
}
