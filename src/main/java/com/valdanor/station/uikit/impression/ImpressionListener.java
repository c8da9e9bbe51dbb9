/*
 * Callback that receives adapter positions the tracker reports as newly seen.
 */
package com.valdanor.station.uikit.impression;

public interface ImpressionListener {
   void onImpression(int position);
}
