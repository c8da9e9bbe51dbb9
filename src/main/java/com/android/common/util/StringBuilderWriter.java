package com.android.common.util;

import java.io.Serializable;
import java.io.Writer;

/**
 * A {@link java.io.Writer} which stores the output in a {@link java.lang.StringBuilder}.
 * <p>At anytime, the contents of the character output can be accessed
 * using the {@link #toString()} method.</p>
 *
 */
public class StringBuilderWriter extends Writer implements Serializable {

  private static final long serialVersionUID = -146927496096066153L;
  /**
   * All writes go to this builder, which is not synchronized.
   */
  private final StringBuilder buffer;

  /**
   * Creates a new instance with a default capacity.
   */
  public StringBuilderWriter() {
    this.buffer = new StringBuilder();
  }

  @Override
  public Writer append(final char value) {
    buffer.append(value);
    return this;
  }

  @Override
  public Writer append(final CharSequence value) {
    buffer.append(value);
    return this;
  }

  @Override
  public Writer append(final CharSequence value,
                       final int start, final int end) {
    buffer.append(value, start, end);
    return this;
  }

  /**
   * Closing has no effect; the buffer stays readable and writable afterwards.
   */
  @Override
  public void close() {
    // Do nothing
  }

  @Override
  public void flush() {
    // Do nothing
  }

  @Override
  public String toString() {
    return buffer.toString();
  }

  @Override
  public void write(final String str) {
    // A null string is silently ignored rather than appended as "null", unlike
    // StringBuilder.append.
    if (str != null) {
      buffer.append(str);
    }
  }

  @Override
  public void write(final char[] value, final int offset, final int length) {
    // A null array is ignored, but bad offset or length still throws from StringBuilder.
    if (value != null) {
      buffer.append(value, offset, length);
    }
  }
}
