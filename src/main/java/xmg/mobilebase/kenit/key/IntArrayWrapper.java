/*
 * Table entry wrapping an int array, ordered by array length first and then by the first differing
 * element. equals is true exactly when that comparison gives 0, and hashCode uses Arrays.hashCode
 * over the same array.
 */
package xmg.mobilebase.kenit.key;

import java.util.Arrays;

import xmg.mobilebase.kenit.data.key.util.CompareUtils;

public class IntArrayWrapper extends model.Table.Entry {
   public int[] values;

   public IntArrayWrapper(int id, int[] values) {
      super(id);
      this.values = values;
   }

   /**
    * A shorter array always sorts first: {7} comes before {0, 0}. Equal-length arrays are decided
    * at their first differing index, so two empty arrays compare as 0. A null values array on
    * either side throws.
    */
   public int compareValues(IntArrayWrapper other) {
      int thisLength = this.values.length;
      int otherLength = other.values.length;
      if (thisLength != otherLength) {
         return CompareUtils.compareSigned(thisLength, otherLength);
      } else {
         for(int i = 0; i < thisLength; ++i) {
            if (this.values[i] != other.values[i]) {
               return CompareUtils.compareSigned(this.values[i], other.values[i]);
            }
         }

         return 0;
      }
   }

   @Override
   public int compareTo(Object other) {
      return this.compareValues((IntArrayWrapper)other);
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof IntArrayWrapper)) {
         return false;
      } else {
         return this.compareValues((IntArrayWrapper)o) == 0;
      }
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(this.values);
   }
}
