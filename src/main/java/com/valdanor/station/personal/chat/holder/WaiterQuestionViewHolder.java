/*
 * Renders a robot help card: the robot avatar, optional description text, up to three icon
 * shortcuts, and tabs of course categories whose question rows can be paged. bind stores the
 * callback, message, message id and course tracking values in fields that the click handlers read
 * when they fire. Tab choice and page start are written back into the response's card content
 * (selectedIndex, pageIndex), so binding the same response again shows the same tab and page.
 * renderQuestions returns the index where the next page starts, and the holder keeps it for the
 * expand button.
 */
package com.valdanor.station.personal.chat.holder;

import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.glide.CircleTransform;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.personal.chat.Message.bean.ChatAction;
import com.valdanor.station.personal.chat.Message.bean.ChatConfig;
import com.valdanor.station.personal.chat.Message.bean.CourseCardResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WaiterQuestionViewHolder extends TimeHolder {

    private final ImageView avatar;
    private final TextView description;
    private final ViewGroup firstCard;
    private final ViewGroup secondCard;
    private final ViewGroup thirdCard;
    private final ViewGroup[] cards;
    private final TabLayout tabLayout;
    private final View tabContainer;
    private final ViewGroup questionList;
    private final View expandButton;

    /**
     * Set on each bind and read when a question row is clicked, so clicks report to the callback
     * from the latest bind.
     */
    private ResultCallback<ChatAction> listener;
    private final LayoutInflater inflater;
    /**
     * Track values from the response are replaced on each bind, so keys from an earlier bind do
     * not carry over.
     */
    private final Map<String, String> extras = new HashMap<>();

    /**
     * Read when a question row is clicked, for its bizContext.
     */
    private Message message;

    /**
     * Holds the start index of the next question page, not a tab position.
     */
    private int selectedIndex;

    /**
     * The tab whose questions are shown; the expand button pages through this tab.
     */
    private CourseCardResponse.CourseSortTab currentTab;

    private String msgId;

    public WaiterQuestionViewHolder(View itemView) {
        super(itemView);
        timeView = itemView.findViewById(R.id.tv_msg_time);
        avatar = itemView.findViewById(R.id.msg_waiter_avatar_image);
        description = itemView.findViewById(R.id.tv_rate_title);
        firstCard = itemView.findViewById(R.id.common_question_first_item);
        secondCard = itemView.findViewById(R.id.common_question_second_item);
        thirdCard = itemView.findViewById(R.id.common_question_third_item);
        cards = new ViewGroup[]{firstCard, secondCard, thirdCard};
        tabLayout = itemView.findViewById(R.id.waiter_question_tab);
        tabContainer = itemView.findViewById(R.id.waiter_question_tab_panel);
        questionList = itemView.findViewById(R.id.waiter_question_list);
        expandButton = itemView.findViewById(R.id.waiter_question_change_button);
        inflater = LayoutInflater.from(itemView.getContext());
    }


    // Shows tab.count questions starting at index, wrapping around the list; returns the next start index.
    private int renderQuestions(CourseCardResponse.CourseSortTab tab, int index) {
        // Old rows are always removed. If the tab is null or empty, or its first course is null,
        // the list stays empty.
        questionList.removeAllViews();
        if (tab != null && tab.courseList != null && NullSafeOps.safeListSize(tab.courseList) > 0 && NullSafeOps.safeListGet(tab.courseList, 0) != null) {
            // Picks tab.count courses starting at index and wraps to 0 at the end. With 5 courses,
            // count 3 and index 4, it takes courses 4, 0 and 1 and returns 2. With 2 courses and
            // count 3 from 0, it takes 0, 1, 0 and returns 1. A null entry still advances index
            // but does not count.
            List<CourseCardResponse.CourseItem> courseList = new ArrayList<>(tab.count);

            while(NullSafeOps.safeListSize(courseList) < tab.count) {
                if(index >= NullSafeOps.safeListSize(tab.courseList)) {
                    index = 0;
                }
                CourseCardResponse.CourseItem item = NullSafeOps.safeListGet(tab.courseList, index);
                if(item != null) {
                    courseList.add(item);
                }
                index++;
            }


            Iterator<CourseCardResponse.CourseItem> iterator = NullSafeOps.safeListIterator(courseList);
            while(iterator.hasNext()) {
                final CourseCardResponse.CourseItem item = iterator.next();
                if(item == null) {
                    continue;
                }
                // The row is inflated without attaching it and then added explicitly, so
                // questionList's layout params are applied.
                View view = inflater.inflate(R.layout.chat_waiter_question_item, questionList, false);
                questionList.addView(view);
                TextView title = view.findViewById(R.id.tv_question);
                NullSafeOps.safeSetText(title, item.courseName);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The "course_detail" action carries the course name in imageUrl and the
                        // message id in videoUrl. Its extras map holds the ids as number strings,
                        // the name and the message's bizContext.
                        ChatAction action = new ChatAction("course_detail");
                        action.imageUrl = item.courseName;
                        action.videoUrl = msgId;

                        HashMap<String, Object> map = new HashMap<>(4);
                        NullSafeOps.safeHashMapPut(map,"courseSortId", NumberUtils2.toNumberString(item.courseSortId));
                        NullSafeOps.safeHashMapPut(map,"courseId",NumberUtils2.toNumberString(item.courseId));
                        NullSafeOps.safeHashMapPut(map,"courseName", item.courseName);
                        NullSafeOps.safeHashMapPut(map,"bizContext",message.getMessageExt().bizContext);

                        action.extras = map;

                        if(listener != null) {
                            listener.accept(action);
                        }


                        // A second "track" action follows course_detail. course_id is put before
                        // the response's course tracking values, so an "course_id" key among those
                        // values replaces it.
                        ChatAction track = new ChatAction("track");
                        track.trackInfo = new HashMap<>();
                        NullSafeOps.safeMapPut(track.trackInfo, "course_id", item.courseId);
                        track.trackInfo.putAll(extras);
                        track.handled = true;
                        if (listener != null) {
                            listener.accept(track);
                        }
                    }
                });
            }
        }

        // The expand button follows the tab's pageEnable flag and is hidden when there is no tab.
        if(tab != null &&  tab.pageEnable) {
            NullSafeOps.safeSetViewVisibility(expandButton, View.VISIBLE);
        } else {
            NullSafeOps.safeSetViewVisibility(expandButton, View.GONE);
        }

        // When nothing was rendered, the start index comes back unchanged.
        return index;
    }

    public void bind(ChatConfig chatConfig,
                     final CourseCardResponse response,
                     Message message,
                     final ResultCallback<ChatAction> callback) {
        if (response == null || response.data == null || response.data.content == null) {
            return;
        }
        this.listener = callback;
        this.message = message;
        this.msgId = message.getMsgId();
        // Cleared first so tracking keys from an earlier response are not sent with this one.
        extras.clear();
        if (response.data.content.courseTrackInfo != null) {
            extras.putAll(response.data.content.courseTrackInfo);
        }
        // This card uses the config's robotAvatar, not the avatar the other holders load.
        GlideUtils.with(itemView.getContext()).load(chatConfig.robotAvatar)
                .transform(new CircleTransform(itemView.getContext()))
                .into(avatar);

        final CourseCardResponse.CourseCardContent cardContent = response.data.content;

        if(!TextUtils.isEmpty(cardContent.content)) {
            NullSafeOps.safeSetText(description, cardContent.content);
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }

        // All three shortcut cards are cleared so cards past the new icon list show nothing and do
        // nothing when tapped.
        for (ViewGroup card : cards) {
            card.setOnClickListener(null);
            ((ImageView) card.getChildAt(0)).setImageDrawable(null);
            ((TextView) card.getChildAt(1)).setText("");
        }
        if (cardContent.iconList != null) {
            for (int index = 0; index < NullSafeOps.safeListSize(cardContent.iconList) && index < 3; index++) {
                final CourseCardResponse.CourseIcon icon = NullSafeOps.safeListGet(cardContent.iconList, index);
                if(icon != null) {
                    ImageView imageView = (ImageView) cards[index].getChildAt(0);
                    // On displays shorter than 1000 pixels the icon is set to a 40dp square;
                    // otherwise its layout params are left unchanged.
                    if (ScreenUtil.getDisplayHeight() < 1000) {
                        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                        layoutParams.width = layoutParams.height = ScreenUtil.dip2px(40f);
                        imageView.setLayoutParams(layoutParams);
                    }
                    TextView textView = (TextView) cards[index].getChildAt(1);
                    GlideUtils.with(itemView.getContext()).load(icon.iconUrl).centerCrop().into(imageView);
                    NullSafeOps.safeSetText(textView, icon.name);
                    cards[index].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Navigation happens on every tap. The track action is sent only when
                            // the icon has trackInfo; it carries the "page_el_sn" value in
                            // imageUrl and goes to the callback from this bind, not to the
                            // listener field.
                            RouteNavigator.getInstance().navigateByUrl(itemView.getContext(), icon.link);
                            ChatAction action = new ChatAction("track");
                            if (icon.trackInfo != null) {
                                action.imageUrl = (String) NullSafeOps.safeMapGet(icon.trackInfo, "page_el_sn");
                                action.handled = true;
                                callback.accept(action);
                            }
                        }
                    });
                }
            }
        }

        if (cardContent.courseSortList != null && NullSafeOps.safeListSize(cardContent.courseSortList) > 0) {
            NullSafeOps.safeSetViewVisibility(tabContainer, View.VISIBLE);
            // Old listeners are removed before the tabs are rebuilt and before the stored tab is
            // selected. That way adding tabs and calling select() do not trigger rendering, and
            // the initial render happens once, further down.
            tabLayout.clearOnTabSelectedListeners();
            tabLayout.removeAllTabs();
            Iterator<CourseCardResponse.CourseSortTab> iterator = NullSafeOps.safeListIterator(cardContent.courseSortList);
            while(iterator.hasNext()) {
                CourseCardResponse.CourseSortTab tab = iterator.next();
                // Tab positions are used as courseSortList indexes below, which lines up only
                // while the list holds no null entries.
                if(tab == null) {
                    continue;
                }
                TabLayout.Tab tabCon = tabLayout.newTab();
                tabCon.setText(tab.courseSortName);
                tabLayout.addTab(tabCon);
            }

            // getTabAt returns null for an index outside the tabs, in which case no tab is
            // selected explicitly.
            TabLayout.Tab tab = tabLayout.getTabAt(cardContent.selectedIndex);
            if(tab != null) {
                tab.select();
            }
            tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener<TabLayout.Tab>() {
                @Override
                public void onTabSelected(TabLayout.Tab e1) {
                    int index = e1.getPosition();
                    cardContent.selectedIndex = index;
                    if (index < NullSafeOps.safeListSize(cardContent.courseSortList)) {
                        currentTab = NullSafeOps.safeListGet(cardContent.courseSortList, index);
                        cardContent.pageIndex = 0;
                        selectedIndex = renderQuestions(currentTab, 0);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab e1) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab e1) {

                }
            });
            // The first render starts at the stored pageIndex, so rebinding the same response
            // shows the page the user last saw.
            currentTab = NullSafeOps.safeListGet(cardContent.courseSortList,cardContent.selectedIndex);
            selectedIndex = renderQuestions(currentTab, cardContent.pageIndex);

            // Paging saves the current page's start index into pageIndex and then renders from the
            // index the last render returned. With 5 courses and count 3, the first page starts at
            // 0 and returns 3; one tap stores 3, shows courses 3, 4 and 0, and leaves 1 as the
            // next start.
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cardContent.pageIndex = selectedIndex;
                    selectedIndex = renderQuestions(currentTab, selectedIndex);

                    // The button's track action is sent only when buttonTrackInfo is present.
                    if(response.data.content.buttonTrackInfo != null) {
                        ChatAction action = new ChatAction("track");
                        action.trackInfo = new HashMap<>();
                        action.trackInfo.putAll(response.data.content.buttonTrackInfo);
                        action.handled = true;
                        if (listener != null) {
                            listener.accept(action);
                        }
                    }
                }
            });
        } else {
            // With no course categories the whole tab panel is hidden, and the tabs and expand
            // listener keep their previous state.
            NullSafeOps.safeSetViewVisibility(tabContainer, View.GONE);
        }
    }
}
