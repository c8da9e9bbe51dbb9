/*
 * Router service that preloads from an Intent plus JSON data, or from an LDS file path.
 */
package com.valdanor.pinduoduo.lego.service;

import android.content.Intent;

import com.valdanor.router.ModuleService;

import org.json.JSONObject;

public interface ILegoPreloadService extends ModuleService {
    String ROUTE = "lego.ILegoPreloadService";


    void preload(Intent intent,
                 JSONObject preloadData);

    void preloadLDS(String filePath);
}
