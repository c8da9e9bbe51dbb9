/*
 * Table entry compared in tiers: rank first, then the lengths of rows, cols and grid, then the
 * contents of those three arrays in that order. Each inner array is read as a pair, and only its
 * indexes 0 and 1 take part. equals is true exactly when compareMatrices returns 0, and the id
 * passed to the superclass is not consulted.
 */
package xmg.mobilebase.kenit.key;

import xmg.mobilebase.kenit.data.key.util.CompareUtils;
import xmg.mobilebase.kenit.data.key.util.HashUtils;

public class MatrixKey extends model.Table.Entry {
   public int rank;
   public int[][] rows;
   public int[][] cols;
   public int[][] grid;

   public MatrixKey(int id, int rank, int[][] rows, int[][] cols, int[][] grid) {
      super(id);
      this.rank = rank;
      this.rows = rows;
      this.cols = cols;
      this.grid = grid;
   }

   @Override
   public int compareTo(Object other) {
      return this.compareMatrices((MatrixKey)other);
   }

   public int compareMatrices(MatrixKey other) {
      int rankA = this.rank;
      int rankB = other.rank;
      if (rankA != rankB) {
         return CompareUtils.compareSigned(rankA, rankB);
      } else {
         int[][] aRows = this.rows;
         int[][] aCols = this.cols;
         int[][] aGrid = this.grid;
         int[][] bRows = other.rows;
         int[][] bCols = other.cols;
         int[][] bGrid = other.grid;
         int rowCountA = aRows.length;
         int colCountA = aCols.length;
         int gridRowsA = aGrid.length;
         int rowCountB = bRows.length;
         int colCountB = bCols.length;
         int gridRowsB = bGrid.length;
         // All three length checks come before any element access, so the loops below can index
         // both sides with the same bound.
         if (rowCountA != rowCountB) {
            return CompareUtils.compareUnsigned(rowCountA, rowCountB);
         } else {
            int i;
            int j;
            int valueA;
            int valueB;
            if (colCountA != colCountB) {
               return CompareUtils.compareUnsigned(colCountA, colCountB);
            } else if (gridRowsA != gridRowsB) {
               return CompareUtils.compareUnsigned(gridRowsA, gridRowsB);
            } else {
               // In each loop, j and valueB hold index 0 of this pair and the other pair, while
               // valueA and the last local hold index 1. Index 0 goes through compareSigned and
               // index 1 through compareUnsigned. Example: rows {{1,5}} against {{1,7}} tie at
               // index 0 and are decided by comparing 5 with 7. Any inner array with fewer than
               // two elements throws.
               for(i = 0; i < rowCountA; ++i) {
                  j = aRows[i][0];
                  valueA = aRows[i][1];
                  valueB = bRows[i][0];
                  int secondB = bRows[i][1];
                  if (j != valueB) {
                     return CompareUtils.compareSigned(j, valueB);
                  }

                  if (valueA != secondB) {
                     return CompareUtils.compareUnsigned(valueA, secondB);
                  }
               }

               for(i = 0; i < colCountA; ++i) {
                  j = aCols[i][0];
                  valueA = aCols[i][1];
                  valueB = bCols[i][0];
                  int colValB = bCols[i][1];
                  if (j != valueB) {
                     return CompareUtils.compareSigned(j, valueB);
                  }

                  if (valueA != colValB) {
                     return CompareUtils.compareUnsigned(valueA, colValB);
                  }
               }

               for(i = 0; i < gridRowsA; ++i) {
                  j = aGrid[i][0];
                  valueA = aGrid[i][1];
                  valueB = bGrid[i][0];
                  int gridValB = bGrid[i][1];
                  if (j != valueB) {
                     return CompareUtils.compareSigned(j, valueB);
                  }

                  if (valueA != gridValB) {
                     return CompareUtils.compareUnsigned(valueA, gridValB);
                  }
               }

               // Reached only when the rank, all three lengths and every compared pair are equal.
               return 0;
            }
         }
      }
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof MatrixKey)) {
         return false;
      } else {
         return this.compareMatrices((MatrixKey)o) == 0;
      }
   }

   @Override
   public int hashCode() {
      return HashUtils.hash(this.rank, this.rows, this.cols, this.grid);
   }
}
