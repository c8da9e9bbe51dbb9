/*
 * Table entry ordered by its ResultCallback through compareWith, with the byte tag as tie-breaker.
 * equals uses the same comparison, and hashCode combines tag and ref.
 */
package xmg.mobilebase.kenit.key;

import xmg.mobilebase.kenit.data.key.util.CompareUtils;
import xmg.mobilebase.kenit.data.key.util.HashUtils;

public final class SortKey extends model.Table.Entry {
   public byte tag;
   public ResultCallback ref;

   public SortKey(int id, byte tag, ResultCallback ref) {
      super(id);
      this.tag = tag;
      this.ref = ref;
   }

   /**
    * Builds a new NumberBits from ref and the constant 29 on each call.
    */
   public NumberBits toNode() {
      return new NumberBits(this.ref, 29);
   }

   @Override
   public int compareTo(Object other) {
      return this.compareEntries((SortKey)other);
   }

   /**
    * A null ref on this side throws NullPointerException before the tags are compared.
    */
   public int compareEntries(SortKey other) {
      int comparison = this.ref.compareWith(other.ref);
      return comparison != 0 ? comparison : CompareUtils.compareBytes(this.tag, other.tag);
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof SortKey)) {
         return false;
      } else {
         return this.compareEntries((SortKey)o) == 0;
      }
   }

   @Override
   public int hashCode() {
      return HashUtils.hash(this.tag, this.ref);
   }
}
