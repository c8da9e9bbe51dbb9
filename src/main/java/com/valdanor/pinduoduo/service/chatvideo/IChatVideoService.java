/*
 * Declares chat video operations on Photo entities as a ModuleService. They cover pausing playback
 * at a position inside a RecyclerView or a CustomViewPager, creating, saving and uploading videos,
 * and checking whether a Photo is a video or has a usable local file. Others resolve a Photo's
 * download URL, handle a finished download from UploadUrls and extract a video from an LstMessage.
 */
package com.valdanor.pinduoduo.service.chatvideo;

import android.support.v7.widget.RecyclerView;

import com.valdanor.pinduoduo.basekit.message.UploadUrls;
import com.valdanor.pinduoduo.entity.chat.LstMessage;
import com.valdanor.pinduoduo.entity.chat.Photo;
import com.valdanor.pinduoduo.widget.CustomViewPager;
import com.valdanor.router.ModuleService;

public interface IChatVideoService extends ModuleService {

    String TAG = "IChatVideoService";

    /**
     * 暂停视频播放
     */
    void pauseVideoContainner(RecyclerView viewGroup, int position);

    /**
     * 暂停视频播放
     */
    void pauseVideoContainner(CustomViewPager viewGroup, int position);

    Photo genVideo();

    /**
     * 保存视频
     */
    void saveVideo(Photo video);

    /**
     * 上传视频
     */
    void uploadVideo(String videoPath, long duration);

    /**
     * 视频下载完成，处理视频逻辑
     */
    boolean dealWithVideoDownloadFinished(UploadUrls urls, Photo photo);


    /**
     * 是否是视频消息
     */
    boolean isVideo(Photo photo);

    /**
     * 是不是已经有了合适的本地视频文件
     */
    boolean isVideoValidLocalFile(Photo photo);

    /**
     * 获取视频下载路径
     */
    String getVideoDownloadUrl(Photo photo);

    Photo getVideoFromMsg(LstMessage msg);
}
