/*
 * Loads a template into a script engine, runs its index function with JSON data, and shows the
 * resulting component tree as this view's only child. loadTemplate (or initWithNode) stores the
 * parsed root in jsRoot, sets the engine's m1/m2 mode flags and registers function 3072 so script
 * can trigger renderWithData itself. renderWithData produces rootNode and hands it to executeNode,
 * which attaches the view and runs the dom-ready step once per load. ensureContext lazily builds
 * the shared LegoContext and ViewRenderer; renderWithData and executeNode dereference legoContext
 * directly, so an init method or setLegoContext must be called first. Size changes are sent to the
 * script as a viewport event, and a custom-layout mode places children by absolute offsets.
 */
package com.valdanor.pinduoduo.lego.v8.view;

import android.arch.lifecycle.DefaultLifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.yoga.YogaConstants;
import com.facebook.yoga.YogaNode;
import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.el.v8.regexp.ErrorFactory;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.service.ActionHandler;
import com.valdanor.pinduoduo.lego.service.LegoLoadOptions;
import com.valdanor.pinduoduo.lego.v8.animation.BridgeFunction;
import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.component.YogaComponent;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoManagerImpl;
import com.valdanor.pinduoduo.lego.v8.context.ViewRenderer;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;
import com.valdanor.pinduoduo.lego.v8.list.LegoV8ListView;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import com.valdanor.pinduoduo.lego.v8.view.yoga.YogaFlexLayout;
import com.valdanor.pinduoduo.lego.v8.yoga.EmptyYogaNode;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLayoutV8;
import com.valdanor.pinduoduo.m2.m2function.V8Callback;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.CallJSException;
import xmg.mobilebase.lego.c_m2.JSFunction;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;
import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.c_m2.bezier.VMFunction;
import xmg.mobilebase.lego.c_m2.bridge.VmBinder;
import xmg.mobilebase.lego.utils.ThrowableUtils;

public class InternalLegoView extends YogaLayoutV8 implements LegoViewContract {

    private static final String TAG = "LegoV8.view";

    /**
     * Package-visible because ViewLifecycleObserver reads its delay time; built by ensureContext,
     * injected by setLegoContext, and set to null by reset.
     */
    LegoContext legoContext;

    /**
     * Turns a native Node into a BaseComponent; its page reference is what hasKeyList and
     * getKeyList inspect.
     */
    private ViewRenderer renderManager;
    /**
     * Parsed template root, always read back as a Parser.Node; for a list root, child 0 is the
     * index step, child 1 runs once after parsing and child 2 is the dom-ready step.
     */
    private Object jsRoot;
    /**
     * Node returned by the latest index run; renewRp and getTrackableList depend on it and treat
     * null as nothing rendered.
     */
    private Parser.Node rootNode;
    private RenderListener listener;
    private String currentTemplate;
    /**
     * 1 draws a dot and 2 draws a text label in onDrawForeground; only changes while the host
     * debug flag is on.
     */
    private int debugMode;
    /**
     * Set again by every load, initWithNode and reset, and cleared by the first executeNode after
     * that, so the dom-ready step runs once per loaded template.
     */
    private boolean domReadyPending = true;
    /**
     * width and height keep only the first size reported; sizeChanged marks that a size has been
     * stored.
     */
    private int width;
    private int height;
    private boolean sizeChanged = false;
    /**
     * When true, the attached root gets "100%" for whichever of its width and height is unset.
     */
    private boolean topMatchParent = true;
    /**
     * Makes destroy run its body once; nothing in this class clears it, reset included.
     */
    private boolean destroyed;

    public InternalLegoView(Context context) {
        this(context, null);
    }

    public InternalLegoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InternalLegoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InternalLegoView(Context context, boolean customLayout) {
        super(context, null, 0, customLayout);
    }

    /**
     * Parses the template, picks an execution mode, runs the init child, notifies the listener and
     * registers the data re-render service; any failure is logged, reported as 1003 and rethrown
     * as a new exception carrying only the message.
     */
    private void loadTemplate(String template) throws Exception {
        long startTime = LegoUtils.now();
        // A second load is refused outright only in debug builds; in other builds the error is
        // reported and loading goes on, replacing the previous template.
        if (currentTemplate != null && LegoAbFlags.isFixInitVmMultiple()) {
            LegoLog.error(TAG, "cannot initWithTemplate more than once");
            LegoContext context = legoContext;
            if (context != null) {
                context.getErrorHandler().reportError(legoContext, getContext(), 130008,
                        "cannot initWithTemplate more than once", ThrowableUtils.getStackTraceMap(legoContext));
            }
            if (LegoDependency.getHost().isDebugBuild()) {
                throw new IllegalStateException("cannot initWithTemplate more than once");
            }
        }
        // Stored before parsing, so a load that fails still counts as done for the repeat-load
        // guard above.
        currentTemplate = template;
        try {
            ensureContext();
            legoContext.initStartTime = startTime;
            // 以"("开头按表达式解析, 否则按M2源码或字节码解析
            if (template.startsWith("(")) {
                jsRoot = legoContext.getScriptEngine().parseAndEvaluate(template, null, null);
                legoContext.getScriptEngine().state.m2Mode = false;
                legoContext.getScriptEngine().state.m1Mode = true;
            } else if (!getLegoContext().getScriptEngine().ownsVm && !template.startsWith("b")) {
                jsRoot = ((JsValue) legoContext.getScriptEngine().evaluate(template, legoContext)).toParserNode();
                legoContext.getScriptEngine().state.m2Mode = true;
                legoContext.getScriptEngine().state.m1Mode = false;
            } else {
                // Once set, ownsVm keeps every later load on this engine on the VM path, whatever
                // the template's first character.
                getLegoContext().getScriptEngine().ownsVm = true;
                jsRoot = legoContext.getScriptEngine().initVm(template);
                legoContext.getScriptEngine().state.m2Mode = true;
                legoContext.getScriptEngine().state.m1Mode = false;
                // slotMarkCost times the setDebugMode call, which returns at once unless the host
                // debug flag is on.
                long markStart = LegoUtils.now();
                setDebugMode(1);
                legoContext.slotMarkCost = LegoUtils.now() - markStart;
            }
            legoContext.parseEndTime = LegoUtils.now();
            domReadyPending = true;
            long initStart = LegoUtils.now();
            // The init child is only run when the list has at least two children; it receives an
            // empty JSON object, not the render data.
            if (((Parser.Node) jsRoot).type == Parser.Node.TYPE_LIST && ((Parser.Node) jsRoot).children != null
                    && ((Parser.Node) jsRoot).children.size() > 1) {
                legoContext.getScriptEngine().evaluateNodeWithJson(((Parser.Node) jsRoot).children.get(1), new JSONObject());
            }
            legoContext.dispatchEvent(1);
            RenderListener renderListener = listener;
            if (renderListener != null) {
                // Measured from initStart, so the reported cost covers the init child and event 1
                // but not the parsing above.
                renderListener.onTemplateParsed(LegoUtils.toMillis(LegoUtils.now() - initStart));
            }
            long registerStart = LegoUtils.now();
            legoContext.serviceRegisterStartTime = registerStart;
            // Lets script re-render with new data: a first argument that is a JSONObject triggers
            // renderWithData, anything else is ignored, and the call always returns undefined to
            // the script.
            registerService(3072, new ActionHandler() {
                @Override
                public Object execute(List<Object> args, Context context) throws Exception {
                    if (args.size() > 0 && args.get(0) instanceof JSONObject) {
                        renderWithData((JSONObject) args.get(0));
                    }
                    return null;
                }
            });
            legoContext.serviceRegisterCost = LegoUtils.now() - registerStart;
        } catch (Exception e) {
            String templateMsg;
            // Keeps the log short: a 250-character template logs as "template.length=250 ,
            // startWith=" followed by its first 100 characters.
            if (template != null) {
                templateMsg = new StringBuilder().append("template.length=").append(template.length())
                        .append(" , startWith=")
                        .append(template.length() > 100 ? template.substring(0, 100) : template).toString();
            } else {
                templateMsg = "template=null";
            }
            LegoLog.error(TAG, "initWithTemplate templateMsg=" + templateMsg);
            legoContext.getLogger().e(TAG, "initWithTemplate error:  templateMsg=" + templateMsg, e);
            legoContext.getErrorHandler().report(legoContext, getContext(), 1003,
                    "initWithTemplate\uff1a " + e.getMessage() + " templateMsg=" + templateMsg);
            throw ErrorFactory.newException("LegoView", "initWithTemplate failed, error msg:" + e.getMessage());
        }
    }

    @Override
    public boolean isVmActive() {
        return legoContext != null && legoContext.isVmActive();
    }

    @Override
    public void release() {
        // Same as destroy, so a repeated release does nothing.
        destroy();
    }

    /**
     * Drops the context and renderer so the next ensureContext builds fresh ones; it does not call
     * destroy, unregister services or clear the destroyed flag.
     */
    public void reset() {
        removeAllViews();
        renderManager = null;
        legoContext = null;
        currentTemplate = null;
        domReadyPending = true;
        jsRoot = null;
        rootNode = null;
    }

    /**
     * Starts from an already parsed node: no mode flags are set, no init child runs and
     * onTemplateParsed is not called, but the same 3072 re-render service is registered.
     */
    public void initWithNode(Parser.Node node) {
        ensureContext();
        this.jsRoot = node;
        domReadyPending = true;
        registerService(3072, new ActionHandler() {
            @Override
            public Object execute(List<Object> args, Context context) throws Exception {
                if (args.size() > 0) {
                    Object data = args.get(0);
                    if (data instanceof JSONObject) {
                        renderWithData((JSONObject) data);
                    }
                }
                return null;
            }
        });
    }


    public void initWithTemplate(String template) throws Exception {
        loadTemplate(template);
    }

    /**
     * Returns the page root's view when hasKeyList confirms it is a LegoV8ListView, otherwise
     * null.
     */
    public LegoV8ListView getKeyList() {
        return hasKeyList() ? (LegoV8ListView) ((BaseComponent) renderManager.getPage().getPageRef().get())
                .getView() : null;
    }

    public LegoContext getLegoContext() {
        return legoContext;
    }

    /**
     * Impression tracking list of the last rendered native root; null before a render, after a
     * failed one, or when the root is not a Node.
     */
    public List<JSONObject> getTrackableList() {
        if (rootNode != null && rootNode.userData instanceof Node) {
            return ((Node) rootNode.userData).getImprTrackList();
        }
        return null;
    }

    /**
     * Exposes one handler under one id through three channels: the expression VM, an M2 callback
     * and a cm2 function via FunctionBridge; on all paths a null result becomes undefined.
     */
    public void registerService(final int functionId, final ActionHandler handler) {
        ensureContext();
        legoContext.getExpressionVm().reportStatus(functionId, handler);
        legoContext.getScriptEngine().state.registerM2Function(functionId, new V8Callback() {

            @Override
            public void invoke(ExpressionContext vm, LegoContext legoContext) throws Exception {
                int length = OpDispatcher.getArgCount(vm);
                List<Object> args = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    // M2 arguments reach the handler as JSON-style values, unlike
                    // registerBridgeFunction, which passes parser nodes.
                    args.add(com.valdanor.el.v8.bridge.ValueConverter.valueToJson(OpDispatcher.getArg(i, vm), null));
                }
                Object result = handler.execute(args, legoContext.getContext());
                if (result == null) {
                    OpDispatcher.pushUndefined(vm);
                } else {
                    OpDispatcher.pushValue(com.valdanor.el.v8.bridge.ValueConverter.jsonToValue(result), vm);
                }
            }
        });
        legoContext.getScriptEngine().state.registerCm2Function(functionId, new FunctionBridge(handler));
    }

    /**
     * Context and renderer are checked separately, so a context injected by setLegoContext is kept
     * and only a missing renderer is rebuilt; onBindContext(true) runs only when the context is
     * created here.
     */
    private void ensureContext() {
        if (legoContext == null) {
            legoContext = LegoContext.createBuilder(getContext()).build();
            legoContext.initExpression();
            onBindContext(true);
        }
        if (renderManager == null) {
            renderManager = new LegoManagerImpl();
            renderManager.attach(legoContext);
        }
    }

    /**
     * Like registerService, but arguments are passed as Parser.Node values to callRaw and the
     * expression VM is told through reportEvent instead of reportStatus.
     */
    public void registerBridgeFunction(final int functionId, final RawBridgeFunction bridgeCallback) {
        ensureContext();
        legoContext.getExpressionVm().reportEvent(functionId, bridgeCallback);
        legoContext.getScriptEngine().state.registerM2Function(functionId, new V8Callback() {

            @Override
            public void invoke(ExpressionContext vm, LegoContext legoContext) throws JSONException {
                int length = OpDispatcher.getArgCount(vm);
                List<Object> args = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    JsValue value = OpDispatcher.getArg(i, vm);
                    args.add(value.toParserNode());
                }
                Object result = bridgeCallback.callRaw(args, legoContext.getContext());
                if (result == null) {
                    OpDispatcher.pushUndefined(vm);
                } else {
                    OpDispatcher.pushValue(com.valdanor.el.v8.bridge.ValueConverter.jsonToValue(result), vm);
                }
            }
        });
        legoContext.getScriptEngine().state.registerCm2Function(functionId, new FunctionBridge(bridgeCallback));
    }

    /**
     * Places a rendered component as the only child; a null component only has the max sizes
     * reset.
     */
    private void attachView(BaseComponent component) {
        resetMaxSize();
        if (component instanceof YogaComponent) {
            setClipChildren(false);
        }
        if (component != null) {
            View view = component.getView();
            // A view that already has a parent is not re-added or moved; only a new layout pass is
            // requested.
            if (view.getParent() == null) {
                // Only one root child is kept: any old child is removed before the new view is
                // added.
                if (getChildCount() != 0) {
                    removeAllViews();
                }
                YogaFlexLayout.FlexLayoutParams lp = component.getCacheLayoutParams();
                if (topMatchParent) {
                    // Fills missing width or height on the component's cached params object
                    // itself, so the change stays with the component.
                    applyDefaultSize(lp);
                }
                addView(view, lp);
            } else {
                requestLayout();
            }
        }
    }

    /**
     * Process-wide cache of the host debug flag: -1 means not read yet, 1 enabled, 0 disabled; the
     * host is asked once.
     */
    private static int debugFlagCache = -1;

    private static boolean isDebugEnabled() {
        if (debugFlagCache == -1) {
            debugFlagCache = LegoDependency.getHost().isDebugEnabled() ? 1 : 0;
        }
        return debugFlagCache == 1;
    }

    /**
     * Clears max width and height on this view's yoga node, but only when children already exist,
     * so a re-render does not inherit those limits; NaN is Yoga's undefined value.
     */
    private void resetMaxSize() {
        if (getChildCount() == 0) {
            return;
        }
        if (this.yogaNode == null) {
            return;
        }
        if (!YogaConstants.isUndefined(this.yogaNode.getMaxHeight())) {
            this.yogaNode.setMaxHeight(Float.NaN);
        }

        if (!YogaConstants.isUndefined(this.yogaNode.getMaxWidth())) {
            this.yogaNode.setMaxWidth(Float.NaN);
        }
    }

    /**
     * Subclass hook called when a context is bound: true when ensureContext built it, false when
     * setLegoContext injected it.
     */
    protected void onBindContext(boolean legacy) {

    }

    /**
     * Runs the index step with the given data and renders its result; fails early when Yoga is
     * unavailable, or when the native VM library is not loaded but this context uses the VM.
     */
    public void renderWithData(JSONObject data) throws Exception {
        LegoLog.info(TAG, "start renderWithData");
        if (!yogaAvailable) {
            PLog.e(TAG, "yoga load failed throw exception");
            throw new Exception("yoga load failed");
        }
        if (!VmBinder.isLoaded()) {
            LegoContext context = legoContext;
            if (context != null && context.isVmActive()) {
                PLog.e(TAG, "lego vm load failed throw exception");
                throw new Exception("lego vm load failed");
            }
        }
        // Cleared first so a failed index run leaves rootNode null instead of a stale earlier
        // tree.
        rootNode = null;
        try {
            legoContext.resultCallback.indexStartTime = LegoUtils.now();
            resetDataCost();
            legoContext.getLogger().i("lego_load_process", "start index");
            // reportViewport drops sizes seen before m2Mode is set, so the first stored size is
            // sent again before each index run.
            if (sizeChanged) {
                reportViewport(width, height);
            }
            // Active VM runs the VM's index function, a list root evaluates child 0, and any other
            // root is evaluated whole.
            if (legoContext.isVmActive()) {
                rootNode = legoContext.getScriptEngine().executeCm2Function(legoContext.getVmState().getIndexFunction(),
                        null, data);
            } else if (((Parser.Node) jsRoot).type == Parser.Node.TYPE_LIST) {
                rootNode = (Parser.Node) legoContext.getScriptEngine()
                        .evaluateNodeWithJson(((Parser.Node) jsRoot).children.get(0), data);
            } else {
                rootNode = (Parser.Node) legoContext.getScriptEngine().evaluateNodeWithJson((Parser.Node) jsRoot, data);
            }
            legoContext.getLogger().i("lego_load_process", "end index");
            legoContext.resultCallback.indexEndTime = LegoUtils.now();
            RenderListener renderListener = listener;
            if (renderListener != null) {
                // costData is the engine's conversion time since resetDataCost, so it covers this
                // index run only.
                renderListener.onIndexRendered(
                        LegoUtils.toMillis(legoContext.resultCallback.indexEndTime - legoContext.resultCallback.indexStartTime),
                        LegoUtils.toMillis(getDataCost()));
            }
            executeNode(rootNode);
        } catch (Exception e) {
            PLog.e(TAG, "renderWithData error:", e);
            throw e;
        }
        LegoLog.info(TAG, "end renderWithData");
    }

    /**
     * Pushes a new rp value into the native tree and renders the same root again; dom-ready is not
     * repeated, and before a successful render this does nothing.
     */
    public void renewRp(float rp) throws CallJSException {
        if (rootNode == null) {
            return;
        }
        if (rootNode.userData instanceof Node) {
            ((Node) rootNode.userData).renewRp(rp);
        }
        executeNode(rootNode);
    }

    /**
     * Renders a root whose userData is either an Android View or a native Node; any other value
     * throws, and every run ends with event 19.
     */
    public void executeNode(Parser.Node node) throws CallJSException {
        legoContext.getLogger().i("lego_load_process", "start executeNode");
        if (node == null) {
            throw ErrorFactory.createCallJSException("LegoView",
                    "\u6e32\u67d3\u5931\u8d25, index\u51fd\u6570\u8fd4\u56de\u4e86null");
        }
        if (LegoContext.isDebugEnabled()) {
            setDebugMode(1);
        }
        legoContext.resultCallback.renderStartTime = LegoUtils.now();
        legoContext.getLogger().i("lego_load_process", "start rNode render");
        Object value = node.userData;
        // A plain View is taken from its old parent first, since Android allows one parent, and
        // wrapped in a new FrameLayout placed under default flex params.
        if (value instanceof View) {
            View child = (View) value;
            if (child.getParent() instanceof ViewGroup) {
                ((ViewGroup) child.getParent()).removeView(child);
            }
            removeAllViews();
            FrameLayout layout = new FrameLayout(getContext());
            layout.addView(child);
            YogaFlexLayout.FlexLayoutParams lp = (YogaFlexLayout.FlexLayoutParams) generateDefaultLayoutParams();
            if (topMatchParent) {
                applyDefaultSize(lp);
            }
            addView(layout, lp);
        } else {
            if (!(node.userData instanceof Node)) {
                throw ErrorFactory.createCallJSException("LegoView",
                        "\u6e32\u67d3\u5931\u8d25\uff0cindex\u51fd\u6570\u8fd4\u56de\u503c\u4e0d\u662f\u4e00\u4e2a\u6709\u6548\u7684\u8282\u70b9(RNode)");
            }
            // Native nodes go through the renderer to a component, then attachView.
            Node nativeNode = (Node) node.userData;
            attachView(renderManager.createView(nativeNode));
        }
        legoContext.getLogger().i("lego_load_process", "end rNode render");
        legoContext.resultCallback.renderEndTime = LegoUtils.now();
        legoContext.renderedElapsedTime = SystemClock.elapsedRealtime();
        RenderListener renderListener = listener;
        if (renderListener != null) {
            renderListener.onNodeRendered(
                    LegoUtils.toMillis(legoContext.resultCallback.renderEndTime - legoContext.resultCallback.renderStartTime));
        }
        // The flag is cleared before the dom-ready script runs, so a render started from inside
        // that script does not run dom-ready again.
        if (domReadyPending) {
            legoContext.getLogger().i("lego_load_process", "start domReady");
            legoContext.resultCallback.domReadyStartTime = System.currentTimeMillis();
            long domReadyStart = LegoUtils.now();
            // Debug marks use microseconds: elapsedRealtime milliseconds times 1000.
            if (DebugRegistry.getInstance().hasDebugBridge()) {
                DebugRegistry.getInstance()
                        .mark("domContentLoadedEventStart", SystemClock.elapsedRealtime() * 1000L);
            }
            domReadyPending = false;
            // In VM mode the dom-ready function may be absent and is then skipped; otherwise a
            // list root needs a third child for anything to run.
            if (legoContext.isVmActive()) {
                JSFunction onDomReadyFunction = legoContext.getVmState().getOnDomReadyFunction();
                if (onDomReadyFunction != null) {
                    legoContext.getScriptEngine().executeCm2Function(onDomReadyFunction, null, new JSONObject());
                }
            } else if (((Parser.Node) jsRoot).type == Parser.Node.TYPE_LIST && ((Parser.Node) jsRoot).children != null
                    && ((Parser.Node) jsRoot).children.size() > 2) {
                legoContext.getScriptEngine().evaluateNodeWithJson(((Parser.Node) jsRoot).children.get(2), new JSONObject());
            }
            legoContext.dispatchEvent(2);
            long domReadyEnd = LegoUtils.now();
            legoContext.resultCallback.domReadyEndTime = System.currentTimeMillis();
            RenderListener domReadyListener = listener;
            if (domReadyListener != null) {
                domReadyListener.onDomReady(LegoUtils.toMillis(domReadyEnd - domReadyStart));
            }
            if (DebugRegistry.getInstance().hasDebugBridge()) {
                DebugRegistry.getInstance()
                        .mark("domContentLoadedEventEnd", SystemClock.elapsedRealtime() * 1000L);
            }
            legoContext.getLogger().i("lego_load_process", "end domReady");
        }
        // Dispatched after every executeNode, whether or not dom-ready ran.
        legoContext.dispatchEvent(19);
        legoContext.getLogger().i("lego_load_process", "end executeNode");
    }

    /**
     * Outside debug-enabled hosts this is a no-op; otherwise it enables drawing so
     * onDrawForeground paints the mode marker.
     */
    public void setDebugMode(int mode) {
        if (!isDebugEnabled()) {
            return;
        }
        this.debugMode = mode;
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reportViewport(w, h);
    }

    /**
     * Walks renderer, page, page reference and referent in turn so that any missing link gives
     * false instead of an exception.
     */
    public boolean hasKeyList() {
        return renderManager != null && renderManager.getPage() != null
                && renderManager.getPage().getPageRef() != null
                && renderManager.getPage().getPageRef().get() != null
                && ((BaseComponent) renderManager.getPage().getPageRef().get())
                .getView() instanceof LegoV8ListView;
    }

    /**
     * Renders a given root directly: no index run, no dom-ready, no listener calls; userData must
     * be a Node or the cast throws.
     */
    public void renderRootNode(Parser.Node rNode) {
        rootNode = rNode;
        ensureContext();
        Node nativeNode = (Node) rNode.userData;
        BaseComponent component = renderManager.createView(nativeNode);
        attachView(component);
    }

    /**
     * Takes pixel sizes as onSizeChanged passes them (w, h) and sends the script event 18 with
     * width, height and orientation.
     */
    private void reportViewport(int views, int useView) {
        // Only the first size is stored; later calls still send their own size but leave the
        // stored one unchanged.
        if (!sizeChanged) {
            this.sizeChanged = true;
            this.width = views;
            this.height = useView;
        }

        // The m2Mode check runs after storing, so a size arriving before the template is loaded is
        // kept for renderWithData.
        if (legoContext == null || legoContext.getScriptEngine() == null
                || legoContext.getScriptEngine().state == null
                || !legoContext.getScriptEngine().state.m2Mode) {
            // 非M2字节码模式不发送窗口尺寸变化事件
            return;
        }
        JSONObject viewport = new JSONObject();
        try {
            // Units are design units by default or when the config's isShowLoading is true, dp
            // otherwise.
            boolean useVW = true;
            if (legoContext.getServiceConfig() != null) {
                useVW = legoContext.getServiceConfig().isShowLoading();
            }
            boolean isLandscape = legoContext.isLandscape();
            double w;
            double h;
            if (useVW) {
                w = DisplayUtil.pxToDesign(legoContext, views);
                h = DisplayUtil.pxToDesign(legoContext, useView);
                // In landscape the larger value becomes width: 360 by 640 is sent as width 640,
                // height 360.
                if (isLandscape) {
                    double max = Math.max(w, h);
                    h = Math.min(w, h);
                    w = max;
                }
            } else {
                w = DisplayUtil.pxToDpDouble(legoContext.getContext(), views);
                h = DisplayUtil.pxToDpDouble(legoContext.getContext(), useView);
                if (isLandscape) {
                    double max = Math.max(w, h);
                    h = Math.min(w, h);
                    w = max;
                }
            }
            viewport.put("width", w);
            viewport.put("height", h);
            viewport.put("orientation", isLandscape ? "landscape" : "portrait");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even if a put failed, in which case the object may lack some keys.
        legoContext.callEvent(18, viewport);
    }

    public void setConfig(LegoLoadOptions options) {
    }

    /**
     * Injects a context and always builds a new renderer for it; services registered on an earlier
     * context are not moved over.
     */
    public void setLegoContext(LegoContext legoContext) {
        this.legoContext = legoContext;
        this.renderManager = new LegoManagerImpl();
        this.renderManager.attach(legoContext);
        onBindContext(false);
    }

    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    public void setTopMatchParent(boolean topMatchParent) {
        this.topMatchParent = topMatchParent;
    }

    /**
     * The script engine accumulates data-conversion time in lastCallCostMs; it is zeroed before index
     * runs so onIndexRendered reports this render only.
     */
    private void resetDataCost() {
        getLegoContext().getScriptEngine().lastCallCostMs = 0;
    }

    private long getDataCost() {
        return getLegoContext().getScriptEngine().lastCallCostMs;
    }

    /**
     * One lazily created red paint shared by all instances, used only for the debug markers.
     */
    private static Paint slotPaint;

    private static Paint getPaintForSlot() {
        if (slotPaint == null) {
            slotPaint = new Paint();
            slotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            slotPaint.setColor(0xffff0000);
            slotPaint.setTextSize(50f);
        }
        return slotPaint;
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
        if (debugMode == 1) {
            canvas.drawCircle(12, 12, 6, getPaintForSlot());
        } else if (debugMode == 2) {
            canvas.drawText("cm2", 0, getMeasuredHeight() - 100, getPaintForSlot());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (customLayout) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View v = getChildAt(i);
                if (v.getVisibility() != GONE) {
                    ViewGroup.LayoutParams childLayoutParams = v.getLayoutParams();
                    if (childLayoutParams instanceof YogaFlexLayout.FlexLayoutParams) {
                        YogaFlexLayout.FlexLayoutParams layoutParams = (YogaFlexLayout.FlexLayoutParams) childLayoutParams;
                        int left = layoutParams.floatValues.get(49, 0f).intValue();
                        int top = layoutParams.floatValues.get(52, 0f).intValue();
                        v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
                    }
                }
            }
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (customLayout) {
            int count = getChildCount();
            measureChildren(widthMeasureSpec, heightMeasureSpec);
            int maxWidth = 0;
            int maxHeight = 0;
            for (int i = 0; i < count; i++) {
                View v = getChildAt(i);
                if (v.getVisibility() != GONE) {
                    YogaFlexLayout.FlexLayoutParams layoutParams = (YogaFlexLayout.FlexLayoutParams) v.getLayoutParams();
                    int childWidth = layoutParams.floatValues.get(49, 0f).intValue() + v.getMeasuredWidth();
                    int childHeight = layoutParams.floatValues.get(52, 0f).intValue() + v.getMeasuredHeight();
                    maxWidth = Math.max(maxWidth, childWidth);
                    maxHeight = Math.max(maxHeight, childHeight);
                }
            }
            maxWidth += getPaddingLeft() + getPaddingRight();
            maxHeight += getPaddingTop() + getPaddingBottom();

            maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
            maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
            setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, 0),
                    resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected YogaNode createYogaNode() {
        if (customLayout || !yogaAvailable) {
            return new EmptyYogaNode();
        }
        return super.createYogaNode();
    }

    /**
     * Posted so the location is read after pending layout on the UI thread; if the context was
     * dropped meanwhile, the result is discarded.
     */
    public void updateScreenLocation() {
        this.post(new Runnable() {
            @Override
            public void run() {
                int[] loc = new int[2];
                getLocationOnScreen(loc);
                if (legoContext == null) {
                    return;
                }
                legoContext.screenLocation.first = loc[0];
                legoContext.screenLocation.second = loc[1];
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            return super.dispatchTouchEvent(event);
        } catch (final NullPointerException e) {
            PLog.e(TAG, "dispatchTouchEvent npe", e);
            return false;
        }
    }

    private DefaultLifecycleObserver lifecycleObserver;

    /**
     * Only possible when an observer is set and the view's Context is a LifecycleOwner.
     */
    public void unRegisterLifeCycleObserver() {
        if (lifecycleObserver != null && getContext() instanceof LifecycleOwner) {
            ((LifecycleOwner) getContext()).getLifecycle().removeObserver(lifecycleObserver);
        }
    }

    /**
     * Runs once: unregisters the lifecycle observer, dispatches event 7 and destroys the page;
     * fields are left as they are.
     */
    public void destroy() {
        PLog.i(TAG, "call LegoView.destroy: destroyed is " + destroyed);
        if (destroyed) {
            return;
        }
        destroyed = true;
        unRegisterLifeCycleObserver();
        if (legoContext != null) {
            legoContext.dispatchEvent(7);
            legoContext.destroyPage();
        }
    }

    /**
     * Sets only missing dimensions to "100%", width under key 55 and height under key 20, leaving
     * any explicit size as is.
     */
    private void applyDefaultSize(YogaFlexLayout.FlexLayoutParams lp) {
        if (!lp.hasWidth()) {
            lp.putString(55, "100%");
        }
        if (!lp.hasHeight()) {
            lp.putString(20, "100%");
        }
    }

    /**
     * Adapts an ActionHandler or RawBridgeFunction to the cm2 VM's function interface; a service
     * handler gets arguments converted to Java values, others get them as nodes.
     */
    private static class FunctionBridge implements VMFunction {
        private BridgeFunction legacyHandler;
        private ActionHandler serviceHandler;
        private RawBridgeFunction callbackHandler;

        private FunctionBridge(ActionHandler handler) {
            this.serviceHandler = handler;
        }

        private FunctionBridge(RawBridgeFunction handler) {
            this.callbackHandler = handler;
        }

        @Override
        public VMTValue invoke(VMState state, VMTValue[] vmtValues) throws Exception {
            Object result = null;
            int length = vmtValues.length;
            boolean useService = serviceHandler != null;
            List<Object> args = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                VMTValue vmtValue = vmtValues[i];
                args.add(useService ? ValueConverter.toJava(state, vmtValue) : ValueConverter.toNode(state, vmtValue));
            }
            // At most one handler is called, tried in the order service, legacy, callback; with
            // none set the result is undefined.
            if (serviceHandler != null) {
                result = serviceHandler.execute(args, state.getContext().getContext());
            } else if (legacyHandler != null) {
                result = legacyHandler.call((List) args, state.getContext().getContext());
            } else if (callbackHandler != null) {
                result = callbackHandler.callRaw(args, state.getContext().getContext());
            }
            if (result == null) {
                return VMTValue.undefined(state);
            } else {
                return ValueConverter.fromJava(state, result);
            }
        }
    }

    /**
     * Timing callbacks in milliseconds, called in order: template parsed, index done, node
     * rendered, then dom-ready once per load.
     */
    public interface RenderListener {
        /**
         * costTemplate is measured after parsing ends, covering the init child and event 1 only.
         */
        void onTemplateParsed(float costTemplate);

        /**
         * @param costIndex 执行index函数的耗时
         */
        void onIndexRendered(float costIndex, float costData);

        /**
         * @param costRenderNode 渲染javanode到UI的耗时
         */
        void onNodeRendered(float costRenderNode);

        /**
         * @param costOnDomReady 执行DOM ready类型事件回调的耗时
         */
        void onDomReady(float costOnDomReady);
    }
}
