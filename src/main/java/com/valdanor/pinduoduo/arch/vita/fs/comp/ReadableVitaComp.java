/*
 * Extends the component view with read-side details: group, directories, files read so far, size,
 * birth time and directory name. Listeners can be added and removed; they are told when the
 * component is released or found unreleased at finalize. isIndependentStore defaults to a check on
 * the directory name and component id.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

import com.valdanor.pinduoduo.vita.patch.util.CompDirUtils;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.util.List;

public interface ReadableVitaComp extends VitaComp {
    /**
     * 获取组名
     */
    String getMcmGroup();

    /**
     * 获取所在目录
     */
    File getDir();

    /**
     * 获取/files路径
     */
    File getFilesDir();

    /**
     * 获取已读到数据
     */
    List<String> getReadFiles();

    /**
     * 获取占用大小
     */
    long getCompSize();

    String getDirName();

    long getTimeOfBirth();
    /**
     * 添加组件监听,组件release时触发回调
     */
    void addListener(Listener listener);

    /**
     * 移除组件监听
     */
    void removeListener(Listener listener);

    /**
     * Derived from getDirName and getCompId, so it needs no stored state of its own.
     */
    default boolean isIndependentStore() {
        return CompDirUtils.isIndependentStore(getDirName(), getCompId());
    }

    void setMd5Checker(Md5Checker md5Checker);

    interface Listener {
        default void onRelease(ReadableVitaComp readableVitaComp) {
        }

        default void unReleaseWhenFinalize(ReadableVitaComp readableVitaComp) {
        }
    }
}
