/*
 * Holds a URL given either as a non-empty String or as a java.net.URL. Each constructor sets
 * exactly one of the two and rejects empty or null input. A percent-encoded form is derived on
 * first request and then cached. Equality, hashing and toString all use the original unencoded
 * text, so a String and a URL whose toString yields the same text compare equal.
 */
package com.bumptech.glide.load.loader;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URL;

public class GlideUrl {
  private final String stringUrl;
  private final URL javaUrl;
  private String encodedUrl;

  public GlideUrl(String url) {
    if (TextUtils.isEmpty(url)) {
      throw new IllegalArgumentException("String url must not be empty or null: " + url);
    } else {
      this.stringUrl = url;
      this.javaUrl = null;
    }
  }

  public GlideUrl(URL url) {
    if (url == null) {
      throw new IllegalArgumentException("URL must not be null!");
    } else {
      this.javaUrl = url;
      this.stringUrl = null;
    }
  }

  /**
   * Encodes once and then reuses the cached result. Characters in the allowed set, including '%',
   * are left as they are, so existing escapes are not encoded a second time. Any other character
   * is escaped; a space, for example, becomes %20.
   */
  private String encode() {
    if (TextUtils.isEmpty(this.encodedUrl)) {
      String unsafeUrl = this.stringUrl;
      if (TextUtils.isEmpty(unsafeUrl)) {
        unsafeUrl = this.javaUrl.toString();
      }

      this.encodedUrl = Uri.encode(unsafeUrl, "@#&=*+-_.,:!?()/~'%");
    }

    return this.encodedUrl;
  }

  public String getEncodedUrl() {
    return this.encode();
  }

  public String getOriginalUrl() {
    return this.stringUrl != null ? this.stringUrl : this.javaUrl.toString();
  }

  @Override
  public String toString() {
    return getOriginalUrl();
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof GlideUrl) {
      GlideUrl other = (GlideUrl)o;
      return getOriginalUrl().equals(other.getOriginalUrl());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return getOriginalUrl().hashCode();
  }
}
