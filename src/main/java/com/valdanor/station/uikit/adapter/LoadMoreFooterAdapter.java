/*
 * Binder that draws the LoadMoreAdapter footer: each bind passes the LoadMoreItem status to the
 * holder. The holder switches between a hidden row, a rotating loading icon, and a text line for
 * the no-more and network-error cases. The rotation animation is loaded once per holder on first
 * use and cancelled whenever the icon stops being shown. Subclasses can swap the holder or the
 * binding through the two protected hooks.
 */
package com.valdanor.station.uikit.adapter;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import me.drakeet.multitype.ItemViewBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

/**
 * @see LoadMoreAdapter
 */
public class LoadMoreFooterAdapter extends ItemViewBinder {

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createFooterHolder(inflater, parent);
    }

    protected LoadMoreFooterHolder createFooterHolder(LayoutInflater inflater, ViewGroup parent) {
        return new LoadMoreFooterHolder(inflater.inflate(R.layout.station_holder_load_footer, parent, false));
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        // The casts assume only LoadMoreItem is registered to this binder, as LoadMoreAdapter
        // does.
        bindFooter((LoadMoreFooterHolder) holder, (LoadMoreItem) item);
    }

    protected void bindFooter(LoadMoreFooterHolder holder, LoadMoreItem item) {
        holder.setStatus(item.status);
    }

    public static class LoadMoreFooterHolder extends RecyclerView.ViewHolder {
        /**
         * Loaded lazily by getLoadingAnimation and reused for every later loading bind of this
         * holder.
         */
        Animation loadingAnimation;
        private ConstraintLayout loadingLayout;
        private TextView textView;
        private ImageView loadingIcon;

        public LoadMoreFooterHolder(View itemView) {
            super(itemView);
            loadingLayout = (ConstraintLayout) itemView.findViewById(R.id.cl_loading);
            textView = (TextView) itemView.findViewById(R.id.tv_loading_text);
            loadingIcon = (ImageView) itemView.findViewById(R.id.iv_loading);
        }

        private Animation getLoadingAnimation() {
            if (loadingAnimation == null) {
                loadingAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.station_loading_rotate_animation);
            }
            return loadingAnimation;
        }

        private void cancelAnimation(View view) {
            // Reads the animation from the view itself, so it also stops one started elsewhere; a
            // view without one is left alone.
            if (view != null && view.getAnimation() != null) {
                view.getAnimation().cancel();
            }
        }

        public void setStatus(@LoadMoreStatus int status) {
            // Each case sets every view it needs because holders are recycled; a status outside
            // the four values changes nothing, and the row keeps its previous look.
            switch (status) {
                case LoadMoreStatus.LOADMORE_STATUS_GONE:
                    // Hides the whole row without touching the inner layout or text; the loading
                    // and text cases set those again when the row comes back.
                    NullSafeOps.safeSetVisibility(itemView, View.GONE);
                    cancelAnimation(loadingIcon);
                    break;
                case LoadMoreStatus.LOADMORE_STATUS_LOADING:
                    NullSafeOps.safeSetVisibility(itemView, View.VISIBLE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    // startAnimation restarts the shared cached animation on each loading bind.
                    loadingIcon.startAnimation(getLoadingAnimation());
                    textView.setVisibility(View.GONE);
                    break;
                case LoadMoreStatus.LOADMORE_STATUS_NOMORE:
                    NullSafeOps.safeSetVisibility(itemView, View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    cancelAnimation(loadingIcon);
                    NullSafeOps.safeSetText(textView, "没有更多了");
                    break;
                case LoadMoreStatus.LOADMORE_STATUS_ERROR:
                    NullSafeOps.safeSetVisibility(itemView, View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    cancelAnimation(loadingIcon);
                    NullSafeOps.safeSetText(textView, "网络异常，请稍后重试");
                    break;
                default:
                    break;
            }
        }
    }
}
