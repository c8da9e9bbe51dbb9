/*
 * Exposes one DefaultMultiActiveAdapter held in a static LazyHolder; the holder's create hook
 * builds it through createAdapter, so that method is the only place the instance is constructed.
 */
package com.valdanor.pinduoduo.net_adapter;

import com.valdanor.pinduoduo.net_base.hera.LazyHolder;

public class MultiActiveAdapterHolder {
  private static LazyHolder<DefaultMultiActiveAdapter> adapterHolder = new LazyHolder<DefaultMultiActiveAdapter>() {
    @Override
    protected DefaultMultiActiveAdapter create() {
      return createAdapter();
    }

    protected DefaultMultiActiveAdapter createAdapter() {
      return new DefaultMultiActiveAdapter();
    }
  };

  public static DefaultMultiActiveAdapter getAdapter() {
    return adapterHolder.get();
  }

}
