/*
 * Binds a contact card: the robot avatar cropped to a circle as the header, the card text, and a
 * name, avatar and tap listener taken from the first entry of the icon list. Values left from an
 * earlier bind are cleared before the icon is read. A tap sends a "contact" ChatAction carrying
 * the icon's name through the callback.
 */
package com.valdanor.station.personal.chat.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.CircleTransform;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.personal.chat.Message.bean.ChatAction;
import com.valdanor.station.personal.chat.Message.bean.ChatConfig;
import com.valdanor.station.personal.chat.Message.bean.CourseCardResponse;

public class ContactHolder extends TimeHolder {
    private ImageView headerImage;
    private TextView titleText;
    private TextView descText;
    private ImageView avatarImage;
    private View cardView;

    public ContactHolder(View view) {
        super(view);
        // timeView is a field inherited from TimeHolder and is looked up here.
        timeView = view.findViewById(R.id.text_time);
        headerImage = view.findViewById(R.id.image_header);
        titleText = view.findViewById(R.id.text_card_content);
        descText = view.findViewById(R.id.text_contact_name);
        avatarImage = view.findViewById(R.id.image_avatar);
        cardView = view.findViewById(R.id.card_view);
    }

    public void bind(final ChatConfig config, final CourseCardResponse response, final ResultCallback<ChatAction> callback) {
        // Returns before any view is touched if the response, its data or its content is null.
        if (null == response || null == response.data || null == response.data.content) {
            return;
        }
        // CircleTransform shapes the header avatar as a circle, whereas the icon below uses
        // centerCrop.
        GlideUtils.with(itemView.getContext()).load(config.robotAvatar).transform(new CircleTransform(itemView.getContext())).into(headerImage);

        CourseCardResponse.CourseCardContent content = response.data.content;
        NullSafeOps.safeSetText(titleText, content.content);

        // Holders are reused, so these resets keep a card without an icon from showing the
        // previous card's name, avatar and tap action.
        descText.setText("");
        avatarImage.setImageDrawable(null);
        cardView.setOnClickListener(null);

        // Only the first icon is used. With no icons, or a null first icon, the header and title
        // are set and the name, avatar and tap listener stay cleared.
        if (content.iconList == null || NullSafeOps.safeListSize(content.iconList) <= 0) {
            return;
        }
        final CourseCardResponse.CourseIcon courseIcon = NullSafeOps.safeListGet(content.iconList, 0);
        if (courseIcon == null) {
            return;
        }
        NullSafeOps.safeSetText(descText, courseIcon.name);
        GlideUtils.with(itemView.getContext()).load(courseIcon.iconUrl).centerCrop().into(avatarImage);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatAction action = new ChatAction("contact");
                // The icon's name, not its URL, is carried in imageUrl.
                action.imageUrl = courseIcon.name;
                callback.accept(action);
            }
        });
    }
}
