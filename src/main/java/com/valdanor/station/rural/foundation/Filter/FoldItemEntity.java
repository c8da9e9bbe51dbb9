/*
 * Option carrying only a kind, appended by FilterAdapter after truncation.
 */
package com.valdanor.station.rural.foundation.Filter;

public class FoldItemEntity extends RuralFilterStringEntity {
  public int kind;

  public FoldItemEntity(int kind) {
    this.kind = kind;
  }
}
