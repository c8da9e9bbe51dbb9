/*
 * Shows a vertical timeline of playback records, one row per record, and lets the user play a
 * record's moment on the host player view. The adapter holds the record list, the host, the
 * selected record and the holder currently showing it. Each holder reads and writes those shared
 * fields, so only one row shows the playing label at a time. setHost supplies the player view that
 * row clicks pass their record's time to.
 */
package com.valdanor.station.personal.monitor.eventrecord;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.personal.monitor.MonitorPlayerView;
import com.valdanor.station.personal.monitor.entity.PlaybackRecordsEntity;
import com.valdanor.station.personal.monitor.entity.PlaySession;
import com.valdanor.station.personal.monitor.presenter.player.PlayType;

import java.util.ArrayList;
import java.util.List;

public class EventRecordAdapter extends RecyclerView.Adapter<EventRecordAdapter.EventRecordViewHolder> {

    /**
     * setItems stores the caller's list object itself, so later changes the caller makes to it
     * appear after the next refresh.
     */
    private List<PlaybackRecordsEntity.PlaybackRecord> items;

    private MonitorPlayerView host;

	/**
	 * The row to reset when another row is chosen; it is reassigned whenever a holder is bound to
	 * the selected record.
	 */
	private EventRecordViewHolder selectedHolder;

	/**
	 * Survives rebinds and scrolling; bindOperations matches it against each bound record by
	 * object identity.
	 */
	private PlaybackRecordsEntity.PlaybackRecord selectedRecord;

    public EventRecordAdapter(){
        // When the patch check reports support, the constructor returns before items is assigned
        // and leaves it null; every later read of items goes through the NullSafeOps size and get
        // helpers.
        PatchResult patchResult = EfixPatchProxy.check(this, 990);
        if (patchResult.isSupported) {
            return;
        }

        this.items = new ArrayList<>();
    }

    public void setItems(List<PlaybackRecordsEntity.PlaybackRecord> items) {
        // A null list is ignored and the previous rows stay, so passing null does not clear the
        // timeline.
        if (items == null) {
            return;
        }
        this.items = items;
        // Every row is rebound, which reapplies the selection from selectedRecord.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.check(this, 991);
        if (patchResult.isSupported) {
            return (Integer) patchResult.result;
        }

        return NullSafeOps.safeListSize(items);
    }

    public void setHost(MonitorPlayerView host) {
        this.host = host;
    }

    @Override
    public EventRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_play_record_log, parent, false);
        return new EventRecordViewHolder(v);
    }

    @Override
    public void onBindViewHolder(EventRecordAdapter.EventRecordViewHolder holder, int position) {
        // isFinal is true only for the last index and isFirst only for index 0. With 3 items,
        // position 2 gives isFinal true and isFirst false; a single item gives both true.
        if (position < NullSafeOps.safeListSize(items)) {
            holder.bind(NullSafeOps.safeListGet(items, position), NullSafeOps.safeListSize(items) - 1 == position, position == 0);
        }
    }

	public class EventRecordViewHolder extends RecyclerView.ViewHolder {
		private ImageView timelineTopIcon;
		private TextView titleText;
		private TextView subtitleText;
		private TextView waybillText;
		private LinearLayout opPlayBackLayout;
		private TextView opPlayingText;
		private ImageView opIcon;

		/**
		 * Mirrors whether this holder's current item is selectedRecord and drives which operation
		 * control is shown.
		 */
		private boolean selected = false;


		public EventRecordViewHolder(View itemView) {
			super(itemView);
			titleText = itemView.findViewById(R.id.tv_operation);
			opPlayBackLayout = itemView.findViewById(R.id.ll_op_play_back);
			opPlayingText = itemView.findViewById(R.id.tv_op_playing);
			subtitleText = itemView.findViewById(R.id.tv_name);
			waybillText = itemView.findViewById(R.id.tv_staff);
			timelineTopIcon = itemView.findViewById(R.id.iv_time_line_top);
			opIcon = itemView.findViewById(R.id.iv_op);
		}

		/**
		 * Exactly one of the play-back layout and the playing label is visible after this runs.
		 */
		private void updateOpVisibility() {
			if (selected) {
				opPlayBackLayout.setVisibility(View.GONE);
				opPlayingText.setVisibility(View.VISIBLE);
			} else {
				opPlayBackLayout.setVisibility(View.VISIBLE);
				opPlayingText.setVisibility(View.GONE);
			}
		}

		private void bindOperations(PlaybackRecordsEntity.PlaybackRecord item) {
			// This is a reference comparison, so after setItems with freshly built records no row
			// counts as selected, even when the contents are equal.
			selected = item == selectedRecord;
			if (selected) {
				selectedHolder = EventRecordViewHolder.this;
			}
			updateOpVisibility();

			opPlayBackLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 取消上一个选中项的播放状态
					if (selectedHolder != null && selectedHolder != EventRecordViewHolder.this) {
						selectedHolder.getOuter().selectedHolder.selected = false;
						selectedHolder.updateOpVisibility();
					}
					// The record and holder are stored before the redraw, so any later rebind of
					// rows through selectedRecord matches what is shown now.
					selectedHolder = EventRecordViewHolder.this;
					selectedRecord = item;
					EventRecordViewHolder.this.selected = true;

					updateOpVisibility();

					// The session carries only the record's displayTime with an empty first
					// argument; the final string tags the trigger as the play-back layout.
					ConsumerUtil.acceptIfNonNull(host, playerView -> playRecord(item, playerView));
				}

				private void playRecord(PlaybackRecordsEntity.PlaybackRecord item, MonitorPlayerView playerView) {
					playerView.openPlayback(new PlaySession("", item.displayTime,
										PlayType.OP_PLAY_BACK),
								true, true, "llOpPlayBack");
				}
			});

			opPlayingText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the playing label replays the same record without changing the
					// selection; only the tag string differs from the play-back click.
					ConsumerUtil.acceptIfNonNull(host, playerView -> playRecord(item, playerView));
				}

				private void playRecord(PlaybackRecordsEntity.PlaybackRecord item, MonitorPlayerView playerView) {
					playerView.openPlayback(new PlaySession("", item.displayTime,
											PlayType.OP_PLAY_BACK),
									true, true, "tvOpPlaying");
				}
			});
		}

		public void bind(PlaybackRecordsEntity.PlaybackRecord item, boolean isFinal, boolean isFirst) {
			// A null item leaves everything the holder showed from its previous bind.
			if (item == null) {
				return;
			}

			// The top timeline icon is hidden on the last row only.
			NullSafeOps.safeSetImageVisibility(timelineTopIcon, isFinal ? View.GONE : View.VISIBLE);
			// Only the first row gets the coloured icon; every other row gets the grey one.
			opIcon.setImageResource(isFirst ? R.drawable.icon_opera : R.drawable.icon_opera_grey);
			NullSafeOps.safeSetText(titleText, item.desc);
			// The subtitle and time lines are hidden when empty rather than shown as blank text.
			if (TextUtils.isEmpty(item.display)) {
				subtitleText.setVisibility(View.GONE);
			} else {
				subtitleText.setVisibility(View.VISIBLE);
				NullSafeOps.safeSetText(subtitleText, item.display);
			}

			if (TextUtils.isEmpty(item.displayTime)) {
				waybillText.setVisibility(View.GONE);
			} else {
				waybillText.setVisibility(View.VISIBLE);
				NullSafeOps.safeSetText(waybillText, item.displayTime);
			}

			// Records without playback hide both controls, and no selection state is read for
			// them.
			if (item.hasPlayback) {
				bindOperations(item);
			} else {
				opPlayBackLayout.setVisibility(View.GONE);
				opPlayingText.setVisibility(View.GONE);
			}
		}

		/**
		 * Lets the click handler reach the enclosing adapter's selectedHolder field.
		 */
		private EventRecordAdapter getOuter() {
			return EventRecordAdapter.this;
		}
	}

}
