/*
 * Drives a pickup-task list screen inside a host activity. It pages task data from a backend list
 * endpoint into a LoadMoreAdapter and lets the user select tasks to remove or sign for. Loaded
 * pages accumulate in the shared taskResult, whose aggregateList feeds the outer list. Each task
 * row holds a nested list: one header row plus one row per package. Selection state lives on the
 * entity objects, and every change goes through SelectionListener, which redraws the footer and
 * the whole list. Removing and signing post the selected site order numbers, then reload from page
 * one.
 */
package com.valdanor.station.rural_scan_component.take;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural.foundation.Utils.RuralBaseUtils;
import com.valdanor.station.rural.foundation.entity.SignerListEntity;
import com.valdanor.station.rural_scan_component.pop.dialog.SignerListDialog;
import com.valdanor.station.uikit.BottomOffsetDecoration;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.drakeet.multitype.ItemViewBinder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns no layout of its own: every view is looked up by id in the activity passed in, so that
 * activity must already have set a content view containing all these ids.
 */
public class RuralTakeTaskHolder
    implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
  FragmentActivity activity;
  SwipeRefreshLayout refreshLayout;
  RecyclerView recyclerView;
  LoadMoreAdapter listAdapter;
  ImageView selectAllIcon;
  TextView selectedCountText, removeButton, signerButton, selectAllText;

  private final String tag = "RuralTakeTaskHolder";
  /**
   * Copied from the last successful response and passed to the adapter to enable or disable
   * load-more; false until the first page arrives.
   */
  private boolean hasMore = false;
  /**
   * Page requested by the latest loadTasks call; it is advanced before the request goes out and
   * stepped back by revertFailedLoad when that request fails.
   */
  private int pageNo = 1;
  /**
   * Only takes effect through setEditMode, which ignores changes until taskResult exists; it
   * controls the footer and the check icons in the rows.
   */
  private boolean editMode;

  /**
   * Single accumulated result across all loaded pages; null until the first successful load, and
   * replaced outright on every reset load.
   */
  RuralTakeTaskEntity.Result taskResult;
  SelectionListener selectionListener;

  View bottomBar;
  TextView titleText;

  public RuralTakeTaskHolder(FragmentActivity activity) {
    this.activity = activity;
    refreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
    recyclerView = (RecyclerView) activity.findViewById(R.id.rl_list);
    selectAllIcon = (ImageView) activity.findViewById(R.id.iv_check);
    selectedCountText = (TextView) activity.findViewById(R.id.tv_select_count);
    removeButton = (TextView) activity.findViewById(R.id.tv_remove_btn);
    signerButton = (TextView) activity.findViewById(R.id.tv_sign_btn);
    bottomBar = activity.findViewById(R.id.ll_footer);
    titleText = (TextView) activity.findViewById(R.id.title_id);

    refreshLayout.setOnRefreshListener(this);
    selectAllIcon.setOnClickListener(this);
    selectAllText = (TextView) activity.findViewById(R.id.tv_select_all);
    selectAllText.setOnClickListener(this);
    removeButton.setOnClickListener(this);
    signerButton.setOnClickListener(this);
    setupViews();
  }

  /**
   * Reset loads go back to page 1; load-more loads move to the next page. Because pageNo changes
   * before the request, every failure path must call revertFailedLoad with the same reset flag.
   */
  private void loadTasks(final boolean reset) {
    if (reset) {
      pageNo = 1;
    } else {
      pageNo++;
    }
    Logger.i(tag, "refresh");

    HashMap<String, Object> request = new HashMap<>();
    NullSafeOps.safeMapPut(request, "page_no", pageNo);
    RequestUtil.postJsonMap("/logistics/codelivery/package/take_task/list", null, request, new JsonCallback<RuralTakeTaskEntity>() {
      @Override
      public void onSuccess(int statusCode, RuralTakeTaskEntity entity) {
        super.onSuccess(statusCode, entity);
        if (entity == null) {
          revertFailedLoad(reset);
          return;
        }
        RuralGlobalToastUtils.showToast(entity, activity);
        if (!entity.success || entity.result == null) {
          revertFailedLoad(reset);
          return;
        }
        Logger.i("RuralTakeTaskHolder", "refresh success");
        // On a reset, or when nothing was loaded yet, the new result replaces the old one.
        // Otherwise the new page's tasks are appended and total and hasMore are taken from the
        // latest page.
        if (reset || RuralTakeTaskHolder.this.taskResult == null) {
          RuralTakeTaskHolder.this.taskResult = entity.result;
        } else {
          RuralTakeTaskHolder.this.taskResult.total = entity.result.total;
          RuralTakeTaskHolder.this.taskResult.hasMore = entity.result.hasMore;
          if (RuralTakeTaskHolder.this.taskResult.taskList == null) {
            RuralTakeTaskHolder.this.taskResult.taskList = entity.result.taskList;
          } else if (entity.result.taskList != null) {
            RuralTakeTaskHolder.this.taskResult.taskList.addAll(entity.result.taskList);
          }
        }
        hasMore = RuralTakeTaskHolder.this.taskResult.hasMore;
        // initData runs on the merged result before aggregateList is handed to the adapter.
        taskResult.initData();
        if (listAdapter != null) {
          listAdapter.setItems(RuralTakeTaskHolder.this.taskResult.aggregateList);
          listAdapter.setLoadFinished(true);
          listAdapter.setLoadMoreEnabled(hasMore);
        }
        // Title shows the server's total, not the number of rows loaded so far.
        NullSafeOps.safeSetText(titleText, "取件任务" + "(" + RuralTakeTaskHolder.this.taskResult.total + ")");
        // Safe to call because setupViews assigns selectionListener before its first loadTasks
        // call. It refreshes the footer count and rebinds every row.
        selectionListener.onSelectionChanged();
      }

      @Override
      public void onFailure(int errorCode, String msg) {
        super.onFailure(errorCode, msg);
        ToastUtil.showShort(msg);
        Logger.i("RuralTakeTaskHolder", "refresh failed: " + msg);
        revertFailedLoad(reset);
      }
    });
  }

  /**
   * Undoes the page advance of a failed load-more, e.g. pageNo 3 becomes 4 for the request and
   * returns to 3 on failure, so the next attempt asks for page 4 again. It also clears the
   * adapter's loading state so load-more can trigger again.
   */
  private void revertFailedLoad(boolean reset) {
    if (!reset) {
      pageNo--;
    }
    if (listAdapter != null) {
      listAdapter.setLoadFinished(true);
    }
  }


  private void showRemoveDialog() {
    StandardNormalDialog dialog = new StandardNormalDialog();
    dialog.setContent("移除任务", "移除后，将不再展示移除的任务信息", "移除", "取消");
    dialog.show(activity.getSupportFragmentManager(), "RuralTakeDialog");
    // The listener is attached after show; confirmRemove returns true.
    dialog.setListener(this::confirmRemove);
  }


  /**
   * Sends every selected site order number in one request; a success reloads from page one, while
   * any failure leaves list and selection unchanged.
   */
  private void removeTasks() {
    Logger.i("RuralTakeTaskHolder", "removeTask");
    if (taskResult == null) {
      Logger.i("RuralTakeTaskHolder", "result is null, just return");
      updateSelectionView();
      return;
    }
    List<String> itemList = taskResult.getSelectSiteOrderSns();
    HashMap<String, Object> request = new HashMap<>();
    NullSafeOps.safeMapPut(request, "site_order_sn_list", itemList);
    RequestUtil.postJsonMap("/logistics/codelivery/package_manage/remove/take_task_list", null, request, new JsonCallback<StationBaseHttpEntity>() {
      @Override
      public void onSuccess(int statusCode, StationBaseHttpEntity entity) {
        super.onSuccess(statusCode, entity);
        if (entity == null) {
          return;
        }
        RuralGlobalToastUtils.showToast(entity, activity);
        if (!entity.success) {
          return;
        }
        Logger.i("RuralTakeTaskHolder", "remove success");
        // The reset reload replaces taskResult, so removed tasks drop out of the list.
        loadTasks(true);

      }

      @Override
      public void onFailure(int errorCode, String msg) {
        super.onFailure(errorCode, msg);
        ToastUtil.showShort(msg);
        Logger.i("RuralTakeTaskHolder", "refresh failed: " + msg);
      }
    });
  }

  /**
   * Footer shows only when data exists and edit mode is on. The select-all icon is unchecked
   * whenever there is no data or isSelectAll is false.
   */
  private void updateSelectionView() {
    if (taskResult != null && editMode) {
      NullSafeOps.safeSetVisibility(bottomBar, View.VISIBLE);
    } else {
      NullSafeOps.safeSetVisibility(bottomBar, View.GONE);
    }
    if (taskResult != null) {
      // Count text is left untouched while taskResult is null.
      NullSafeOps.safeSetText(selectedCountText, SafeCalls.formatSafely("已选%d单", taskResult.getSelectCount()));
    }
    if (taskResult == null || !taskResult.isSelectAll) {
      selectAllIcon.setImageResource(R.drawable.icon_un_check);
    } else {
      selectAllIcon.setImageResource(R.drawable.icon_had_check);
    }
  }


  private boolean confirmRemove() {
    removeTasks();
    return true;
  }

  /**
   * Order matters: selectionListener must exist before TaskAdapter captures it and before
   * loadTasks, whose success callback calls it.
   */
  private void setupViews() {
    selectionListener = new SelectionListener() {
      @Override
      public void onSelectionChanged() {
        updateSelectionView();
        // Rebinds the whole outer list, since a single tap can change a header row, package rows
        // and select-all state together.
        listAdapter.notifyDataSetChanged();

      }
    };
    listAdapter = new LoadMoreAdapter();
    listAdapter.setOnLoadMoreListener(new LoadMoreAdapter.OnLoadMoreListener() {
      @Override
      public void onLoadMore() {
        loadTasks(false);
      }
    });
    listAdapter.registerItemAdapter(RuralTakeTaskEntity.TaskItem.class, new TaskAdapter(selectionListener));
    listAdapter.attachToRecyclerView(recyclerView);
    recyclerView.setAdapter(listAdapter);
    // hasMore is still false here, so load-more stays off until the first page reports more.
    listAdapter.setLoadMoreEnabled(hasMore);

    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
    recyclerView.setLayoutManager(linearLayoutManager);

    recyclerView.addItemDecoration(new BottomOffsetDecoration(ScreenUtil.dip2px(8.0F)));

    updateSelectionView();

    // Starts the first page load as soon as the holder is built.
    loadTasks(true);
  }

  /**
   * Reloads only after a first load has succeeded, so it never starts a request before data
   * exists.
   */
  public void refreshIfLoaded() {
    if (taskResult != null) {
      loadTasks(true);
    }
  }

  @Override
  public void onClick(View v) {
    // Remove and sign both require at least one selected package and show a toast otherwise.
    if (v.getId() == R.id.tv_remove_btn) {
      if (taskResult == null || taskResult.getSelectCount() == 0) {
        ToastUtil.showShort("请先选中包裹");
        return;
      }
      showRemoveDialog();
    } else if (v.getId() == R.id.tv_sign_btn) {
      if (taskResult == null || taskResult.getSelectCount() == 0) {
        ToastUtil.showShort("请先选中包裹");
        return;
      }
      showSignerDialog();
    } else if (v.getId() == R.id.iv_check || v.getId() == R.id.tv_select_all) {
      //全选
      if (taskResult == null || taskResult.taskList == null
          || NullSafeOps.safeListSize(taskResult.taskList) == 0) {
        Logger.i("RuralTakeTaskHolder", "result is null, just return");
        updateSelectionView();
        return;
      }
      // Select-all toggles: when everything is already selected it clears all. Otherwise it
      // selects up to the limit, warning first when moreThanLimit reports that not all tasks fit.
      if (taskResult.isSelectAll) {
        taskResult.selectAll(false);
      } else {
        if (taskResult.moreThanLimit()) {
          ToastUtil.showShort("任务过多，已为您选中前" + RuralTakeTaskEntity.SelectCountManager.maxSelectSize + "项");
        }
        taskResult.selectAll(true);
      }
      selectionListener.onSelectionChanged();
    }
  }

  /**
   * Fetches the signer list first, and only builds the dialog once that request succeeds with a
   * non-null result; a failure shows nothing.
   */
  private void showSignerDialog() {
    RequestUtil.postForm("/logistics/codelivery/setting/signer/list", null, new HashMap<>(), new JsonCallback<SignerListEntity>() {
      @Override
      public void onSuccess(int statusCode, SignerListEntity entity) {
        super.onSuccess(statusCode, entity);
        if (entity == null) {
          return;
        }
        RuralGlobalToastUtils.showToast(entity, activity);
        if (entity.result == null) {
          return;
        }
        SignerListDialog dialog = new SignerListDialog();
        dialog.setData(entity.result.signerInfoList, new SignerListDialog.SignerSelectListener() {
          @Override
          public void onSignerSelected(String signer) {
            HashMap<String, Object> request = new HashMap<>();
            NullSafeOps.safeMapPut(request, "signer_name", signer);
            // Reads the selection at the moment a signer is picked, not when the dialog opened.
            List<String> itemList = taskResult.getSelectSiteOrderSns();
            List<JSONObject> jsonItemList = new ArrayList<>();
            try {
              // Wraps each non-empty site order number in its own JSON object; empty or null
              // entries are skipped.
              Iterator iterator = NullSafeOps.safeIterator(itemList);
              while (iterator.hasNext()) {
                String siteOrderSn = (String) iterator.next();
                if (!TextUtils.isEmpty(siteOrderSn)) {
                  JSONObject obj = new JSONObject();
                  obj.put("site_order_sn", siteOrderSn);
                  jsonItemList.add(obj);
                }
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
            NullSafeOps.safeMapPut(request, "package_manage_item_list", jsonItemList);
            // Reloads from page one when signing finishes, whether it succeeded or not.
            RuralBaseUtils.sign(request, null, new RuralBaseUtils.UpdateCallback() {
              @Override
              public void onFinished(boolean success) {
                loadTasks(true);
              }
            }, null);
          }
        }, 2, taskResult.getSelectCount());
        dialog.show(activity.getSupportFragmentManager(), null);
      }

      @Override
      public void onFailure(int errorCode, String msg) {
        super.onFailure(errorCode, msg);
      }
    });
  }

  /**
   * Calls before the first successful load are dropped entirely, so editMode keeps its old value.
   */
  public void setEditMode(boolean editMode) {
    if (taskResult != null) {
      this.editMode = editMode;
      selectionListener.onSelectionChanged();
    }
  }

  @Override
  public void onRefresh() {
    loadTasks(true);
    // Hides the pull spinner straight away instead of waiting for the response.
    refreshLayout.setRefreshing(false);
  }

  /**
   * Binds each task item of the outer list to a row that holds its own nested package list.
   */
  class TaskAdapter extends ItemViewBinder {
    SelectionListener listener;

    public TaskAdapter(SelectionListener listener) {
      this.listener = listener;
    }

    protected TaskItemHolder createTaskHolder(LayoutInflater inflater, ViewGroup parent) {
      View view = inflater.inflate(R.layout.rural_take_task_holder, parent, false);
      return new TaskItemHolder(view);
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
      bindTaskHolder((TaskItemHolder) holder, (RuralTakeTaskEntity.TaskItem) item);

    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
      return createTaskHolder(inflater, parent);
    }

    protected void bindTaskHolder(TaskItemHolder holder, RuralTakeTaskEntity.TaskItem item) {
      // The outer class's current editMode is passed as the row's third argument.
      holder.bind(item, listener, editMode);
    }


    /**
     * Keeps the bound task and listener in fields so the nested adapter, created once per row
     * view, always reads the task of the latest bind.
     */
    public class TaskItemHolder extends RecyclerView.ViewHolder {
      RecyclerView packageList;
      RecyclerView.Adapter<RecyclerView.ViewHolder> packageAdapter;
      RuralTakeTaskEntity.TaskItem taskItem;
      SelectionListener itemListener;
      /**
       * Holds the flag from bind, which is the edit mode; it is passed on to header and package
       * rows, where it shows or hides the check icons.
       */
      private boolean selectAll;


      public TaskItemHolder(final View itemView) {
        super(itemView);
        packageList = (RecyclerView) itemView.findViewById(R.id.rl_package_list);
        packageAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

          @Override
          public int getItemCount() {
            // When the proxy reports isSupported, its result replaces the rest of the method; the
            // same pattern guards onBindViewHolder and onCreateViewHolder below.
            PatchResult patchResult = EfixPatchProxy.proxy(this, 2050);
            if (patchResult.isSupported) {
              return (Integer) patchResult.result;
            }

            if (taskItem == null) {
              return 0;
            }
            // One extra row for the header, e.g. 3 packages give 4 rows; an unbound holder shows
            // nothing.
            return NullSafeOps.safeListSize(taskItem.packageDataList) + 1;
          }


          // first row is the group header, the rest are packages
          @Override
          public int getItemViewType(int position) {
            if (position == 0) {
              return 1;
            }
            return 2;
          }

          @Override
          public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (EfixPatchProxy.proxyWithArgs(holder, position, this, 2044).isSupported) {
              return;
            }

            // Row 0 is the header, so package indices are shifted by one: position 2 shows package
            // 1.
            if (holder instanceof HeadItemHolder) {
              ((HeadItemHolder) holder).bind(taskItem, itemListener, selectAll);
            } else if (holder instanceof PackageItemHolder) {
              ((PackageItemHolder) holder).bind(taskItem, position - 1, itemListener, selectAll);
            }
          }

          @Override
          public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PatchResult patchResult = EfixPatchProxy.proxyWithArgs(parent, viewType, this, 2038);
            if (patchResult.isSupported) {
              return (RecyclerView.ViewHolder) patchResult.result;
            }

            // View type 1 comes from getItemViewType for position 0; every other type gets a
            // package row.
            if (viewType == 1) {
              return HeadItemHolder.createHeadHolder(LayoutInflater.from(itemView.getContext()), parent);
            } else {
              return PackageItemHolder.createPackageHolder(LayoutInflater.from(itemView.getContext()), parent);
            }
          }
        };

        packageList.setAdapter(packageAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(itemView.getContext());
        packageList.setLayoutManager(linearLayoutManager);

        packageList.addItemDecoration(new BottomOffsetDecoration(ScreenUtil.dip2px(8.0F)));
      }

      /**
       * Recycled row views get a new task here, so the nested adapter is fully rebound to it.
       */
      public void bind(RuralTakeTaskEntity.TaskItem item, SelectionListener listener, boolean selectAll) {
        taskItem = item;
        itemListener = listener;
        this.selectAll = selectAll;
        packageAdapter.notifyDataSetChanged();
      }
    }

  }

  public interface SelectionListener {
    void onSelectionChanged();
  }

  /**
   * Header row for one task group, showing its mobile number, package count and a group check
   * icon.
   */
  static class HeadItemHolder extends RecyclerView.ViewHolder {
    ImageView checkIcon;
    TextView mobileText, countText;

    public HeadItemHolder(View itemView) {
      super(itemView);
      checkIcon = (ImageView) itemView.findViewById(R.id.iv_group_check);
      mobileText = (TextView) itemView.findViewById(R.id.tv_mobile);
      countText = (TextView) itemView.findViewById(R.id.tv_group_count);
    }

    public static HeadItemHolder createHeadHolder(LayoutInflater inflater, ViewGroup parent) {
      View view = inflater.inflate(R.layout.rural_take_task_item_holder_head, parent, false);
      return new HeadItemHolder(view);
    }

    /**
     * A null item leaves the recycled view showing whatever it last displayed.
     */
    public void bind(final RuralTakeTaskEntity.TaskItem item, final SelectionListener listener, boolean editMode) {
      if (item == null) {
        return;
      }
      if (editMode) {
        NullSafeOps.safeSetImageVisibility(checkIcon, View.VISIBLE);
      } else {
        NullSafeOps.safeSetImageVisibility(checkIcon, View.GONE);
      }

      if (item.isSelectMyAll) {
        checkIcon.setImageResource(R.drawable.icon_had_check);
      } else {
        checkIcon.setImageResource(R.drawable.icon_un_check);
      }
      NullSafeOps.safeSetText(mobileText, item.mobile);
      NullSafeOps.safeSetText(countText, String.valueOf(item.packageNum));
      // The click listener is replaced on every bind so it captures the item currently shown, not
      // one from an earlier recycle.
      checkIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (item.isSelectMyAll) {
            item.selectMyAll(false);
            checkIcon.setImageResource(R.drawable.icon_un_check);
          } else {
            // When selectMyAll(true) returns false, only a toast is shown here. The icon is then
            // redrawn from entity state when the listener rebinds the list.
            if (!item.selectMyAll(true)) {
              ToastUtil.showShort("任务过多，已为您选中前" + RuralTakeTaskEntity.SelectCountManager.maxSelectSize + "项");
            } else {
              checkIcon.setImageResource(R.drawable.icon_had_check);
            }
          }
          if (listener != null) {
            listener.onSelectionChanged();
          }
        }
      });
    }
  }


  /**
   * Row for one package in a task group; its check icon and arrow swap visibility with edit mode.
   */
  static class PackageItemHolder extends RecyclerView.ViewHolder {
    View container;
    ImageView checkIcon;
    TextView pickupCodeText, customerNameText, waybillText;
    ImageView arrowIcon;


    public PackageItemHolder(View view) {
      super(view);
      container = view.findViewById(R.id.cl_body);
      checkIcon = (ImageView) view.findViewById(R.id.iv_item_check);
      pickupCodeText = (TextView) view.findViewById(R.id.tv_pickup_code);
      customerNameText = (TextView) view.findViewById(R.id.tv_customer_name);
      waybillText = (TextView) view.findViewById(R.id.tv_wp_name);
      arrowIcon = (ImageView) view.findViewById(R.id.iv_arrow);
    }

    public static PackageItemHolder createPackageHolder(LayoutInflater inflater, ViewGroup parent) {
      View view = inflater.inflate(R.layout.rural_take_task_item_holder_body, parent, false);
      return new PackageItemHolder(view);
    }

    public void bind(final RuralTakeTaskEntity.TaskItem item, int pos, final SelectionListener listener, boolean editMode) {
      if (item == null || item.packageDataList == null) {
        return;
      }
      // Picks the package by the shifted index from the nested adapter; a null result ends the
      // bind with the view unchanged.
      final RuralTakeTaskEntity.PackageItem packageItem = NullSafeOps.safeListGet(item.packageDataList, pos);
      if (packageItem == null) {
        return;
      }
      if (editMode) {
        NullSafeOps.safeSetImageVisibility(checkIcon, View.VISIBLE);
        NullSafeOps.safeSetImageVisibility(arrowIcon, View.GONE);
      } else {
        NullSafeOps.safeSetImageVisibility(arrowIcon, View.VISIBLE);
        NullSafeOps.safeSetImageVisibility(checkIcon, View.GONE);
      }
      if (packageItem.isSelect) {
        checkIcon.setImageResource(R.drawable.icon_had_check);
      } else {
        checkIcon.setImageResource(R.drawable.icon_un_check);
      }

      NullSafeOps.safeSetText(pickupCodeText, "取件码【" + packageItem.pickupCode + "】");
      // Customer name row collapses when the name is empty or null instead of showing a blank
      // line.
      if (!TextUtils.isEmpty(packageItem.customerName)) {
        customerNameText.setVisibility(View.VISIBLE);
        NullSafeOps.safeSetText(customerNameText, packageItem.customerName);
      } else {
        customerNameText.setVisibility(View.GONE);
      }
      // Concatenation prints "null" for a missing wpName or waybillCode.
      String text = packageItem.wpName + " | " + packageItem.waybillCode;
      NullSafeOps.safeSetText(waybillText, text);
      checkIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          toggleSelect(item, packageItem, listener);
        }
      });
      // The lambda captures the editMode passed to this bind, so a mode change only takes effect
      // after the row is rebound.
      container.setOnClickListener((View v) -> {
        onItemClick(editMode, item, packageItem, listener, v);
      });
    }

    /**
     * Unselecting always succeeds. Selecting can be refused by item.select, and then the icon
     * stays unchecked and a toast explains the limit. Either way the listener redraws counts and
     * the list.
     */
    private void toggleSelect(RuralTakeTaskEntity.TaskItem item,
        RuralTakeTaskEntity.PackageItem packageItem, SelectionListener listener) {
      if (packageItem.isSelect) {
        item.unSelect(packageItem);
        checkIcon.setImageResource(R.drawable.icon_un_check);
      } else {
        boolean bSuccess = item.select(packageItem);
        if (!bSuccess) {
          ToastUtil.showShort("已超出最大可选数量");
        } else {
          checkIcon.setImageResource(R.drawable.icon_had_check);
        }
      }
      if (listener != null) {
        listener.onSelectionChanged();
      }
    }

    /**
     * In edit mode a tap on the row toggles selection like the check icon does. Otherwise it opens
     * the package detail route, keyed by site order number with request code 200.
     */
    private void onItemClick(boolean editMode, RuralTakeTaskEntity.TaskItem item, RuralTakeTaskEntity.PackageItem packageItem,
        SelectionListener listener, View v) {
      if (editMode) {
        toggleSelect(item, packageItem, listener);
      } else {
        Bundle bundle = new Bundle();
        bundle.putString("site_order_sn", packageItem.siteOrderSn);
        Router.build("rural_packet_detail")
            .with(bundle)
            .requestCode(200)
            .go(container.getContext());
      }
    }
  }

}
