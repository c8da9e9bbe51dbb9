/*
 * Builder that collects a url, page listener, custom actions and a custom API, then loadInto
 * creates the container fragment through the router. loadInto passes those settings to the
 * fragment and commits it synchronously into the given container. Afterwards, component creation
 * and script events are delegated to that fragment. Before a successful loadInto, they return
 * empty or null results or log an error. The setters must be called before loadInto, since their
 * values are read only there.
 */
package com.valdanor.pinduoduo.app_lego.v8;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.melvetor.android.common.entity.ForwardProps;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.service.ILegoComponentContainerBuilder;
import com.valdanor.pinduoduo.lego.service.LegoComponentManager;
import com.valdanor.pinduoduo.lego.service.LegoContainerBase;
import com.valdanor.pinduoduo.lego.service.LegoCustomApi;
import com.valdanor.pinduoduo.lego.service.LegoPageListener;
import com.valdanor.pinduoduo.lego.service.LegoMarker;
import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.router.Router;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LegoComponentContainerBuilder implements ILegoComponentContainerBuilder {

	private static final int CODE_LEGO_COMPONENT_CONTAINER_LOAD = 630302;
	private static final String TAG = "LegoV8.LegoComponentContainerBuilder";

	/**
	 * Set by loadInto. dismiss uses it to remove the fragment.
	 */
	private FragmentManager fragmentManager;

	private String url;
	private LegoPageListener componentContainerListener;
	/**
	 * Created on the first customAction call. It is passed to attachPage as null when no action
	 * was registered.
	 */
	private SparseArray<RawBridgeFunction> customAction2s;
	private LegoCustomApi customAPIInjector;
	/**
	 * Set only when the router returns a LegoV8ContainerFragment. Every delegating method checks
	 * it for null.
	 */
	private LegoComponentManager componentContainer;

	@Override
	public ILegoComponentContainerBuilder url(String url) {
		this.url = url;
		return this;
	}

	@Override
	public ILegoComponentContainerBuilder load(Context context) {
		// Always throws. loadInto is the supported entry point.
		throw new IllegalStateException("deprecated load()");
	}

	@Override
	public ILegoComponentContainerBuilder componentContainerListener(LegoPageListener componentContainerListener){
		this.componentContainerListener = componentContainerListener;
		return this;

	}

	public LegoContainerBase bundleString(String bundleString) {
		// Always returns null.
		return null;
	}

	@Override
	public LegoContainerBase loadIntoAsync(Context context, FragmentManager fragmentManager, int containerId) {
		// Always throws.
		throw new IllegalStateException("deprecated loadIntoAsync()");
	}

	@Override
	public ILegoComponentContainerBuilder loadInto(Context context, FragmentManager fragmentManager, int containerId) {
		// The fragment manager is stored even when the router gives an unexpected fragment, so
		// dismiss may later try to remove a previous container.
		this.fragmentManager = fragmentManager;
		ForwardProps forwardProps = new ForwardProps(url);

		Bundle parameters = new Bundle();
		parameters.putSerializable("props", forwardProps);
		// The url travels to the fragment as ForwardProps under "props" in the argument bundle.
		Fragment fragment = (Fragment)Router.build("pdd_lego_v8_container").with(parameters).getFragment(context);
		if(!(fragment instanceof LegoV8ContainerFragment)) {
			return this;
		}
		componentContainer = (LegoV8ContainerFragment)fragment;
		((LegoV8ContainerFragment)componentContainer).attachPage(componentContainerListener, customAction2s, customAPIInjector, false);

		// commitNow runs the transaction synchronously, so the fragment is added once this
		// returns. The allowing-state-loss variant does not throw if state was already saved.
		fragmentManager.beginTransaction().add(containerId, (Fragment)componentContainer).commitNowAllowingStateLoss();

		return this;
	}

	@Override
	public void detachFragment(){
	}

	@Override
	public void dismiss() {
		// The fragment-manager path takes priority. componentContainer is not cleared, so later
		// delegate calls still reach the removed fragment.
		if(fragmentManager != null && componentContainer instanceof Fragment) {
			fragmentManager.beginTransaction().remove((Fragment)componentContainer).commitNowAllowingStateLoss();
		} else if(componentContainer instanceof DismissibleContainer) {
			((DismissibleContainer)componentContainer).dismiss();
		}
	}

	@Override
	public List<com.valdanor.pinduoduo.lego.service.LegoComponent> addAllComponentsTo(ViewGroup viewGroup) {
		if(componentContainer != null) {
			return componentContainer.getComponents(viewGroup);
		}
		// Returns a new empty list before the container is loaded.
		return new ArrayList<com.valdanor.pinduoduo.lego.service.LegoComponent>();
	}

	@Override
	public ILegoComponentContainerBuilder customAction(int code, RawBridgeFunction function) {
		if(customAction2s == null) {
			customAction2s = new SparseArray<RawBridgeFunction>();
		}
		// Registering the same code again replaces the earlier function.
		customAction2s.put(code, function);
		return this;
	}

	@Override
	public ILegoComponentContainerBuilder customApi(LegoCustomApi api) {
		this.customAPIInjector = api;
		return this;
	}

	@Override
	public LegoMarker getBundleInfo() {
		return null;
	}

	@Override
	public com.valdanor.pinduoduo.lego.service.LegoComponent getLegoComponent(int componentId, Object data, Integer tag) {
		if(componentContainer != null) {
			return componentContainer.createComponent(componentId, data, tag);
		}
		return null;
	}

	@Override
	public com.valdanor.pinduoduo.lego.service.LegoComponent getLegoComponent(int componentId, Object data, Integer tag, int attr4, int attr10) {
		if(componentContainer != null) {
			// Same as the plain variant, but also passes the two size values through.
			return componentContainer.createSizedComponent(componentId, data, tag, attr4, attr10);
		}
		return null;
	}

	@Override
	public com.valdanor.pinduoduo.lego.service.LegoComponent getLegoComponent(String encodedKey, int id, Object data, Integer tag, int attr4, int attr10, com.valdanor.pinduoduo.lego.service.LegoComponent oldComponent) {
		if(componentContainer != null) {
			return componentContainer.createChildComponent(encodedKey, id, data, tag, attr4, attr10, oldComponent);
		}
		return null;
	}

	@Override
	public void sendExprEvent(String eventName, Object params) {
		if(componentContainer != null) {
			// Event names are prefixed with "native/" before reaching the container, so "foo"
			// arrives as "native/foo".
			componentContainer.sendEvent("native/" + eventName, params);
		} else {
			PLog.e(TAG, "sendExprEvent " + eventName + ": componentContainer null");
		}
	}

	@Override
	public void callFunction(Object componentID, JSONObject args) {
	}

	@Override
	public Object callFunctionWithResult(Object componentID, JSONObject args) {
		// Always returns null.
		return null;

	}
}
