/*
 * Converts a File into a file-scheme Uri with Uri.fromFile and passes it, with the requested width
 * and height, to the wrapped i<Uri, T>, returning that result unchanged.
 */
package com.bumptech.glide.load.loader;

import android.net.Uri;

import com.bumptech.glide.load.a.c;
import com.bumptech.glide.load.loader.i;

import java.io.File;

public class FileUriLoader<T> implements i<File, T> {
  private final i<Uri, T> uriLoader;

  public FileUriLoader(i<Uri, T> uriLoader) {
    this.uriLoader = uriLoader;
  }

  public c<T> loadFile(File file, int width, int height) {
    return this.uriLoader.b(Uri.fromFile(file), width, height);
  }

  @Override
  public c<T> b(File model, int width, int height) {
    return this.loadFile(model, width, height);
  }
}
