/*
 * A ViewModel that, when built, copies the view models held in the given owner's store at that
 * moment. When this watcher is cleared, onCleared hands each copied model to LeakDetector.watch.
 */
package com.valdanor.pinduoduo.apm.leak;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;

import com.valdanor.pinduoduo.apm.common.Log2;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ViewModelWatcher extends ViewModel {

    private final Map<String, ViewModel> watchedModels = new HashMap<>();

    @SuppressWarnings("unchecked")
    public ViewModelWatcher(ViewModelStoreOwner viewModelStoreOwner) {
        try {
            // reads the store's internal view model map by reflection
            Field viewModelStoreField = ViewModelStore.class.getDeclaredField("d");
            viewModelStoreField.setAccessible(true);
            // The copy is a snapshot taken once, so models added to the store after construction
            // are not watched.
            Map<String, ViewModel> mMap = (Map<String, ViewModel>) viewModelStoreField.get(viewModelStoreOwner.getViewModelStore());
            Log2.debug("Leak.ViewModelWatcher", "mMap == " + mMap);
            if (mMap != null) {
                watchedModels.clear();
                watchedModels.putAll(mMap);
            }
        } catch (Exception e) {
            Log2.debug("Leak.ViewModelWatcher", "" + e);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log2.debug("Leak.ViewModelWatcher", "will watch viewModel == " + watchedModels);
        for (ViewModel model : watchedModels.values()) {
            LeakDetector.getInstance().watch(model);
        }
    }
}
