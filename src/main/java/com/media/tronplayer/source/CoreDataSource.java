package com.media.tronplayer.source;

import com.media.tronplayer.misc.IMediaDataSource;

/**
 * Plain holder for a media input. The three TYPE codes correspond to the mediaDataSource, path and
 * fd fields, and keys and values hold the custom pairs.
 */
public class CoreDataSource {
    public static final int TYPE_MEDIADATASOURCE = 1;
    public static final int TYPE_PATH = 2;
    public static final int TYPE_FD = 3;

    public int type;
    public IMediaDataSource mediaDataSource; // 使用者设置的自定义媒体数据源
    public String path; // 媒体urlString
    public int fd;
    public String[] keys; // 媒体url 自定义键值对
    public String[] values;
}
