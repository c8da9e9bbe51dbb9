/*
 * Hosts a RecyclerView list inside a FrameLayout. bind() stores the LegoContext, then bindNode()
 * reads the node's style to choose the RecyclerView variant and wires a scroll listener, an
 * optional pull-to-refresh header, the LegoListController engine and an exposure tracker, in that
 * order. Node edits coming through ListHost go straight to the controller, and updateNodes also
 * rebuilds the section table from cell ids. Each vertical scroll toggles the go-top button and
 * runs section tracking, which reports the active section's title through the LoadMoreController
 * given to setListEventListener. Many methods dereference recyclerView, v8Engine or
 * listEventListener, so bind() and setListEventListener() must run before scrolling, refreshing or
 * updating nodes.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PagerSnapHelper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.valdanor.el.v8.regexp.ErrorFactory;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.LegoTask;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.station.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"squid:S110", "squid:S1319", "squid:S3740"})
public class LegoV8ListView extends FrameLayout implements ListHost, ListViewCallback,
        PtrHandler {

    // Created in bindNode through createV8Engine and attached to recyclerView; stays null until
    // bind() runs.
    protected LegoListController v8Engine;
    // Replaced with a new generated id on each bind and again at the start of every
    // pull-to-refresh.
    private String listId;
    // Created by the host at the end of bindNode; receives attach and detach events and the
    // track-mode flag.
    private ListLifecycleListener exposureTracker;

    // Looked up by id after the list is created; stays null when no view with that id exists, and
    // every use checks for that.
    private PtrFrameLayout refreshLayout;

    private RecyclerView recyclerView;

    private LegoContext legoContext;

    // When false, setTopButtonVisible never changes the button's visibility.
    private boolean showTopButton = true;
    private View topButton;
    // Margin handed to the host when the go-top button is attached, so it must be set before the
    // view is attached to take effect.
    private int topViewOffset;
    // First-visible adapter position from which the go-top button shows; with the default 12, it
    // appears once item 12 or later is the first visible item.
    private int showTopViewPosition = 12;
    private LoadMoreController listEventListener;
    // Nearest NestedScrollingParent ancestor, found and cached by isParentAtTop; this class never
    // clears it.
    private View scrollParent;
    // Pixel threshold from the list top: a boundary item of a section counts only if its edge is
    // at or below this offset.
    private int sectionChangeOffset;
    // Index into sections of the section last reported; -1 means none yet, which forces a full
    // search on the next scroll.
    private int lastActiveIndex = -1;

    // Ranges of adapter positions, each starting at a cell with a non-empty id; rebuilt by
    // rebuildSections.
    private List<Section> sections = new ArrayList<>();

    // Created on the first setPageEnable(true) and reused on later calls.
    PagerSnapHelper snapHelper;

    // Created only when refreshLayout exists, so setPositionChangeListener does nothing otherwise.
    private LegoPtrHeader ptrHeader;

    // Set when the node style asks for nested scroll. It selects the nested RecyclerView and makes
    // refresh depend on the parent being at top; this class never resets it to false.
    private boolean nestedParentCheck = false;

    // Construction builds no list; bind() must be called to create the RecyclerView and
    // controller.
    public LegoV8ListView(Context context) {
        this(context, null);
    }

    public LegoV8ListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LegoV8ListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Builds the list in a fixed order: style flags, RecyclerView creation, scroll listener,
    // refresh header, controller, adapter observer, then list id and tracker. The adapter is read
    // only after v8Engine.attachRecyclerView, so an observer is registered only if an adapter is
    // present at that point.
    private void bindNode(Node node) {
        // listType 1 and 2 select host-made pull or footer RecyclerViews; any other value,
        // including the default 0, falls through to the nested or inflated layout.
        int listType = 0;
        boolean enableListOverflow = false;
        if (node != null) {
            StyleState styleState;
            styleState = node.getAttributeModel();

            if (styleState != null && styleState.nestedScroll) {
                nestedParentCheck = true;
            }
            // listType is read only when the style marks that property as set; otherwise the
            // default 0 stands.
            if (styleState != null && styleState.setProps.contains(326)) {
                listType = styleState.listType;
            }

            // extraProps may be absent, and a missing key also leaves overflow off.
            if (styleState != null && styleState.hasProp(344) && styleState.extraProps != null) {
                enableListOverflow = styleState.extraProps.optBoolean("enableListOverflow", false);
            }
        }
        if (listType == 1 || listType == 2) {
            if (listType == 1) {
                recyclerView = LegoDependency.getHost().createPullRecyclerView(getContext());
            } else {
                recyclerView = LegoDependency.getHost().createFooterRecyclerView(getContext());
            }
            // The shared id lets the same lookup reach the list in every variant.
            recyclerView.setId(R.id.lego_list_id);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(recyclerView, layoutParams);
        } else if (nestedParentCheck) {
            // Unlike the pull and footer branches, this branch does not call addView itself.
            recyclerView = LegoDependency.getHost().createNestedRecyclerView(getContext(), this);
            recyclerView.setId(R.id.lego_list_id);
        } else {
            inflate(getContext(), R.layout.pdd_lego_list_v8, this);
            recyclerView = (RecyclerView) findViewById(R.id.lego_list_id);
        }
        // Lets child views draw beyond the list's bounds.
        if (enableListOverflow) {
            recyclerView.setClipChildren(false);
        }

        // For the default type, scroll listeners already on the view are dropped before the one
        // below is added.
        if (listType == 0) {
            recyclerView.clearOnScrollListeners();
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                // All scroll-driven behavior needs a VirtualLayoutManager; with any other manager,
                // scrolling updates neither the go-top button nor the sections.
                if (lm instanceof VirtualLayoutManager) {
                    VirtualLayoutManager vlt = (VirtualLayoutManager) lm;
                    int firstVisible = vlt.findFirstVisibleItemPosition();
                    setTopButtonVisible(firstVisible >= showTopViewPosition);
                    // dy > 0 gives 1 (toward later items), dy < 0 gives -1, and 0 for a purely
                    // horizontal move, which handleSectionChange ignores.
                    int scrollDirection = Integer.compare(dy, 0);
                    // Exceptions from section tracking are logged here so they do not escape the
                    // scroll callback.
                    try {
                        handleSectionChange(scrollDirection, vlt);
                    } catch (Exception e) {
                        LegoLog.debug("LegoPageView", "onSectionChange exception:" + NullSafeOps.safeExceptionMessage(e));
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }
        });

        refreshLayout = (PtrFrameLayout) findViewById(R.id.lego_ptr_frame_id);
        if (refreshLayout != null) {
            // Keeps the header shown at a 56dp offset while a refresh is running, until
            // finishRefresh completes it.
            refreshLayout.setKeepHeaderWhenRefresh(true);
            PtrHeaderHelper ptrHeaderHelper = new PtrHeaderHelper();
            ptrHeaderHelper.init(getContext(), refreshLayout, this);
            ptrHeader = new LegoPtrHeader(getContext());
            ptrHeaderHelper.setHeader(ptrHeader);
            refreshLayout.setOffsetToKeepHeaderWhileLoading(DisplayUtil.dpToPx(56.0F));
        }


        // Reads legoContext set by bind(); subclasses can override createV8Engine to supply
        // another controller.
        v8Engine = createV8Engine(this.legoContext);

        v8Engine.attachRecyclerView(recyclerView);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {

            // Any full data change ends the pull-to-refresh animation and resets the controller's
            // load-more state.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    finishRefresh();
                    v8Engine.resetLoadMore();
                }
            });
        }
        listId = ListIdUtil.generateListId();
        // The tracker gets this view as its ListHost, so it can call getVisibleCells and
        // getListId.
        exposureTracker = LegoDependency.getHost().createListLifecycleListener(recyclerView, this);

    }

    // Factory hook called once per bindNode, before the controller is attached to the
    // RecyclerView.
    protected LegoListController createV8Engine(LegoContext context) {
        return new LegoListController(context);
    }

    // legoContext must be stored before bindNode, because createV8Engine reads it.
    public void bind(LegoContext context, Node node) {
        this.legoContext = context;
        bindNode(node);
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    // Does nothing unless a refresh is running, so calls from both the adapter observer and
    // updateNodes complete a refresh only once.
    public void finishRefresh() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.refreshComplete();
        }
    }

    // Reorders the arguments for scrollToPositionWithOffset; nothing scrolls unless the layout
    // manager is a VirtualLayoutManager.
    @Override
    public void scrollToOffset(int position, int offset, boolean animate, float durationFactor) {
        scrollToPositionWithOffset(animate, position, offset, durationFactor);
    }

    public LegoContext getLegoContext() {
        return this.legoContext;

    }

    public String getListId() {
        return listId;
    }

    public View getListView() {
        return recyclerView;
    }

    public LegoListController getV8Engine() {
        return v8Engine;
    }

    // For each visible adapter position, stores the adapter's section index in firstPosition and
    // its offset lookup in lastPosition, so the two fields hold that pair, not a range. The casts
    // require a LinearLayoutManager and a LegoListAdapter.
    @Override
    public List<VisibleCellInfo> getVisibleCells() {
        List<VisibleCellInfo> cells = new ArrayList<>();
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        LegoListAdapter adapter = (LegoListAdapter) recyclerView.getAdapter();
        if (lm != null && adapter != null) {
            int firstVisible = lm.findFirstVisibleItemPosition();
            int lastVisible = lm.findLastVisibleItemPosition();

            for (int i = firstVisible; i <= lastVisible; i++) {
                VisibleCellInfo info = new VisibleCellInfo();
                info.firstPosition = adapter.getSectionIndex(i);
                info.lastPosition = adapter.findOffsetPosition(i);
                cells.add(info);
            }
        }

        return cells;
    }

    // Refresh may start only when listEventListener.isLoading() is true and the list cannot scroll
    // further up; in nested mode the scrolling parent must also be at scroll 0.
    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        if (!listEventListener.isLoading() || recyclerView == null || recyclerView.canScrollVertically(-1)) {
            return false;
        }
        if (nestedParentCheck) {
            return isParentAtTop();
        }

        return true;
    }

    @Override
    public void scrollToTopOffset(int topOffset, boolean smooth) {
        // The cast requires a VirtualLayoutManager; another manager type throws ClassCastException
        // here.
        VirtualLayoutManager layoutManager = (VirtualLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            if (smooth) {
                // A smooth scroll goes back by topOffset plus the layout manager's current offset
                // from getOffsetToStart(). Otherwise it jumps with
                // scrollToPositionWithOffset(0, topOffset).
                int offset = layoutManager.getOffsetToStart();
                // Example: topOffset 20 and an offset of 300 scroll by -320 pixels.
                recyclerView.smoothScrollBy(0, -topOffset - offset);
            } else {
                layoutManager.scrollToPositionWithOffset(0, topOffset);
            }
        }
    }

    // Linear scan for the first cell whose script name equals cellId. Only that first match
    // scrolls, null or empty names never match, and if nothing matches the list stays still.
    @Override
    public void scrollToAnchor(String cellId, boolean animate, int topOffset) {
        int count = recyclerView.getAdapter() != null ? recyclerView.getAdapter().getItemCount() : 0;
        for (int i = 0; i < count; i++) {
            CellData cellData = v8Engine.getCell(i);
            if (cellData == null || TextUtils.isEmpty(cellData.getScriptName()) || !TextUtils.equals(cellId, cellData.getScriptName())) {
                continue;
            }

            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (lm instanceof VirtualLayoutManager) {
                VirtualLayoutManager vlm = (VirtualLayoutManager) lm;
                if (animate) {
                    // The scroller adds topOffset only in the snap-to-start case, so the target
                    // stops topOffset pixels below the box start; e.g. boxStart 0, topOffset 50
                    // and viewStart 400 give -350.
                    LegoSmoothScroller scroller = new LegoSmoothScroller(getContext()) {
                        @Override
                        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                            // -1: snap to start, 0: snap to any, 1: snap to end
                            switch (snapPreference) {
                                case -1:
                                    return (boxStart + topOffset) - viewStart;
                                case 0:
                                    // Snap-to-any moves just enough to bring an edge that lies
                                    // outside the box back inside, or returns 0 when the view
                                    // already fits.
                                    int dtStart = boxStart - viewStart;
                                    if (dtStart > 0) {
                                        return dtStart;
                                    }
                                    int dtEnd = boxEnd - viewEnd;
                                    if (dtEnd < 0) {
                                        return dtEnd;
                                    }
                                    return 0;
                                case 1:
                                    return boxEnd - viewEnd;
                                default:
                                    throw ErrorFactory.newIllegalStateException("LegoV8ListView",
                                            "snap preference should be one of the constants defined in SmoothScroller, starting with SNAP_");
                            }
                        }
                    };
                    scroller.setTargetPosition(i);
                    vlm.startSmoothScroll(scroller);
                } else {
                    vlm.scrollToPositionWithOffset(i, topOffset);
                    // After an instant jump the controller is asked to check load-more; the smooth
                    // path does not do this.
                    v8Engine.requestLoadMore();
                }
            }
            break;
        }
    }

    @Override
    public void notifyCellChanged(VisibleCellInfo firstAndLastAdapterPosition, boolean withAnim, int topOffset) {

        // Turns the section index and offset pair back into an adapter position; -1 means not
        // found and leaves the list still.
        int position = v8Engine.getTotalPosition(firstAndLastAdapterPosition.firstPosition, firstAndLastAdapterPosition.lastPosition);
        if (position == -1) {
            return;
        }

        // durationFactor -1 is passed straight to LegoSmoothScroller.create.
        scrollToPositionWithOffset(withAnim, position, topOffset, -1);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // showLoading is called only when isLoading reports true; the new listId marks the content
        // that follows the refresh.
        if (listEventListener.isLoading()) {
            listEventListener.showLoading();
        }
        listId = ListIdUtil.generateListId();
    }

    @Override
    public void setRootNode(Node listRoot) {
        v8Engine.setRootNode(listRoot);
    }

    @Override
    public void replaceNode(int position, Node newNode) {
        v8Engine.replaceNode(position, newNode);

    }

    @Override
    public void insertNode(int position, Node newNode) {
        v8Engine.insertNode(position, newNode);

    }

    // The order matters: the controller must hold the new nodes before rebuildSections reads its
    // cell ids, and the refresh is completed last.
    public void updateNodes(List<Node> nodes, boolean needDiff) {

        v8Engine.setNodes(nodes, needDiff);
        rebuildSections();

        finishRefresh();
    }

    @Override
    public void removeNode(int position) {
        v8Engine.removeNode(position);
    }

    @Override
    public Node getNode(int position) {
        return v8Engine.getNode(position);
    }

    // This setter and the four after it forward to the controller, so each needs bind() to have
    // run.
    public void setLoadMore(LegoTask loadMore) {
        v8Engine.setLoadMoreListener(loadMore);
    }

    public void setLoadMoreEnabled(boolean enable) {
        v8Engine.refreshLoadMore(enable);
    }

    public void setLoadMoreColor(int color) {
        v8Engine.setFooterBackgroundColor(color);
    }

    public void setLoadMoreOffset(int offset) {
        v8Engine.setLoadMoreThreshold(offset);
    }

    public void setFootTips(String tips) {
        v8Engine.setFooterText(tips);
    }

    // Only a VirtualLayoutManager is changed; any other manager is left as it is.
    public void setCanScrollVertically(boolean canScroll) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof VirtualLayoutManager) {
            ((VirtualLayoutManager) layoutManager).setCanScrollVertically(canScroll);
        }
    }

    // Only enabling is handled: passing false leaves an attached snap helper in place.
    public void setPageEnable(boolean enableSlide) {
        if (enableSlide && recyclerView != null) {
            if (snapHelper == null) {
                snapHelper = new PagerSnapHelper();
            }

            snapHelper.attachToRecyclerView(recyclerView);
        }
    }

    public void setListEventListener(LoadMoreController listEventListener) {
        this.listEventListener = listEventListener;
    }

    // The smooth path lets LegoSmoothScroller.create apply topOffset and durationFactor; the
    // instant path jumps and then asks the controller to check load-more.
    public void scrollToPositionWithOffset(boolean withAnim, int position, int topOffset, float durationFactor) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof VirtualLayoutManager) {
            VirtualLayoutManager vlm = (VirtualLayoutManager) lm;
            if (withAnim) {
                LegoSmoothScroller scroller = LegoSmoothScroller.create(getContext(), topOffset, "LegoV8ListView", durationFactor);
                scroller.setTargetPosition(position);
                vlm.startSmoothScroll(scroller);
            } else {
                vlm.scrollToPositionWithOffset(position, topOffset);
                v8Engine.requestLoadMore();
            }
        }
    }

    public void addScrollListener(RecyclerView.OnScrollListener listener) {
        this.recyclerView.addOnScrollListener(listener);
    }

    public void removeScrollListener(RecyclerView.OnScrollListener listener) {
        this.recyclerView.removeOnScrollListener(listener);
    }

    //Exposure


    @Override
    protected void onAttachedToWindow() {
        // Creates the go-top button on the first attach, reuses it later, and applies the margin
        // from topViewOffset on each attach.
        super.onAttachedToWindow();

        if (exposureTracker != null) {
            exposureTracker.onAttach();
        }
        attachTopButton();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The go-top button is kept on detach; only the tracker is told.
        super.onDetachedFromWindow();
        if (exposureTracker != null) {
            exposureTracker.onDetach();

        }
    }

    // Ignored until bindNode has created the tracker.
    public void setUseNewTrack(boolean use) {
        if (exposureTracker != null) {
            exposureTracker.setNewTrack(use);
        }
    }

    // The host inflates the button only once; clicks go to onTopButtonClick.
    private void createTopButton() {
        if (topButton != null) {
            return;
        }
        LegoV8ListView self = this;
        this.topButton = LegoDependency.getHost().inflateGoTopView(this);

        this.topButton.setOnClickListener((clickView) -> {
            self.onTopButtonClick(clickView);
        });
    }

    // Runs only when isLoading() is false and sections exist. Starting from the last active
    // section, it searches again only when that section has left the viewport in the scroll
    // direction, then steps to the neighbor in that direction if that neighbor is fully in view.
    private void handleSectionChange(int scrollDirection, VirtualLayoutManager vlt) {

        if (!listEventListener.isLoading() && NullSafeOps.safeListSize(sections) != 0) {
            if (scrollDirection == 0) {
                return;
            }

            int firstVisible = vlt.findFirstVisibleItemPosition();
            int lastVisible = vlt.findLastVisibleItemPosition();

            // 用最近一个的找，不用从头找一遍
            int activeIndex = -1;

            if (lastActiveIndex >= 0) {
                activeIndex = lastActiveIndex;
                Section lastActiveSection = NullSafeOps.safeListGet(sections, lastActiveIndex);

                // Scrolling down, the old section is gone when its last item is above the first
                // visible one, or is that item with its bottom above sectionChangeOffset; e.g.
                // offset 100 and bottom 80 mean gone.
                boolean activeEndNoVisible = (lastActiveSection.endPosition < firstVisible);
                if (lastActiveSection.endPosition == firstVisible) {
                    View endChild = recyclerView.getLayoutManager() != null ? recyclerView.getLayoutManager().findViewByPosition(lastActiveSection.endPosition) : null;
                    if (endChild != null) {
                        activeEndNoVisible = endChild.getBottom() < sectionChangeOffset;
                    }
                }

                // Scrolling up, the old section is gone once its first item lies below the last
                // visible one.
                boolean activeStartOverVisible = (lastActiveSection.startPosition > lastVisible);

                if (scrollDirection > 0 && activeEndNoVisible) {
                    activeIndex = findSectionIndex(scrollDirection, firstVisible, lastVisible);
                }

                if (scrollDirection < 0 && activeStartOverVisible) {
                    activeIndex = findSectionIndex(scrollDirection, firstVisible, lastVisible);
                }
                //下滑 可能的情况 使用nextSection ， lastVisible < activeSection startPosition ， activeSection endPositon 在有效偏移量下小于 portViewPort
                //上滑 可能的情况 使用prevSection， firstVisible > activeSection endPositon,
                if (activeIndex >= 0) {
                    // scrollDirection is 1 or -1 here, so this picks the neighbor in the scroll
                    // direction; e.g. active 2 scrolling down checks 3.
                    int nextSectionIndex = scrollDirection + activeIndex;
                    boolean canSwitchToAdjacent = isSectionInView(nextSectionIndex, vlt);
                    activeIndex = canSwitchToAdjacent ? nextSectionIndex : activeIndex;
                }
            } else {
                activeIndex = findSectionIndex(scrollDirection, firstVisible, lastVisible);
            }
            // Only a change of section calls showMessage, so scroll events within one section
            // report nothing.
            if (activeIndex >= 0 && activeIndex != lastActiveIndex) {
                Section activeSection = NullSafeOps.safeListGet(sections, activeIndex);
                listEventListener.showMessage(activeSection.title);
                lastActiveIndex = activeIndex;
            }

        }
    }

    // A section is in view only if all its items fall within the completely visible range; if it
    // starts exactly at the first fully visible item, that item's top must also be at least
    // sectionChangeOffset. Out-of-range indices return false, so callers can pass activeIndex plus
    // or minus 1 at the ends.
    private boolean isSectionInView(int sectionIndex, VirtualLayoutManager lm) {
        boolean sectionVisible = false;
        if (sectionIndex >= 0 && sectionIndex < NullSafeOps.safeListSize(sections)) {
            int firstFullVisible = lm.findFirstCompletelyVisibleItemPosition();
            int lastFullVisible = lm.findLastCompletelyVisibleItemPosition();
            Section nextSection = NullSafeOps.safeListGet(sections, sectionIndex);
            sectionVisible = nextSection.startPosition >= firstFullVisible && nextSection.endPosition <= lastFullVisible;
            if (sectionVisible && nextSection.startPosition == firstFullVisible) {
                View startChild = recyclerView.getLayoutManager() != null ? recyclerView.getLayoutManager().findViewByPosition(nextSection.startPosition) : null;
                sectionVisible = startChild != null && startChild.getTop() >= sectionChangeOffset;
            }
        }
        return sectionVisible;
    }


    // Scans forward from the first section when scrolling down and backward from the last when
    // scrolling up, returning the first overlapping one or -1. It is only called with 1 or -1,
    // since handleSectionChange returns early on 0.
    private int findSectionIndex(int scrollDirection, int firstVisible, int lastVisible) {
        int activeIndex = -1;
        int start = scrollDirection > 0 ? 0 : NullSafeOps.safeListSize(sections) - 1;
        int end = scrollDirection > 0 ? NullSafeOps.safeListSize(sections) : -1;
        for (int i = start; i != end; i += scrollDirection) {
            boolean visible = isSectionOverlapping(i, firstVisible, lastVisible);
            if (visible) {
                activeIndex = i;
                break;
            }
        }
        return activeIndex;
    }

    //判断 sectionStart < sectionEnd endPosition == firstVisible 允许有效偏移量 或者 两个范围
    private boolean isSectionOverlapping(int sectionIndex, int firstVisible, int lastVisible) {
        boolean sectionOverlap = false;
        if (sectionIndex >= 0 && sectionIndex < NullSafeOps.safeListSize(sections)) {
            Section nextSection = NullSafeOps.safeListGet(sections, sectionIndex);
            // Ranges intersect when neither lies wholly past the other; e.g. section 5..9 and
            // visible 8..15 overlap.
            sectionOverlap = nextSection.startPosition <= lastVisible && nextSection.endPosition >= firstVisible;

            if (sectionOverlap && nextSection.endPosition == firstVisible) {
                View endChild = recyclerView.getLayoutManager() != null ? recyclerView.getLayoutManager().findViewByPosition(nextSection.endPosition) : null;
                // A section ending exactly on the first visible item counts only if that item's
                // bottom reaches sectionChangeOffset.
                sectionOverlap = endChild != null && endChild.getBottom() >= sectionChangeOffset;
            }
        }
        return sectionOverlap;
    }

    private void attachTopButton() {

        createTopButton();

        // The host applies topViewOffset as the button's margin on every attach.
        LegoDependency.getHost().adjustGoTopMargin(getContext(), topButton, topViewOffset);
    }

    private void setTopButtonVisible(boolean visible) {
        // Before the first attach topButton is null, so scroll events change nothing.
        if (topButton == null || !showTopButton) {
            return;
        }
        if (visible && topButton.getVisibility() != VISIBLE) {
            NullSafeOps.safeSetViewVisibility(topButton, VISIBLE);
        } else if (!visible && topButton.getVisibility() != GONE) {
            NullSafeOps.safeSetViewVisibility(topButton, GONE);
        }
    }


    // Builds sections only once hasMore() is false; otherwise the old table and lastActiveIndex
    // stay. Each non-empty cell id opens a section titled with that id, running to the item before
    // the next id. Example: ids [a, "", "", b, ""] give a 0..2 and b 3..4; items before the first
    // id belong to no section.
    private void rebuildSections() {
        if (listEventListener.hasMore()) {
            return;
        }
        sections.clear();
        // Old indices no longer refer to the same sections, so the active index resets with the
        // table.
        lastActiveIndex = -1;
        List<String> cellIds = v8Engine.getCellIds();
        List<Integer> sectionStartPositionList = new ArrayList<>();
        for (int i = 0; i < NullSafeOps.safeListSize(cellIds); i++) {
            String cellId = NullSafeOps.safeListGet(cellIds, i);
            if (!TextUtils.isEmpty(cellId)) {
                // position用来做联动的
                sectionStartPositionList.add(i);
            }
        }
        if (NullSafeOps.safeListSize(sectionStartPositionList) <= 0) {
            return;
        }
        for (int i = 0; i < NullSafeOps.safeListSize(sectionStartPositionList); i++) {
            if (i < NullSafeOps.safeListSize(sectionStartPositionList) - 1) {
                int start = UnboxGuard.unboxInteger(NullSafeOps.safeListGet(sectionStartPositionList, i));
                int end = UnboxGuard.unboxInteger(NullSafeOps.safeListGet(sectionStartPositionList, i + 1)) - 1;
                String title = NullSafeOps.safeListGet(cellIds, start);
                Section section = new Section(start, end, title);
                sections.add(section);
            } else {
                int start = UnboxGuard.unboxInteger(NullSafeOps.safeListGet(sectionStartPositionList, i));
                int end = NullSafeOps.safeListSize(cellIds) - 1;
                String title = NullSafeOps.safeListGet(cellIds, start);
                Section section = new Section(start, end, title);
                sections.add(section);
            }

        }

    }

    // Walks up to the nearest NestedScrollingParent, caches it in scrollParent and checks that its
    // scrollY is 0; with no such ancestor the list counts as at top.
    private boolean isParentAtTop() {
        if (scrollParent != null) {
            return scrollParent.getScrollY() == 0;
        } else {
            ViewParent parent = this.getParent();
            while (parent != null) {
                if (parent instanceof android.support.v4.view.NestedScrollingParent) {
                    break;
                }
                parent = parent.getParent();
            }
            if (parent instanceof android.support.v4.view.NestedScrollingParent && parent instanceof View) {
                scrollParent = (View) parent;
                return scrollParent.getScrollY() == 0;
            }
            return true;
        }
    }

    // Jumps to item 0 and hides the button at once instead of waiting for a scroll event, then
    // tells listEventListener to hideLoading.
    private void onTopButtonClick(View clickView) {
        scrollToTop();
        setTopButtonVisible(false);
        listEventListener.hideLoading();
    }

    public void setTopViewOffset(int topViewOffset) {
        this.topViewOffset = topViewOffset;
    }

    public void setShowScrollBar(boolean show) {
        recyclerView.setVerticalScrollBarEnabled(show);
    }

    public void setShowTopViewPosition(int position) {
        this.showTopViewPosition = position;
    }

    public void setShowTopButton(boolean show) {
        this.showTopButton = show;
    }

    public void setSectionChangeOffset(int offset) {
        this.sectionChangeOffset = offset;
    }

    // Seeds where handleSectionChange starts its search; -1 forces a full search on the next
    // scroll.
    public void setLastActiveIndex(int sectionIndex) {
        this.lastActiveIndex = sectionIndex;
    }

    public void setPositionChangeListener(LegoPtrHeader.PositionChangeListener listener) {
        // Does nothing when no refresh header was created in bindNode.
        if (ptrHeader != null) {
            ptrHeader.setPositionChangeListener(listener);
        }
    }
}
