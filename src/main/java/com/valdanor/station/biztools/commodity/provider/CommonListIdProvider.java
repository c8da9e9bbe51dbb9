/*
 * Creates a ten-character list id on each generate call and keeps it until the next call;
 * getListId returns "" before the first call. The id is the first ten hex characters of a random
 * UUID with its hyphens removed, so 1a2b3c4d-5e6f-... gives 1a2b3c4d5e.
 */
package com.valdanor.station.biztools.commodity.provider;

import android.text.TextUtils;

import com.melvetor.android.common.util.RandomUtils;
import com.tencent.mars.xlog.PLog;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * 生成10位的列表唯一标识
 */
public class CommonListIdProvider {
    private String listId = "";

    public void generate() {
        try {
            String uuid = UUID.randomUUID().toString();
            if (!TextUtils.isEmpty(uuid)) {
                String idStr = uuid.replace("-", "");
                listId = idStr.length() > 10 ? idStr.substring(0, 10) : idStr;
            } else {
                // Integer.MAX_VALUE has ten digits, so zero padding to width 10 always yields
                // exactly ten digits.
                listId = String.format(Locale.US, "%010d", new Random().nextInt(Integer.MAX_VALUE));
            }
        } catch (Exception e) {
            PLog.i("CommonListIdProvider", "");
            StringBuilder stringBuilder = new StringBuilder();
            // On any exception the id falls back to ten concatenated results of nextInt(10).
            for (int i = 0; i < 10; ++i) {
                stringBuilder.append(RandomUtils.getInstance().nextInt(10));
            }
            listId = stringBuilder.toString();
        }
    }

    public String getListId() {
        return listId;
    }
}
