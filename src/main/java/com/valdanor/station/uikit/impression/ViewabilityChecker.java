/*
 * Decides whether a laid-out item is visible enough to count, by the share of its length along the
 * scroll axis that lies inside the RecyclerView. Each method returns false when the position has
 * no attached view or when the item or the container has zero width or height. The staggered check
 * adds a rule for items longer than the container.
 */
package com.valdanor.station.uikit.impression;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.valdanor.pinduoduo.widget.SnapLayoutProvider;

public class ViewabilityChecker {
   public boolean isVisibleInLinearLayout(RecyclerView recyclerView, LinearLayoutManager linearLayoutManager, int position) {
      View view = linearLayoutManager.findViewByPosition(position);
      if (view != null && view.getWidth() != 0 && view.getHeight() != 0 && recyclerView.getWidth() != 0 && recyclerView.getHeight() != 0) {
         int right;
         int left;
         int width;
         // Orientation 0 is horizontal and 1 is vertical; in the vertical case right, left and
         // width hold the clipped bottom, the clipped top and the item height. Any other value
         // leaves all three at 0, and 0/0 gives NaN, which fails the comparison.
         switch(linearLayoutManager.getOrientation()) {
         case 0:
            right = Math.min(recyclerView.getWidth(), view.getRight());
            left = Math.max(0, view.getLeft());
            width = view.getWidth();
            break;
         case 1:
            right = Math.min(recyclerView.getHeight(), view.getBottom());
            left = Math.max(0, view.getTop());
            width = view.getHeight();
            break;
         default:
            right = 0;
            left = 0;
            width = 0;
         }

         // The item needs at least 75% of its length on screen: height 200 with top -60 and bottom
         // 140 clips to 0..140, and 140/200 = 0.7 fails.
         return (float)(right - left) * 1.0F / (float)width >= 0.75F;
      } else {
         return false;
      }
   }

    /**
     * Applies the same test as isVisibleInLinearLayout, reading the view and orientation from the
     * SnapLayoutProvider.
     */
    public boolean isVisibleInCustomLayout(RecyclerView recyclerView, SnapLayoutProvider snapLayoutProvider, int position) {
        View view = snapLayoutProvider.findViewByPosition(position);
        if (view != null && view.getWidth() != 0 && view.getHeight() != 0 && recyclerView.getWidth() != 0 && recyclerView.getHeight() != 0) {
            int right;
            int left;
            int width;
            switch(snapLayoutProvider.getOrientation()) {
                case 0:
                    right = Math.min(recyclerView.getWidth(), view.getRight());
                    left = Math.max(0, view.getLeft());
                    width = view.getWidth();
                    break;
                case 1:
                    right = Math.min(recyclerView.getHeight(), view.getBottom());
                    left = Math.max(0, view.getTop());
                    width = view.getHeight();
                    break;
                default:
                    right = 0;
                    left = 0;
                    width = 0;
            }

            return (float)(right - left) * 1.0F / (float)width >= 0.75F;
        } else {
            return false;
        }
    }


    public boolean isVisibleInStaggeredLayout(RecyclerView recyclerView, StaggeredGridLayoutManager staggeredGridLayoutManager, int position) {
        View view = staggeredGridLayoutManager.findViewByPosition(position);
        if (view != null && view.getWidth() != 0 && view.getHeight() != 0 && recyclerView.getWidth() != 0 && recyclerView.getHeight() != 0) {
            int containerVisibleEnd;
            int viewHeight;
            int itemBottom;
            int itemTop;
            switch(staggeredGridLayoutManager.getOrientation()) {
                case 0:
                    containerVisibleEnd = recyclerView.getWidth();
                    itemBottom = Math.min(recyclerView.getWidth(), view.getRight());
                    itemTop = Math.max(0, view.getLeft());
                    viewHeight = view.getWidth();
                    break;
                case 1:
                    containerVisibleEnd = recyclerView.getHeight();
                    itemBottom = Math.min(recyclerView.getHeight(), view.getBottom());
                    itemTop = Math.max(0, view.getTop());
                    viewHeight = view.getHeight();
                    break;
                default:
                    containerVisibleEnd = 0;
                    itemBottom = 0;
                    itemTop = 0;
                    viewHeight = 0;
            }

            if (viewHeight > 0 && containerVisibleEnd > 0) {
                // An item much larger than the container only counts when it fills the whole container
                float containerToItemRatio = 1.0f * containerVisibleEnd / viewHeight;
                if(containerToItemRatio<0.75f){
                    return itemTop == 0 && itemBottom == containerVisibleEnd;
                }
            }
            return (float)(itemBottom - itemTop) * 1.0F / (float)viewHeight >= 0.75F;
        } else {
            return false;
        }
    }
}
