/*
 * Groups a scene name and its flash images with two string-keyed maps, one of float-list lists and
 * one of integer lists.
 */
package com.valdanor.pinduoduo.faceantispoofing.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlashImageBundle {
    public String sceneName;
    public List<FlashImage> flashImages;
    public Map<String, List<List<Float>>> featureMap = new HashMap<>();

    public Map<String, List<Integer>> indexMap = new HashMap<>();
}
