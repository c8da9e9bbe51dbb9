/*
 * Maps flat adapter positions to section ids. Sections keep their insertion order, and each lookup
 * walks them from the start summing counts from countEntry. As a result, counters are re-evaluated
 * on every call and a section counting zero occupies no positions. The add methods return the
 * registry for chaining.
 */
package com.valdanor.station.uikit.section;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.List;

public class SectionRegistry {
   private List<SectionEntry> sections = new ArrayList();

   /**
    * A section added without a counter occupies exactly one position.
    */
   public SectionRegistry addSection(int sectionId) {
       this.sections.add(new SectionEntry(sectionId, new SingleItemCounter()));
       return this;
   }

   public SectionRegistry addSection(int sectionId, ItemCounter ItemCounter) {
       this.sections.add(new SectionEntry(sectionId, ItemCounter));
       return this;
   }

   public SectionRegistry addConditionalSection(int sectionId, Condition condition) {
       this.sections.add(new SectionEntry(sectionId, new ConditionalItemCounter(condition)));
       return this;
   }

   public int getItemCount() {
       int total = 0;

       for(int i = 0,size = NullSafeOps.safeListSize(this.sections); i < size; ++i) {
          SectionEntry entry = NullSafeOps.safeListGet(this.sections,i);
          total = this.countEntry(total, entry);
       }

      return total;
   }

   /**
    * With a primaryEntry this adds 1 only when that entry's counter is empty, and with a
    * fallbackEntry 1 only when its counter is non-empty. Otherwise it adds the entry's own counter
    * size, and an entry without a counter adds nothing.
    */
   private int countEntry(int total, SectionEntry entry) {
       if (entry.primaryEntry != null && entry.primaryEntry.itemCounter != null) {
           total += entry.primaryEntry.itemCounter.size() <= 0 ? 1 : 0;
       } else if (entry.fallbackEntry != null && entry.fallbackEntry.itemCounter != null) {
           total += entry.fallbackEntry.itemCounter.size() > 0 ? 1 : 0;
       } else if (entry.itemCounter != null) {
           total += entry.itemCounter.size();
       }
       return total;
   }

   /**
    * Returns the first section whose running total exceeds position. For sizes 1, 3 and 1 the
    * totals are 1, 4 and 5, so position 2 gives the second section and position 5 or more gives
    * -1.
    */
   public int getSectionIdAtPosition(int position) {
       int total = 0;

       for(int i = 0,size = NullSafeOps.safeListSize(this.sections); i < size; ++i) {
       SectionEntry entry = NullSafeOps.safeListGet(this.sections,i);
       total = this.countEntry(total, entry);
       if (total > position) {
           return entry.sectionId;
       }
   }

       return -1;
   }

   /**
    * Returns the total before the first entry with this id, which is 1 for the second section
    * above, or -1 when no entry has it.
    */
   public int getFirstPositionOf(int sectionId) {
   int total = 0;

   for(int i = 0,size = NullSafeOps.safeListSize(this.sections); i < size; ++i) {
          SectionEntry entry = NullSafeOps.safeListGet(this.sections,i);
          if (entry.sectionId == sectionId) {
             return total;
          }

          total = this.countEntry(total, entry);
       }

      return -1;
   }

   /**
    * The result is one past the section's last position, which is 4 for the second section above.
    */
   public int getEndPositionOf(int sectionId) {
       int total = 0;

       for(int i = 0,size = NullSafeOps.safeListSize(this.sections); i < size; ++i) {
       SectionEntry entry = NullSafeOps.safeListGet(this.sections,i);
       total = this.countEntry(total, entry);
       if (entry.sectionId == sectionId) {
           return total;
       }
   }

       return -1;
   }

   private static class ConditionalItemCounter implements ItemCounter {
       Condition condition;

       ConditionalItemCounter(Condition condition) {
           this.condition = condition;
       }

      /**
       * The condition is consulted on every count, so the section appears or vanishes as it
       * changes; a null condition counts 0.
       */
      public int size() {
          return this.condition != null && this.condition.accept() ? 1 : 0;
      }
   }

   private static class SingleItemCounter implements ItemCounter {
      public int size() {
          return 1;
      }
   }

   // The names the app's adapters use for the methods above.

   public SectionRegistry register(int sectionId, ItemCounter itemCounter) {
       return addSection(sectionId, itemCounter);
   }

   public SectionRegistry registerSection(int sectionId, ItemCounter itemCounter) {
       return addSection(sectionId, itemCounter);
   }

   /**
    * Like the other aliases, this appends a new entry, so calling it again for an existing id adds
    * a second section.
    */
   public SectionRegistry setItemCounter(int sectionId, ItemCounter itemCounter) {
       return addSection(sectionId, itemCounter);
   }

   public SectionRegistry registerConditionalSection(int sectionId, Condition condition) {
       return addConditionalSection(sectionId, condition);
   }

   public int getTotalCount() {
       return getItemCount();
   }

   /**
    * Returns -1 for a position past the last section.
    */
   public int getViewType(int position) {
       return getSectionIdAtPosition(position);
   }

   public interface Condition {
      boolean accept();
   }

   private static class SectionEntry {
          int sectionId;
          ItemCounter itemCounter;
          SectionEntry fallbackEntry;
          SectionEntry primaryEntry;

          SectionEntry(int sectionId, ItemCounter itemCounter) {
              this.sectionId = sectionId;
              this.itemCounter = itemCounter;
          }

          public boolean equals(Object obj) {
              return obj instanceof SectionEntry && this.sectionId == ((SectionEntry)obj).sectionId;
          }
   }

   public interface ItemCounter {
      int size();
   }
}
