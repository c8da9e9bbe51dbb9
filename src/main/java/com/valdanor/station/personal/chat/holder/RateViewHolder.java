/*
 * Fills a rating card with a title and up to three option slots, each showing an icon and a label.
 * If the card has a list of choices, each filled slot reports its buttonId and the message id to
 * the callback as a "rate" ChatAction. If it has a single comment instead, only the middle slot
 * shows it and nothing is clickable. Every slot is expected to hold an ImageView as child 0 and a
 * TextView as child 1.
 */
package com.valdanor.station.personal.chat.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.personal.chat.Message.bean.ChatAction;
import com.valdanor.station.personal.chat.Message.bean.CommentCard;

public class RateViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private ViewGroup firstItem;
    private ViewGroup secondItem;
    private ViewGroup thirdItem;
    private ViewGroup[] items;

    public RateViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.tv_rate_title);
        firstItem = itemView.findViewById(R.id.rate_first_item);
        secondItem = itemView.findViewById(R.id.rate_second_item);
        thirdItem = itemView.findViewById(R.id.rate_third_item);
        // Array position i is the slot for commentList entry i.
        items = new ViewGroup[]{firstItem, secondItem, thirdItem};
    }

    public void bind(final CommentCard commentCard, final String msgId, final ResultCallback<ChatAction> callback) {
        if(commentCard != null) {
            NullSafeOps.safeSetText(title, commentCard.title);

            if(commentCard.commentList != null) {
                // Hiding all slots and clearing their listeners first keeps a reused holder from
                // showing choices left over from an earlier card.
                for (ViewGroup group : items) {
                    group.setVisibility(View.GONE);
                    group.setOnClickListener(null);
                }
                // The loop stops at the smaller of the list size and three: five choices fill
                // slots 0 to 2, and two choices leave slot 2 hidden. A null entry leaves its own
                // slot hidden, and later entries keep their positions.
                for (int index = 0; NullSafeOps.safeListSize(commentCard.commentList) > index && index < 3; index++) {
                    final CommentCard.CommentItem item = NullSafeOps.safeListGet(commentCard.commentList, index);
                    if (item != null) {
                        // Items past the list length were hidden above, so only filled slots
                        // are shown.
                        items[index].setVisibility(View.VISIBLE);
                        // These casts depend on the slot layout's child order.
                        ImageView imageView = (ImageView) items[index].getChildAt(0);
                        TextView textView = (TextView) items[index].getChildAt(1);
                        GlideUtils.with(itemView.getContext())
                                .load(item.icon)
                                .centerCrop()
                                .into(imageView);
                        NullSafeOps.safeSetText(textView, item.text);
                        items[index].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ChatAction rateAction = new ChatAction("rate");
                                // The rate action reuses ChatAction's imageUrl field for the
                                // button id and videoUrl for the message id.
                                rateAction.imageUrl = item.buttonId;
                                rateAction.videoUrl = msgId;
                                callback.accept(rateAction);
                            }
                        });
                    }
                }
            } else if(commentCard.comment != null) {
                // With a single comment only the middle slot is shown, and its listener is removed
                // so the row does nothing when tapped.
                items[0].setVisibility(View.GONE);
                items[1].setVisibility(View.VISIBLE);
                items[1].setOnClickListener(null);
                items[2].setVisibility(View.GONE);

                ImageView imageView = (ImageView) items[1].getChildAt(0);
                TextView textView = (TextView) items[1].getChildAt(1);
                GlideUtils.with(itemView.getContext())
                        .load(commentCard.comment.icon)
                        .centerCrop()
                        .into(imageView);
                NullSafeOps.safeSetText(textView, commentCard.comment.text);
            }
        }
    }

}
