/*
 * Keeps a mutable record of one page in the app's page stack: type, id, title, hash, URL, route
 * path list, SN, mask flag and optional nested tab pages keyed by index. Equality and hashing rest
 * solely on page_hash. Fields arrive through the two setProperty overloads keyed by the KEY_
 * constants, and only a changed non-null SN pushes the page to PageStackManager. The
 * checkPageStrategy methods match this page against a route (compared with the URL path minus its
 * leading slash), a page type or a path list, and getTabIndex reuses the route-or-type check to
 * pick a tab.
 */
package com.valdanor.pinduoduo.entity;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.pagestack.PageStackManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PageStack {
    public static final int KEY_PAGE_TYPE = 0;
    public static final int KEY_PAGE_ID = 1;
    public static final int KEY_PAGE_TITLE = 2;
    public static final int KEY_PAGE_HASH = 3;
    public static final int KEY_PAGE_URL = 4;
    /**
     * 页面route路径
     */
    public static final int KEY_PAGE_ROUTE_PATH = 5;
    /**
     * 当前页面SN
     */
    public static final int KEY_PAGE_SN = 6;

    /**
     * Read by the int overload of setProperty, where a value of 1 sets the mask and any other
     * value clears it.
     */
    public static final int KEY_PAGE_MASK = 7;

    public String page_type;
    public String page_id;
    public String page_title;
    /**
     * This hash is the page's whole identity: two PageStack objects with the same page_hash are
     * equal whatever their URL or type.
     */
    public int page_hash;
    public String page_url;

    public long createTime;
    public long hideTime;
    public boolean finished;
    private String activityName;

    private List<String> pathList;
    public String mBusinessTag;

    private String pageSn;

    /**
     * Maps a tab index to that tab's own PageStack; putTab creates it on first use, and transient
     * keeps serializers that honor the modifier from writing it.
     */
    private transient SparseArray<PageStack> tabs;

    private boolean pageMask;  //标记遮罩


    /**
     * Because equals and hashCode read only page_hash, changing it through setProperty while the
     * page is a HashSet element or HashMap key strands the entry under its old hash.
     */
    @Override
    public int hashCode() {
        return page_hash;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof PageStack && ((PageStack) o).page_hash == page_hash;
    }

    /**
     * Sends this page to the PageStackManager singleton; setProperty calls it only when the SN
     * changes to a new non-null value.
     */
    public void notifyUpdate() {
        PageStackManager.getInstance().notifyPageUpdate(this);
    }

    /**
     * Keys with no case here, including the int-valued hash and mask keys, are ignored without
     * error.
     */
    public void setProperty(int key, String value) {
        switch (key) {
            case KEY_PAGE_TYPE:
                page_type = value;
                break;
            case KEY_PAGE_URL:
                page_url = value;
                break;
            case KEY_PAGE_TITLE:
                page_title = value;
                break;
            case KEY_PAGE_ID:
                page_id = value;
                break;
            case KEY_PAGE_SN:
                // Setting "a" then "a" again notifies once; setting null stores null without
                // notifying.
                if (value != null && !SafeCalls.stringEquals(value, this.pageSn)) {
                    this.pageSn = value;
                    notifyUpdate();
                } else {
                    this.pageSn = value;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hash and mask are the only keys this overload handles; setProperty(KEY_PAGE_MASK, 2) leaves
     * pageMask false.
     */
    public void setProperty(int key, int value) {
        if (key == KEY_PAGE_HASH) {
            this.page_hash = value;
        } else if (key == KEY_PAGE_MASK) {
            this.pageMask = value == 1;
        }
    }

    public List<String> getPathList() {
        // Returns the same list reference that setPathList stored.
        return pathList;
    }

    public void setPathList(List<String> pathList) {
        this.pathList = pathList;
    }

    public SparseArray<PageStack> getTabs() {
        return tabs;
    }

    public void setTabs(SparseArray<PageStack> tabs) {
        this.tabs = tabs;
    }

    /**
     * SparseArray.put replaces any tab already stored at the same index, and the returned array is
     * this page's own field.
     */
    public SparseArray<PageStack> putTab(int index, PageStack stack) {
        if (tabs == null) tabs = new SparseArray<>();
        tabs.put(index, stack);
        return tabs;
    }

    /**
     * Returns true when the route equals this page's URL path; otherwise it falls back to
     * comparing page types unless onlyCheckRoute is set, and a null type together with an empty
     * route always gives false.
     */
    public boolean checkPageStrategy(String pageType, String pageRoute, boolean onlyCheckRoute) {
        if (pageType == null && TextUtils.isEmpty(pageRoute)) {
            return false;
        }

        // Drops one leading slash so "/goods.html" and "goods.html" compare alike; the URL path
        // below is trimmed the same way.
        if (pageRoute != null && pageRoute.startsWith("/")) {
            pageRoute = SafeCalls.substring(pageRoute, 1);
        }

        // Example: a page_url whose path is /goods.html becomes "goods.html" and matches pageRoute
        // "/goods.html".
        if (!TextUtils.isEmpty(pageRoute) && !TextUtils.isEmpty(this.page_url)) {
            try {
                String path = Uri.parse(this.page_url).getPath();
                if (path != null && path.startsWith("/")) {
                    path = path.substring(1);
                }

                if (TextUtils.equals(path, pageRoute)) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }

        // TextUtils.equals treats two nulls as equal, so a null pageType with a route that fails
        // to match returns true for a page whose page_type is also null.
        if (!onlyCheckRoute) {
            return TextUtils.equals(this.page_type, pageType);
        } else {
            return false;
        }
    }


    /**
     * Unlike the three-argument version, an empty type on either side gives false, so two null
     * types never match.
     */
    public boolean checkPageStrategy(String pageType) {
        if (!TextUtils.isEmpty(pageType) && !TextUtils.isEmpty(this.page_type))
            return TextUtils.equals(pageType, this.page_type);
        return false;
    }

    public boolean checkPageStrategyPath(String path) {
        return checkPageStrategyPath(Collections.singletonList(path));
    }

    /**
     * True when any non-empty entry of this page's pathList equals any entry of the given list; a
     * null on either side gives false.
     */
    public boolean checkPageStrategyPath(List<String> entityPathList) {
        List<String> pathList = this.pathList;
        if (pathList != null && entityPathList != null) {
            Iterator iterator = SafeCalls.iterator(pathList);
            while (iterator.hasNext()) {
                String itemPath = (String) iterator.next();
                if (!TextUtils.isEmpty(itemPath)) {
                    Iterator checkIterator = SafeCalls.iterator(entityPathList);
                    while (checkIterator.hasNext()) {
                        String checkPath = (String) checkIterator.next();
                        if (SafeCalls.stringEquals(itemPath, checkPath)) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the position of the first matching tab in ascending key order, not the key given to
     * putTab: with tabs at keys 2 and 5 and a match at key 5, it returns 1.
     */
    public int getTabIndex(String pageType, String pageRoute) {
        if (this.tabs == null || this.tabs.size() == 0) {
            return 0;
        }

        for (int i = 0, size = tabs.size(); i < size; i++) {
            PageStack tabStack = tabs.valueAt(i);
            if (tabStack != null && tabStack.checkPageStrategy(pageType, pageRoute, false)) {
                return i;
            }
        }
        // No tabs and no match both return 0, the same as a match at the first position.
        return 0;
    }


    public String getPageType() {
        return page_type;
    }

    public String getPageId() {
        return page_id;
    }

    public String getPageTitle() {
        return page_title;
    }

    public int getPageHash() {
        return page_hash;
    }

    public String getPageUrl() {
        return page_url;
    }

    public String getPageSn() {
        return pageSn;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public boolean isMask() {
        return pageMask;
    }


    /**
     * Title and SN appear only when non-empty, pathList and tabs only when non-null; the tabs part
     * prints each nested PageStack through its own toString.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PageStack {");

        sb.append("activityName='" + activityName + "', "
                + "page_type='" + page_type + "', "
                + "page_url='" + page_url + "', "
                + "page_id='" + page_id + "', "
                + "page_hash=" + page_hash);
        if (!TextUtils.isEmpty(page_title)) {
            sb.append(", page_title='");
            sb.append(page_title);
            sb.append('\'');
        }
        if (pathList != null) {
            sb.append(", pathList=");
            sb.append(pathList);
        }
        if (!TextUtils.isEmpty(pageSn)) {
            sb.append(", pageSn='");
            sb.append(pageSn);
            sb.append('\'');
        }
        if (tabs != null) {
            sb.append(", tabs=");
            sb.append(tabs);
        }
        sb.append(", pageMask=").append(pageMask);

        sb.append("}");
        return sb.toString();
    }
}
