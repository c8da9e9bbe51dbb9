package com.valdanor.pinduoduo.minos.v2;

import com.valdanor.pinduoduo.minos.v2.reader.DefaultTaskReader;

public abstract class AbstractProvider implements Minos.Provider {
    @Override
    public final TaskReader getTaskReader() {
        return DefaultTaskReader.getInstance();
    }
}
