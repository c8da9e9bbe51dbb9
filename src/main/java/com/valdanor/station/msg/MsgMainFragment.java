package com.valdanor.station.msg;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.msg.adapter.MsgPagerAdapter;
import com.valdanor.station.msg.service.MsgService;
import com.valdanor.station.msg.widget.TabItemView;

import java.util.Map;

/**
 * Message page with two tabs, index 0 for messages and 1 for notes; tab state, pager position and
 * badges all use these indexes.
 */
public class MsgMainFragment extends PDDStationFragment implements MsgCountListener {
    private TabItemView messageTab, noteTab;
    private ViewPager viewPager;
    /**
     * Created at field time with this fragment as listener; init happens only once views exist, in
     * initListeners.
     */
    private MsgBadgePresenter presenter = new MsgBadgePresenter(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.i("MsgListFragment", "MsgListFragment onCreate");
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.station_fragment_msg_main, container, false);
        messageTab = (TabItemView) rootView.findViewById(R.id.tab_msg);
        noteTab = (TabItemView) rootView.findViewById(R.id.tab_note);
        viewPager = (ViewPager) rootView.findViewById(R.id.vp_pager);
        MsgPagerAdapter adapter = new MsgPagerAdapter();

        // Supplies the page params lazily, so the adapter sees the fragment's current pageParams
        // at each call rather than at creation.
        adapter.setParamsSupplier(new Supplier<Object>() {

            @Override
            public Object get() {
                return getExtraParams();
            }

            public Map<String, String> getExtraParams() {
                return MsgMainFragment.this.pageParams;
            }

        });
        viewPager.setAdapter(adapter);
        initListeners();
        return rootView;
    }

    private void initListeners() {
        messageTab.setOnClickListener(this::onMessageTabClick);
        noteTab.setOnClickListener(this::onNoteTabClick);

        // Keeps tab highlight in sync when the user swipes, and reports the exposure of each page.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                /**
                 * 埋点上报
                 */
                if (position == 0) {
                    setTabSelected(true);
                    EventTracker.track("6366167", getPageContext(), null, false);
                } else {
                    setTabSelected(false);
                    EventTracker.track("6366168", getPageContext(), null, false);
                }
            }
        });
        // Starts badge updates only after the tab views exist, since setBadge writes to them.
        presenter.init();
    }

    private void onMessageTabClick(View view) {
        setTabSelected(true);
        // Records the choice in the shared service before moving the pager; the page change
        // listener then fires the tracking event.
        MsgService.getInstance().setSelectedTab(0);
        viewPager.setCurrentItem(0, true);
    }

    private void onNoteTabClick(View view) {
        setTabSelected(false);
        MsgService.getInstance().setSelectedTab(1);
        viewPager.setCurrentItem(1, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes user info is present; a null here would throw.
        PLog.i("MsgListFragment", " uid: %s", AppSession.getInstance().getUserInfo().getUid());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unread counts are refreshed each time the page returns to the front, together with
        // exposure tracking.
        MsgService.getInstance().refreshUnreadCount();
        trackCurrentPage();
    }

    /**
     * Only indexes 0 and 1 are tracked; any other position reports nothing.
     */
    private void trackCurrentPage() {
        if (viewPager.getCurrentItem() == 0) {
            EventTracker.track("6366167", getPageContext(), null, false);
        } else if (viewPager.getCurrentItem() == 1) {
            EventTracker.track("6366168", getPageContext(), null, false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        /**
         * 页面可见上报埋点
         */
        if (!hidden) {
            trackCurrentPage();
        }
        if (!hidden) {
            MsgService.getInstance().refreshUnreadCount();
        }
    }

    private void setTabSelected(boolean isMsgTab) {
        messageTab.setSelect(isMsgTab);
        noteTab.setSelect(!isMsgTab);
    }

    @Override
    public void setBadge(int tabIndex, int count) {
        // Any index other than 0 is treated as the notes tab.
        if (tabIndex == 0) {
            messageTab.setBadgeCount(count);
        } else {
            noteTab.setBadgeCount(count);
        }
    }


    @Override
    public String getPageId() {
        return "110574";
    }
}
