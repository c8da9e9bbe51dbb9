/*
 * A Yoga layout that hosts one script-defined component. The constructor calls the script's
 * new-component function with the component id and props. It expects back a view node and an
 * instance id, renders the node, and adds the result to itself at full size. The instance id then
 * identifies the component in later script calls: did-mount on window attach, destroy on recycle,
 * and unbind when bindComponent reuses the view for new data. bindComponent updates the existing
 * view tree in place and swaps in the new instance id. Script failures are logged and reported
 * through the context's error handler rather than thrown.
 */
package com.valdanor.pinduoduo.app_lego.v8;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoManagerImpl;
import com.valdanor.pinduoduo.lego.v8.context.ViewRenderer;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import com.valdanor.pinduoduo.lego.v8.utils.TaggedLogger;
import com.valdanor.pinduoduo.lego.v8.view.yoga.YogaFlexLayout;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLayoutV8;
import com.valdanor.pinduoduo.m2.value.JsValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LegoComponent extends YogaLayoutV8 implements com.valdanor.pinduoduo.lego.service.LegoComponent {
	static String logTag = "LegoV8.LegoComponent";
	/**
	 * Names of script functions looked up with model.getProperty. When a function is missing or
	 * there is no script engine, the caller logs and returns without invoking anything.
	 */
	static String newComponentEvent = "__lego_p_new_component";
	static String updateComponentEvent = "__lego_p_update_component";
	static String didMountEvent = "__lego_p_did_mount";
	static String didUnmountEvent = "__lego_p_did_unmount";
	static String destroyComponentEvent = "__lego_p_destory_component";
	static String allComponentsEvent = "__lego_p_all_registered_compnent";
	static String didUnbindEvent = "__lego_p_did_unbind";
	/**
	 * Keys of the single map argument passed to those script functions.
	 */
	static String componentIdKey = "componentID";
	static String instanceIdKey = "instanceID";
	static String propsKey = "props";
	static String exprKey = "key";

	private Integer tag = null;
	private LegoContext model;
	private TaggedLogger logger;
	private Context context;
	private int componentId;
	/**
	 * Assigned from the script's return value. It stays 0 if construction fails before that point,
	 * and bindComponent overwrites it on the reused component.
	 */
	private int instanceId;
	/**
	 * Holds the rendered child. It stays null when construction fails, which makes getView return
	 * null.
	 */
	private BaseComponent baseComponent;

	/**
	 * Inflation constructor. It does not run the script, so no child view is built.
	 */
	public LegoComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LegoComponent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Delegates with setDefaultHeight false, size values 0 and no key.
	 */
	LegoComponent(LegoContext model, TaggedLogger logger, Context context, int id, Object data, Integer tag) {
		this(model, logger, context, id, data, tag, false, 0, 0);
	}

	LegoComponent(LegoContext model, TaggedLogger logger, Context context, int id, Object data, Integer tag,
	              boolean setDefaultHeight, int attr4, int attr10) {
		this(model, logger, context, id, data, tag, setDefaultHeight, attr4, attr10, null);
	}

	LegoComponent(LegoContext model, TaggedLogger logger, Context context, int id, Object data, Integer tag,
	              boolean setDefaultHeight, int attr4, int attr10, String encodedKey) {
		// The view is built on the model's context. The context parameter is kept only for error
		// reports.
		super(model.getContext());
		this.model = model;
		this.logger = logger;
		this.context = context;
		componentId = id;

		if(model.isGraymode()) {
			LegoUtils.setGrayscale(this, true);
		}

		// The script is called with {componentID, props, key?}. props comes from a JsValue as
		// given, otherwise converted from JSON.
		JsValue function = (JsValue)model.getProperty(newComponentEvent);
		// Returning here leaves baseComponent null, so getView returns null and
		// createAllComponents does not add this view to its parent.
		if(function == null || model.getScriptEngine() == null) {
			logger.errorFormat(logTag, 111201, "" + id + " " + newComponentEvent + " function null " + (function == null)
					+ ", expression null " + (model.getScriptEngine() == null));
			return;
		}
		JsValue[] args = new JsValue[1];

		HashMap<JsValue, JsValue> map = new HashMap<JsValue, JsValue>();
		NullSafeOps.safeMapPut(map, new JsValue(componentIdKey), new JsValue(id));
		if(data instanceof JsValue) {
			NullSafeOps.safeMapPut(map, new JsValue(propsKey), (JsValue)data);
		} else {
			NullSafeOps.safeMapPut(map, new JsValue(propsKey), ValueConverter.jsonToValue(data));
		}
		// The key entry is included only when a key is supplied, so a plain component gets just
		// componentID and props.
		if(encodedKey != null) {
			NullSafeOps.safeMapPut(map, new JsValue(exprKey), new JsValue(encodedKey));
		}
		args[0] = JsValue.fromMap(map);

		logger.infoFormat(logTag, 111201, "" + id + " start sendExprEvent: " + newComponentEvent);

		try {
			JsValue retObj = model.getScriptEngine().invokeValue(function, args);

			// expects a two-element array: the view node and the instance id
			if(retObj != null && retObj.type == 5 && retObj.arrayPart != null && retObj.arraySize == 2) {
				JsValue viewNode = (JsValue)retObj.arrayPart[0];
				// The instance id is read before rendering, so the failure log below can include
				// it.
				instanceId = ((JsValue)retObj.arrayPart[1]).toInt();
				// Each component gets its own renderer, attached to the shared model.
				ViewRenderer builder = new LegoManagerImpl();
				builder.attach(model);

				Node node = (Node)viewNode.payload;
				// When requested, attr4 and attr10 are written into float props 4 and 10 of the
				// node before the view is created, so the rendered view picks them up.
				if(setDefaultHeight) {
					node.getAttributeModel().setFloatProp(4, attr4);
					node.getAttributeModel().setFloatProp(10, attr10);
				}

				baseComponent = builder.createView(node);
				if(baseComponent == null || baseComponent.getView() == null) {
					logger.errorFormat(logTag, 111203, this.componentId + " " + instanceId + (baseComponent == null ? " baseComponent null" : " baseComponent.getView() null"));
					return;
				}
				// Did-mount is sent on every attach to a window, so a detach and reattach sends it
				// again. Detaching sends nothing.
				baseComponent.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
					@Override
					public void onViewAttachedToWindow(View v) {
						dispatchEvent(didMountEvent);
					}
					@Override
					public void onViewDetachedFromWindow(View v) {
					}
				});
				this.addView(baseComponent.getView(), getDefaultParams());
				// This is the tag argument, not the field. createAllComponents passes 0, 1, 2 and
				// so on in order.
				setTag(tag);
			}
		} catch(Exception e) {
			logger.errorFormat(logTag, 111202, this.componentId + " " + instanceId + " start sendExprEvent exception: " + newComponentEvent);
			reportExprException(model, logger, context, newComponentEvent, e, map);
		}
	}

	/**
	 * Fills only the dimensions the params lack: key 55 when there is no width, key 20 when there
	 * is no height. Each gets "100%".
	 */
	private static void applyFullSize(YogaFlexLayout.FlexLayoutParams params) {
		if (!params.hasWidth()) {
			params.putString(55, "100%");
		}
		if (!params.hasHeight()) {
			params.putString(20, "100%");
		}
	}

	/**
	 * Calls the named script function with {instanceID}. Errors are logged and reported, never
	 * thrown to the attach listener.
	 */
	private void dispatchEvent(String eventName) {
		JsValue function = (JsValue)model.getProperty(eventName);
		if(function == null || model.getScriptEngine() == null) {
			logger.errorFormat(logTag, 111201, "" + this.componentId + " " + instanceId + " " + eventName + " function null " + (function == null)
					+ ", expression null " + (model.getScriptEngine() == null));
			return;
		}
		JsValue[] args = new JsValue[1];
		HashMap<JsValue, JsValue> map = new HashMap<JsValue, JsValue>();
		NullSafeOps.safeMapPut(map, new JsValue(instanceIdKey), new JsValue(instanceId));
		args[0] = JsValue.fromMap(map);

		logger.infoFormat(logTag, 111201, "" + this.componentId + " " + instanceId + " start sendExprEvent: " + eventName);

		try {
			model.getScriptEngine().invokeValue(function, args);
		} catch(Exception e) {
			logger.errorFormat(logTag, 111202, "" + this.componentId + " " + instanceId + " start sendExprEvent exception: " + eventName);
			reportExprException(model, logger, context, eventName, e, map);
		}
	}

	/**
	 * Builds the extras for the error report: the event name, the argument map as text, and the
	 * exception message. It adds the trace id as template_version only when it is non-empty, and
	 * expr_type only when a script engine exists. The report is sent with code 1003.
	 */
	private static void reportExprException(LegoContext container, TaggedLogger logger, Context context, String eventName, Exception e, Object value) {
		logger.errorWithCause(logTag, 111202, "sendExprEvent: " + eventName, e);
		HashMap map = new HashMap();
		NullSafeOps.safeMapPut(map, "message", eventName);
		NullSafeOps.safeMapPut(map, "param", value != null ? value.toString() : "data is null");
		NullSafeOps.safeMapPut(map, "exception", NullSafeOps.safeExceptionMessage(e));

		String traceId = container.getTraceId();
		if (!TextUtils.isEmpty(traceId)) {
			NullSafeOps.safeMapPut(map, "template_version", traceId);
		}

		if (container.getScriptEngine() != null) {
			NullSafeOps.safeMapPut(map, "expr_type", container.getScriptEngine().state.getExprType());
		}
		container.getErrorHandler().reportErrorWithExtras(container, context, 1003, "sendExprEvent Exception： " + eventName, map);
	}

	/**
	 * Builds new params on each call and applies the 100% fallback for any missing dimension.
	 */
	private static YogaFlexLayout.FlexLayoutParams getDefaultParams() {
		YogaFlexLayout.FlexLayoutParams params = new YogaFlexLayout.FlexLayoutParams(-1, -1);
		applyFullSize(params);
		return params;
	}

	/**
	 * Asks the script for every registered component id with no arguments, then builds one
	 * LegoComponent per id. Every built component is returned, including ones whose view failed
	 * and was not added to parent. If an exception stops the loop, the components created so far
	 * stay both in the list and in parent.
	 */
	public static List<com.valdanor.pinduoduo.lego.service.LegoComponent> createAllComponents(LegoContext model,
	                                                      TaggedLogger logger, Context context, ViewGroup parent) {
		List<com.valdanor.pinduoduo.lego.service.LegoComponent> ret = new ArrayList<com.valdanor.pinduoduo.lego.service.LegoComponent>();
		JsValue function = (JsValue)model.getProperty(allComponentsEvent);
		if(function == null || model.getScriptEngine() == null) {
			return ret;
		}

		logger.infoFormat(logTag, 111201, "start sendExprEvent: " + allComponentsEvent);

		try {
			JsValue retObj = model.getScriptEngine()
					.invokeValue(function, new JsValue[0]);
			if(retObj != null && retObj.type == 5 && retObj.arrayPart != null && retObj.arraySize > 0) {
				int tag = 0;
				for(int i = 0; i < retObj.arraySize; i++) {
					JsValue id = (JsValue)retObj.arrayPart[i];
					LegoComponent component = new LegoComponent(model, logger, context, id.toInt(), null, tag++);
					ret.add(component);
					// getView() returns null for a component that failed to build; such a
					// component is not added to the parent.
					View view = component.getView();
					if(view != null) {
						parent.addView(view);
					}
				}
			}
		} catch(Exception e) {
			reportExprException(model, logger, context, allComponentsEvent, e, null);
		}
		return ret;
	}

	@Override
	public int getInstanceID() {
		return instanceId;
	}

	@Override
	public View getView() {
		if(baseComponent == null || baseComponent.getView() == null) {
			logger.errorFormat(logTag, 111203, "" + componentId + " " + instanceId + (baseComponent == null ? " getView baseComponent null" : " getView baseComponent.getView() null"));
			return null;
		} else {
			logger.infoFormat(logTag, 111202, "" + componentId + " " + instanceId + " getView success");
		}
		return this;
	}

	@Override
	public void recycle() {
		JsValue function = (JsValue)model.getProperty(destroyComponentEvent);
		if(function == null || model.getScriptEngine() == null) {
			logger.errorFormat(logTag, 111201, "" + componentId + " " + instanceId + " onDestroy function null " + (function == null)
					+ ", expression null " + (model.getScriptEngine() == null));
			return;
		}
		JsValue[] args = new JsValue[1];
		HashMap<JsValue, JsValue> map = new HashMap<JsValue, JsValue>();
		NullSafeOps.safeMapPut(map, new JsValue(instanceIdKey), new JsValue(instanceId));
		args[0] = JsValue.fromMap(map);

		logger.infoFormat(logTag, 111201, "" + componentId + " " + instanceId + " start sendExprEvent: " + destroyComponentEvent);

		try {
			model.getScriptEngine().invokeValue(function, args);
		} catch(Exception e) {
			logger.errorFormat(logTag, 111202, "" + componentId + " " + instanceId + " start sendExprEvent exception: " + destroyComponentEvent);
			reportExprException(model, logger, context, destroyComponentEvent, e, null);
		}
	}

	/**
	 * Creates a new component when oldComponent is null; otherwise unbinds it and
	 * rebinds it to the new data. Returns null on failure.
	 */
	static com.valdanor.pinduoduo.lego.service.LegoComponent bindComponent(LegoContext model, TaggedLogger logger, Context context, int id, Object data, Integer tag,
			boolean setDefaultHeight, int attr4, int attr10, String key, com.valdanor.pinduoduo.lego.service.LegoComponent oldComponent) {
		if(oldComponent == null) {
			return new LegoComponent(model, logger, context, id, data, tag, setDefaultHeight, attr4, attr10, key);
		}
		JsValue functionNew = (JsValue)model.getProperty(newComponentEvent);
		JsValue functionBind = (JsValue)model.getProperty(didUnbindEvent);
		// Both the new-component and the unbind functions must exist, unlike the constructor path,
		// which needs only the first.
		if(functionNew == null || functionBind == null || model.getScriptEngine() == null) {
			logger.errorFormat(logTag, 111201, "" + id + " " + newComponentEvent + " function null " + (functionNew == null)
					+ ", expression null " + (model.getScriptEngine() == null) + ", key " + key);
			return null;
		}

		JsValue[] argsNew = new JsValue[1];
		HashMap<JsValue, JsValue> map = new HashMap<JsValue, JsValue>();
		NullSafeOps.safeMapPut(map, new JsValue(componentIdKey), new JsValue(id));
		if(data instanceof JsValue) {
			NullSafeOps.safeMapPut(map, new JsValue(propsKey), (JsValue)data);
		} else {
			NullSafeOps.safeMapPut(map, new JsValue(propsKey), ValueConverter.jsonToValue(data));
		}
		// Unlike the constructor, the key entry is always added here.
		NullSafeOps.safeMapPut(map, new JsValue(exprKey), new JsValue(key));
		argsNew[0] = JsValue.fromMap(map);

		JsValue[] argsBind = new JsValue[1];
		HashMap<JsValue, JsValue> mapBind = new HashMap<JsValue, JsValue>();
		int oldID = oldComponent.getInstanceID();
		NullSafeOps.safeMapPut(mapBind, new JsValue(instanceIdKey), new JsValue(oldID));
		argsBind[0] = JsValue.fromMap(mapBind);

		try {
			logger.infoFormat(logTag, 111201, "" + id + " start sendExprEvent: " + didUnbindEvent);
			model.getScriptEngine().invokeValue(functionBind, argsBind);
		} catch(Exception e) {
			logger.errorFormat(logTag, 111202, "" + id + " " + oldID + " start sendExprEvent exception: " + didUnbindEvent);
			reportExprException(model, logger, context, didUnbindEvent, e, mapBind);
			return null;
		}

		try {
			logger.infoFormat(logTag, 111201, "" + id + " start sendExprEvent: " + newComponentEvent);
			JsValue retObj = model.getScriptEngine()
					.invokeValue(functionNew, argsNew);
			if(retObj != null && retObj.type == 5 && retObj.arrayPart != null && retObj.arraySize == 2) {
				JsValue viewNode = (JsValue)retObj.arrayPart[0];
				ViewRenderer builder = new LegoManagerImpl();
				builder.attach(model);

				Node node = (Node)viewNode.payload;
				if(setDefaultHeight) {
					node.getAttributeModel().setFloatProp(4, attr4);
					node.getAttributeModel().setFloatProp(10, attr10);
				}
				// The new node is applied to the old component's existing child view, so the view
				// object keeps its identity and its mount listener. Only the instance id changes.
				builder.updateView(node, ((LegoComponent)oldComponent).baseComponent, true);
				JsValue newID = (JsValue)retObj.arrayPart[1];
				((LegoComponent)oldComponent).instanceId = newID.toInt();
				return oldComponent;
			}
		} catch(Exception e) {
			logger.errorFormat(logTag, 111202, "" + id + " " + oldID + " start sendExprEvent exception: " + newComponentEvent);
			reportExprException(model, logger, context, newComponentEvent, e, map);
		}
		return null;
	}
}
