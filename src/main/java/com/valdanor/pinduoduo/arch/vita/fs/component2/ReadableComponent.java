/*
 * Describes what a readable component exposes beyond file access, plus listener callbacks for its
 * release lifecycle.
 */
package com.valdanor.pinduoduo.arch.vita.fs.component2;

import java.util.List;

public interface ReadableComponent {

  List<String> getAccessedFiles();

  /**
   * 所属组id
   */
  String getMcmGroupEnName();

  /**
   * 是否名字以compId 开头
   */
  boolean isDirNamedByCompId();


  /**
   * 创建时间
   */
  long getCreateTime();

  boolean isUseNewDir();

  /**
   * Both callbacks default to no-ops, so implementers override only what they need.
   */
  interface ComponentListener {

    default void onRelease(SizedVitaComp comp) {

    }

    default void onUnreleased(SizedVitaComp comp) {

    }
  }
}
