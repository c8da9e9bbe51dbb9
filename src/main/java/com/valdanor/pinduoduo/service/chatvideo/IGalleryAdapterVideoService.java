/*
 * Declares the video hooks a gallery adapter uses, as a ModuleService: a layout id for the video
 * container, creating and binding video ViewHolders, instantiating the video component inside a
 * container view for a Photo, and callbacks for the start and finish of a download.
 */
package com.valdanor.pinduoduo.service.chatvideo;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.entity.chat.Photo;
import com.valdanor.router.ModuleService;

import java.util.List;

public interface IGalleryAdapterVideoService extends ModuleService {

    String TAG = "IGalleryAdapterVideoService";

    /**
     * 获取视频所在_container布局
     */
    int getVideoContainerLayout();

    /**
     * Besides the holder and the Photo, receives whether this is the last page, the position and
     * view type, a Runnable that pauses video and a VideoCallback; final on an interface parameter
     * does not bind implementations.
     */
    void bindVideoData(RecyclerView.ViewHolder holder, Photo photo, boolean isLastPage, Runnable pauseVideoRunnable, final int position, int viewType, VideoCallback videoCallback);

    RecyclerView.ViewHolder createVideoHolder(Context context, ViewGroup parent, VideoHolderFactory holderFactory);

    /**
     * 当要播放photo对应的视频的时候，需要实例化视频组件
     *
     * @param host         初始化所在的activity
     * @param container    容纳初始化视频view的视图容器
     * @param windowWidth  父容器宽度
     * @param videoHeihgt  视频的高度
     */
    void instantiate(Activity host,
                     final View container,
                     int windowWidth,
                     int videoHeihgt,
                     Photo photo,
                     boolean isFirstPage,
                     VideoHolderFactory factory,
                     Runnable pauseVideoRunnable,
                     VideoCallback videoCallback);

    /**
     * 开始下载视频
     *
     * @param url url
     * @param progress 进度
     * @param mPhotos 视频
     */
    void onDownloadStart(String url, float progress, List<Photo> mPhotos);

    /**
     * 下载完成之后回调给adapter处理
     */
    boolean onDownloadFinish(String url, boolean success, Photo mPhoto);
}
