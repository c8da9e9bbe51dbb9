/*
 * Declares a client's lifecycle (setup, start and a started check) plus accessors for its Android
 * context, configuration, file system, JSON converter, native library loader and reporter.
 */
package com.valdanor.almighty.core;

import android.content.Context;

import com.valdanor.almighty.converter.json.JsonConverter;
import com.valdanor.almighty.loader.so.SoLoader;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.report.AlmightyReporter;

public interface AlmightyClient {
    void setup();

    boolean start();

    boolean isStarted();

    Context getContext();

    AlmightyConfigSystem getConfigSystem();

    AlmightyFileSystem getFileSystem();

    JsonConverter getNativeBridge();

    SoLoader getSoLoader();

    AlmightyReporter getReporter();
}
