/*
 * Keeps a process-wide registry of engine classes keyed by session type, and a lazily filled cache
 * of model entries parsed from the client's "model_config" string, then uses both to turn a model
 * id or a component name into a ready session. A model id resolves through its entry to a
 * component, optionally suffixed with an A/B group id, whose folder holds a config.json. That
 * config's type, or else its id, selects the engine class, which is created by reflection,
 * registered once per type by loading its native library, and initialised with a ModelInfo.
 * checkModelAndGetSoList runs the same checks without initialising and reports the native library
 * the session needs. All state is static, and getModelEntry and registration are serialised by
 * locks.
 */
package com.valdanor.almighty.ai.download;

import android.content.Context;

import com.valdanor.almighty.ai.AlmightyJniInjector;
import com.valdanor.almighty.ai.session.AlmightyCommonSessionJni;
import com.valdanor.almighty.session.config.SessionConfig;
import com.valdanor.almighty.inference.AiSession;
import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiResponse;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.client.AlmightyFacade;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.service.inference.AiEngine;
import com.valdanor.almighty.service.inference.NativeLibrary;
import com.valdanor.almighty.service.inference.option.ExecutionMode;
import com.valdanor.almighty.service.inference.option.ExecutionOptions;
import com.valdanor.almighty.service.inference.session.SessionInitParam;
import com.valdanor.almighty.util.AlmightyFileUtil;
import com.valdanor.almighty.util.StringUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.reflect.Reflector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责解析模型和JSON配置
 */
public class AiModelManager {
    private static final String TAG = "Almighty.AlmightyAIModelManager";

    /**
     * Ai Session名称对应的Ai JNI类
     */
    private static final Map<String, Class<? extends AiEngine>> sessionClasses = new ConcurrentHashMap<>();

    /**
     * Session types whose native registration has succeeded, guarded by its own monitor in
     * registerSessionOnce; nothing shown removes entries, so each type is registered at most once
     * per process.
     */
    private static final Set<String> registeredTypes = new HashSet<>();

    /**
     * Stays true until the first session that gets past registration in createInner pushes the
     * model config to native code; nothing shown sets it back to true.
     */
    private static volatile boolean initialized = true;

    /**
     * Copies entries into the registry and returns how many were newly added, where the first
     * class registered for a key wins. For example, {a:A, b:null, c:C} with c already registered
     * adds only A and returns 1.
     */
    public static int registerAiJnis(Map<String, Class<? extends AiEngine>> sessionClasses) {
        int registerAiJni = 0;
        for (String key : sessionClasses.keySet()) {
            Class<? extends AiEngine> aiJniClass = NullSafeOps.get(sessionClasses, key);
            if (aiJniClass == null) {
                continue;
            }
            // An existing key is never overwritten, so a later registration cannot replace an
            // engine class.
            if (NullSafeOps.get(AiModelManager.sessionClasses, key) != null) {
                Logger.w(TAG, "registerAiJnis, key:%s is exist, %s is not add into PluginAi",
                    key, aiJniClass.getName());
                continue;
            }
            NullSafeOps.put(AiModelManager.sessionClasses, key, aiJniClass);
            registerAiJni++;
        }
        return registerAiJni;
    }

    /**
     * Single-entry form of registerAiJnis, which returns false instead of replacing an already
     * registered class.
     */
    public static boolean registerAiJni(String type, Class<? extends AiEngine> sessionClass) {

        if (NullSafeOps.get(sessionClasses, type) != null) {
            Logger.w(TAG, "registerAiJnis, key:%s is exist, %s is not add into PluginAi",
                type, sessionClass.getName());
            return false;
        }
        NullSafeOps.put(sessionClasses, type, sessionClass);
        return true;
    }

    /**
     * 获取model配置
     * modelId -> componentName
     */
    public static String readModelConfig(AlmightyClient client) {
        // Returns null when the config system has no "model_config" value, and parseModelConfig
        // treats that as empty.
        return client
                .getConfigSystem()
                .getString("model_config", null);
    }

    /**
     * 解析Model Config Json，返回下载的ComponentName
     * 该函数会更新该类的Cache
     */
    public static List<String> parseModelConfig(AlmightyClient client, String config) {
        // Empty or null config yields an empty list and leaves the cache as it is.
        if (StringUtils.isEmpty(config)) {
            return new ArrayList<>(0);
        }
        List<String> components = new ArrayList<>();
        try {
            // Only this constructor can throw here, because the opt* getters return defaults;
            // malformed JSON therefore returns an empty list and leaves the cache untouched.
            JSONObject json = new JSONObject(config);
            Iterator<String> keys = json.keys();
            String modelId;
            while (keys.hasNext()) {
                modelId = keys.next();
                if (StringUtils.isEmpty(modelId)) continue;
                JSONObject modelJson = json.optJSONObject(modelId);
                // Values that are not JSON objects are skipped, so they are neither returned nor
                // cached.
                if (modelJson == null) continue;
                // A missing "component" becomes "", and it is still added to the returned list.
                String componentName = modelJson.optString("component", "");
                String experimentKey = modelJson.optString("experimentKey");

                components.add(componentName);

                // An existing entry is reused, and its resolved realComponent, abTestConfig and
                // subComponent are not reset. A model that was already resolved keeps its old
                // component until clearModelCache runs. Ids that are absent from the new config
                // stay in the cache.
                ModelEntry modelEntry = NullSafeOps.get(modelCache, modelId);
                if (modelEntry == null) {
                    modelEntry = new ModelEntry();
                    NullSafeOps.put(modelCache, modelId, modelEntry);
                }
                modelEntry.modelId = modelId;
                modelEntry.componentName = componentName;
                modelEntry.experimentKey = experimentKey;
            }

        } catch (JSONException e) {
            Logger.w(TAG, "modelConfigChangeListener parse json", e);
        }
        return components;
    }

    public synchronized static void reset() {
    }

    /**
     * Emptying the cache makes the next getModelEntry re-read "model_config" and re-parse it,
     * which also drops all resolved components.
     */
    public synchronized static void clearModelCache() {
        modelCache.clear();
    }

//==================================== model key => model路径 的映射缓存 ====================================
    /**
     * Model Id -> ModelEntry
     */
    private static final Map<String, ModelEntry> modelCache = new ConcurrentHashMap<>();

    /**
     * 获取model的实际component name，一个ab实验对应多个component，根据实验取到真正的component文件夹名
     */
    public static String getComponentName(String modelId) {
        // Returns the resolved folder name, for example "face.g2" under an A/B group, or null when
        // the id is empty or unknown or the client is absent.
        if (StringUtils.isEmpty(modelId)) {
            Logger.w(TAG, "getComponentNameByModelId, model id is null");
            return null;
        }
        ModelEntry config = getModelEntry(modelId, true);
        if (config == null) {
            return null;
        }
        return config.realComponent;
    }

    /**
     * The name a detector reports for its session's model: the component the model resolves to
     * under its experiment (getComponentName), null when the model is unknown.
     */
    public static String modelNameOf(String modelId) {
        return getComponentName(modelId);
    }

    /**
     * The version a detector reports for its session's model: the installed version of that
     * component, null when the model or the almighty client is not there.
     */
    public static String versionOf(String modelId) {
        String componentName = getComponentName(modelId);
        AlmightyClient client = AlmightyFacade.getAlmightyClient();
        if (StringUtils.isEmpty(componentName) || client == null) {
            return null;
        }
        return client.getFileSystem().getVersion(componentName);
    }

    /**
     * 获取子图的compoentName
     */
    public static String getSubComponentName(String modelId) {
        // Unlike getComponentName, every miss returns "", including when resolution found no
        // groupId; subComponent is set only by resolveComponent.
        if (StringUtils.isEmpty(modelId)) {
            return "";
        }
        ModelEntry config = getModelEntry(modelId, true);
        if (config == null) {
            return "";
        }
        return config.subComponent != null ? config.subComponent : "";
    }

    /**
     * 获取子图的compoentName的实验config
     */
    public static synchronized String getSubComponentExperiment(String modelId) {
        // May return an empty string when the experiment key exists but the A/B system has no
        // value, and null when no experiment key was configured.
        if (StringUtils.isEmpty(modelId)) {
            Logger.w(TAG, "getSubComponentExperimentByModelId, model id is null");
            return null;
        }
        ModelEntry config = getModelEntry(modelId, true);
        if (config == null) {
            return null;
        }
        return config.abTestConfig;
    }

    /**
     * Resolves once and memoises the result in realComponent, which later calls return directly.
     * For example, component "face" with experimentKey "k", whose A/B value is {"groupId":"g2"},
     * gives realComponent "face.g2" and subComponent "g2". A missing key, an empty A/B value,
     * unparsable JSON or an empty groupId all fall back to plain "face".
     */
    private static String resolveComponent(AlmightyConfigSystem config, ModelEntry modelEntry) {
        if (modelEntry.realComponent != null) {
            return modelEntry.realComponent;
        }
        if (StringUtils.isEmpty(modelEntry.experimentKey)) {
            modelEntry.realComponent = modelEntry.componentName;
            return modelEntry.realComponent;
        }

        String abTestConfig = config.getAbTestString(modelEntry.experimentKey, "");
        // The A/B string is stored even when empty, so getSubComponentExperiment can hand it on to
        // the engine.
        modelEntry.abTestConfig = abTestConfig;
        if (StringUtils.isEmpty(abTestConfig)) {
            modelEntry.realComponent = modelEntry.componentName;
            return modelEntry.realComponent;
        }
        String subName = parseSubComponentName(abTestConfig);
        if (subName != null) {
            modelEntry.subComponent = subName;
            modelEntry.realComponent = modelEntry.componentName + "." + subName;
            Logger.i(TAG, "getRealComponent: %s real name is %s",
                    modelEntry.modelId, modelEntry.realComponent);
        } else {
            modelEntry.realComponent = modelEntry.componentName;
        }
        return modelEntry.realComponent;
    }

    /**
     * 确保缓存中有该模型的配置，如果没有则先尝试读取配置
     * resolve: 是否解析实际的component
     */
    private synchronized static ModelEntry getModelEntry(String modelId, boolean resolve) {
        AlmightyClient client = AlmightyFacade.getAlmightyClient();
        if (client == null) {
            return null;
        }
        // 缓存为空，读取配置
        if (modelCache.isEmpty()) {
            String modelConfig = readModelConfig(client);
            Logger.i(TAG, "getModelConfig, %s", modelConfig);
            parseModelConfig(client, modelConfig);
        }
        // This check comes after loading, so a call with an empty id still fills the cache.
        if (StringUtils.isEmpty(modelId)) {
            return null;
        }
        ModelEntry modelInner = NullSafeOps.get(modelCache, modelId);
        if (resolve && modelInner != null && modelInner.realComponent == null) {
            resolveComponent(client.getConfigSystem(), modelInner);
        }
        return modelInner;
    }

    /**
     * Reads "config.json" directly inside the component folder; a missing folder path or file
     * gives null, which callers report as a missing model.
     */
    private static String readConfigFile(String componentPath) {
        if (StringUtils.isEmpty(componentPath)) {
            return null;
        }
        File configFile = new File(componentPath, "config.json");
        if (!NullSafeOps.exists(configFile)) {
            Logger.w(TAG, "getConfig config file not exist:" + configFile);
            return null;
        }
        return AlmightyFileUtil.readFile(configFile.getAbsolutePath());
    }

    /**
     * A known id whose component resolves to empty gives a ModelInfo with "", which callers treat
     * as a session without a model group.
     */
    private static ModelInfo getModelInfo(AlmightyClient client, String modelId) {
        ModelEntry modelInner = getModelEntry(modelId, true);
        if (modelInner == null) {
            Logger.w(TAG, "getModelInfo, can't get cacheConfig for model id %s", modelId);
            return null;
        }
        if (StringUtils.isEmpty(modelInner.realComponent)) {
            return new ModelInfo(modelId, "");
        }
        return new ModelInfo(modelId, modelInner.realComponent);
    }

    private static String parseSubComponentName(String config) {
        try {
            JSONObject jsonObject = new JSONObject(config);
            // Only "groupId" is used; an empty value or invalid JSON gives null, so the caller
            // keeps the base component name.
            String extraValue = jsonObject.optString("groupId");
            if (!StringUtils.isEmpty(extraValue)) {
                return extraValue;
            }
            Logger.i(TAG, "getSubComponentName: lack sub component name.");
            return null;
        } catch (JSONException e) {
            Logger.w(TAG, "getSubComponentName: parse sub component config failed.", e);
            return null;
        }
    }

    /**
     * Checks, loads and registers in that order and stops at the first failure. Both library
     * failures return SO_NOT_READY carrying the library name.
     */
    private static AlmightyAiStatus initAiRegister(Context context, AlmightyClient client, NativeLibrary ai, String type) {
        String soName = ai.getSoName();
        if (!client.getSoLoader().hasNativeLibrary(context, soName)) {
            Logger.w(TAG, "initAiRegister so(%s) not exist!", soName);
            return new AlmightyAiStatus(AlmightyAiCode.SO_NOT_READY, soName);
        }
        if (!client.getSoLoader().tryLoad(soName)) {
            Logger.w(TAG, "initAiRegister load so(%s) failed!", soName);
            return new AlmightyAiStatus(AlmightyAiCode.SO_NOT_READY, soName);
        }
        // type here is the model id passed down from registerSessionOnce, not the session type.
        if (!ai.register(type)) {
            return new AlmightyAiStatus(AlmightyAiCode.SESSION_REGISTER_ERROR);
        }
        return new AlmightyAiStatus(AlmightyAiCode.SUCCESS);
    }

    /**
     * Describes a model request: the id, the resolved component folder, the caller's free-form
     * param and the config.json text read for it.
     */
    public static class ModelInfo {
        private String modelId;
        private String componentName;
        private String param;
        private String configJson;

        public ModelInfo() {
        }

        public ModelInfo(String id, String componentName) {
            this.modelId = id;
            this.componentName = componentName;
        }

        /**
         * Overwrites all four fields, including param and configJson, with the source's values,
         * which may be null.
         */
        public void copyFrom(ModelInfo modelInfo) {
            modelId = modelInfo.modelId;
            componentName = modelInfo.componentName;
            param = modelInfo.param;
            configJson = modelInfo.configJson;
        }

        public String getModelId() {
            return modelId;
        }

        public String getComponentName() {
            return componentName;
        }

        public void setComponentName(String componentName) {
            this.componentName = componentName;
        }

        public void setParam(String param) {
            this.param = param;
        }

        public void setConfigJson(String configJson) {
            this.configJson = configJson;
        }

        public String getConfigJson() {
            return configJson;
        }

        @Override
        public String toString() {
            // configJson is left out of the text.
            return "ModelInfo{" +
                    "id='" + modelId + '\'' +
                    ", componentName='" + componentName + '\'' +
                    ", param='" + param + '\'' +
                    '}';
        }
    }

    /**
     * Runs the same model and config checks as createSession without initialising an engine, and
     * adds the engine's library to soList when it is not already there. A non-null modelInfo is
     * filled in place. With isRegister, a successful registration clears soList, so a non-empty
     * list means libraries are still to be loaded.
     */
    public static AlmightyAiStatus checkModelAndGetSoList(Context context, SessionInitParam param, List<String> soList, ModelInfo modelInfo, boolean isRegister) {
        AlmightyClient client = AlmightyFacade.getAlmightyClient();
        if (client == null) {
            return new AlmightyAiStatus(AlmightyAiCode.PLUGIN_AI_NOT_START);
        }

        int minVersion = param.getMinVersion();
        String modelId = param.getModelId();
        String componentName = param.getComponentName();
        String bizInfo;
        String sessionType;
        SessionConfig sessionConfig;

        // Without a model id, the component name is used directly and only needs an installed
        // version; no cache entry is involved.
        if (StringUtils.isEmpty(modelId)) {
            if (StringUtils.isEmpty(componentName)) {
                return new AlmightyAiStatus(AlmightyAiCode.PARAM_ERROR);
            }
            if (modelInfo == null) {
                modelInfo = new ModelInfo(null, componentName);
            } else {
                modelInfo.setComponentName(componentName);
            }
            bizInfo = componentName;
            if (StringUtils.isEmpty(client.getFileSystem().getVersion(componentName))) {
                return new AlmightyAiStatus(AlmightyAiCode.MODEL_NOT_FOUND);
            }
        } else {
            bizInfo = modelId;
            // With a model id, the cache decides the component. An unknown id returns
            // MODEL_NOT_FOUND, and the resolved name is written back into param.
            ModelInfo modelConfigInfo = getModelInfo(client, modelId);
            if (modelConfigInfo == null) {
                return new AlmightyAiStatus(AlmightyAiCode.MODEL_NOT_FOUND);
            }
            if (modelInfo == null) {
                modelInfo = modelConfigInfo;
            } else {
                modelInfo.copyFrom(modelConfigInfo);
            }
            param.setComponentName(modelInfo.componentName);
        }
        if (!StringUtils.isEmpty(modelInfo.componentName)) {
            AlmightyFileSystem almightyFileSystem = client.getFileSystem();
            List<String> singletonList = Collections.singletonList(modelInfo.componentName);
            // The component is put on the file system's blacklist only while config.json is read,
            // and taken off again right after.
            almightyFileSystem.addBlacklist(singletonList);
            String configJson = readConfigFile(almightyFileSystem.getPath(modelInfo.componentName));
            almightyFileSystem.removeBlacklist(singletonList);
            modelInfo.setConfigJson(configJson);
            if (StringUtils.isEmpty(configJson)) {
                Logger.w(TAG, "checkModelAndGetSoList, model config is null: %s, %s", modelInfo.componentName, bizInfo);
                return new AlmightyAiStatus(AlmightyAiCode.MODEL_NOT_FOUND);
            }
            // 解析配置
            sessionConfig = client.getNativeBridge().fromJson(configJson, SessionConfig.class);
            // When the native parser returns null, a minimal config is built from "id" and
            // "version". A missing "id" makes getString throw, which ends in CONFIG_ERROR. The
            // fallback sets no type, so the id becomes the session type.
            if (sessionConfig == null) {
                try {
                    JSONObject json = new JSONObject(configJson);
                    String id = json.getString("id");
                    int version = json.optInt("version");
                    sessionConfig = new SessionConfig();
                    sessionConfig.setId(id);
                    sessionConfig.setVersion(version);
                } catch (Exception e) {
                    Logger.e(TAG, "checkModel.parseJson", e);
                }
                if (sessionConfig == null) {
                    Logger.w(TAG, "checkModelAndGetSoList, parse model config failed: %s, %s", modelInfo.componentName, bizInfo);
                    return new AlmightyAiStatus(AlmightyAiCode.CONFIG_ERROR, "parse config.json failed");
                }
            }
            // A config whose id differs from the requested model id is relabelled with the model
            // id, which then also serves as the session type when no type is set.
            if (!StringUtils.isEmpty(modelId) && !StringUtils.contentEquals(modelId, sessionConfig.getId())) {
                Logger.w(TAG, "param id:%s != config id:%s", modelId, sessionConfig.getId());
                sessionConfig.setId(modelId);
            }

            // For example, config version 3 against a minimum of 5 fails with
            // CONFIG_MIN_VERSION_LIMIT; equal versions pass.
            boolean b = sessionConfig.getVersion() >= minVersion;
            if (!b) {
                Logger.w(TAG, "checkModelAndGetSoList, version(%d) is less than min version(%d), %s", sessionConfig.getVersion(), minVersion, bizInfo);
                return new AlmightyAiStatus(AlmightyAiCode.CONFIG_MIN_VERSION_LIMIT);
            }

            // 按Type查找
            sessionType = sessionConfig.getType();
            if (StringUtils.isEmpty(sessionType)) {
                // 按id查找
                sessionType = sessionConfig.getId();
            }
        } else {
            // With no component, the session type is the model id or the component name, whichever
            // named the request.
            sessionType = bizInfo;
        }

        // The type must have been registered through registerAiJni or registerAiJnis beforehand,
        // or this returns CONFIG_UNKNOWN_TYPE.
        Class<? extends AiEngine> sessionClass = NullSafeOps.get(sessionClasses, sessionType);
        if (sessionClass == null) {
            Logger.w(TAG, "checkModelAndGetSoList, unknown ai session type:%s", sessionType);
            return new AlmightyAiStatus(AlmightyAiCode.CONFIG_UNKNOWN_TYPE);
        }
        AiEngine aiJni;
        try {

            aiJni = Reflector.of(sessionClass, "almighty").newInstance();
        } catch (Exception e) {
            Logger.w(TAG, "checkModelAndGetSoList, AlmightyAiJni newInstance failed!", e);
            return new AlmightyAiStatus(AlmightyAiCode.PARAM_ERROR, sessionClass + " newInstance failed!");
        }
        String soName = aiJni.getSoName();
        // An empty library name is not added, and duplicates are avoided because the caller may
        // accumulate one list across several models.
        if (!StringUtils.isEmpty(soName) && !soList.contains(soName)) {
            soList.add(soName);
        }
        // modelId may be empty here when only a component was given, and it is then what the
        // engine's register receives.
        if (isRegister) {
            AlmightyAiStatus almightyAiStatus = registerSession(client, modelId, sessionType, aiJni);
            if (almightyAiStatus.code != AlmightyAiCode.SUCCESS) {
                return almightyAiStatus;
            }
            // 注册成功, 清空so列表
            soList.clear();
        }
        return new AlmightyAiStatus(AlmightyAiCode.SUCCESS);
    }

    /**
     * 创建阶段: 校验模型组后创建AiSession
     */
    public static AlmightyAiResponse<AiSession> createSession(AlmightyClient client, Context context, SessionInitParam param) {
        // At least one of modelId and componentName is required, and a model id takes precedence
        // when both are set.
        String modelId = param.getModelId();
        String componentName = param.getComponentName();
        if (StringUtils.isEmpty(modelId) && StringUtils.isEmpty(componentName)) {
            Logger.w(TAG, "create, modelId and componentName is empty");
            return AlmightyAiResponse.fromStatus(new AlmightyAiStatus(AlmightyAiCode.PARAM_ERROR, "model id is empty"));
        }
        String bizInfo = StringUtils.isEmpty(modelId) ? componentName : modelId;

        AlmightyFileSystem almightySystem = client.getFileSystem();
        ModelInfo modelInfo = StringUtils.isEmpty(modelId)
                ? new ModelInfo(null, componentName) : getModelInfo(client, modelId);
        if (modelInfo == null) {
            Logger.w(TAG, "createSession, get modelInfo failed!:" + bizInfo);
            return AlmightyAiResponse.fromCode(AlmightyAiCode.CONFIG_UNKNOWN_MODEL_ID);
        }
        modelInfo.setParam(param.getParam());

        // 没有模型组
        if (StringUtils.isEmpty(modelInfo.componentName)) {
            return createInner(context, client, modelInfo, param.getMinVersion(), param.getConfig(),
                    null, param.getMode(), param.getExperiment(), param.getBizType());
        }

        // 有模型组
        String modelVersion = almightySystem.getVersion(modelInfo.componentName);
        if (StringUtils.isEmpty(modelVersion)) {
            return AlmightyAiResponse.fromCode(AlmightyAiCode.MODEL_NOT_FOUND);
        }
        List<String> blacklist = Collections.singletonList(modelInfo.componentName);
        // The component stays blacklisted for all of createInner and is removed on both the
        // updating path and the normal return.
        almightySystem.addBlacklist(blacklist);
        if (almightySystem.isUpdating(modelInfo.componentName)) {
            almightySystem.removeBlacklist(blacklist);
            return AlmightyAiResponse.fromCode(AlmightyAiCode.MODEL_IS_UPDATING);
        }
        AlmightyAiResponse<AiSession> createInner = createInner(context, client, modelInfo, param.getMinVersion(), param.getConfig(),
                null, param.getMode(), param.getExperiment(), param.getBizType());
        almightySystem.removeBlacklist(blacklist);
        return createInner;
    }

    /**
     * The session type is the config "type", else the config id, which is the model id when one is
     * given. With no model group it is the model id, so a null id leads to a failed class lookup.
     * When a model id is given, its model entry must exist; a component-only session skips that.
     */
    private static AlmightyAiResponse<AiSession> createInner(Context context,
                                                             AlmightyClient client,
                                                             ModelInfo modelInfo,
                                                             int minVersion, ExecutionOptions config,
                                                             String debugPath, ExecutionMode mode,
                                                             String abTestConfig, String bizType) {
        // The model id, or null for a component-only request, serves as the business id, the
        // registration key and the fallback session type.
        String bizInfo = modelInfo.getModelId();
        String sessionType;
        String configJson = "";
        int componentMaxVersion = 0;

        SessionConfig sessionConfig = null;

        // Without a component, configJson stays "" and the version stays 0, so any positive
        // minVersion still passes, because the check below runs only when there is a component.
        if (StringUtils.isEmpty(modelInfo.componentName)) {
            // 没有模型组, 不存在config, sessionType == modelid
            sessionType = bizInfo;
        } else {
            // 有模型组, config存在, sessionType取决于config
            String debugBasePath = client.getFileSystem().getPath(modelInfo.componentName);
            configJson = readConfigFile(debugBasePath);
            if (StringUtils.isEmpty(configJson)) {
                Logger.w(TAG, "createInner, readConfig failed! %s", debugBasePath);
                return AlmightyAiResponse.fromCode(AlmightyAiCode.MODEL_INNER_FILE_NOT_EXIST);
            }

            // 解析配置
            sessionConfig = client.getNativeBridge().fromJson(configJson, SessionConfig.class);
            // Unlike checkModelAndGetSoList, there is no fallback parse here; a null parse result
            // is a hard CONFIG_ERROR.
            if (sessionConfig == null) {
                Logger.w(TAG, "createInner, parse config error");
                return AlmightyAiResponse.fromStatus(new AlmightyAiStatus(AlmightyAiCode.CONFIG_ERROR, "parse config.json failed!"));
            }
            // 如果有传入id又不相等时，直接修改
            if (!StringUtils.isEmpty(modelInfo.getModelId()) && !StringUtils.contentEquals(modelInfo.getModelId(), sessionConfig.getId())) {
                Logger.w(TAG, "param id:%s != config id:%s", modelInfo.getModelId(), sessionConfig.getId());
                sessionConfig.setId(modelInfo.getModelId());
            }
            componentMaxVersion = sessionConfig.getVersion();

            if (componentMaxVersion < minVersion) {
                Logger.w(TAG, "createInner, config version:%d, min version:%d", componentMaxVersion, minVersion);
                return AlmightyAiResponse.fromCode(AlmightyAiCode.CONFIG_MIN_VERSION_LIMIT);
            }
            String configType = sessionConfig.getType();
            sessionType = StringUtils.isEmpty(configType) ? sessionConfig.getId() : configType;
        }
        // getModelEntry with resolve set to false only checks presence, so an id that vanished
        // from the cache after clearModelCache and a reload fails here with
        // CONFIG_UNKNOWN_MODEL_ID.
        if (!StringUtils.isEmpty(bizInfo) && getModelEntry(bizInfo, false) == null) {
            Logger.w(TAG, "createInner, checkAndFetchModelConfig failed, :%s", bizInfo);
            return AlmightyAiResponse.fromCode(AlmightyAiCode.CONFIG_UNKNOWN_MODEL_ID);
        }
        Class<? extends AiEngine> sessionClass = NullSafeOps.get(sessionClasses, sessionType);
        if (sessionClass == null) {
            Logger.w(TAG, "createInner, unknown ai session type:%s", sessionType);
            return AlmightyAiResponse.fromCode(AlmightyAiCode.CONFIG_UNKNOWN_TYPE);
        }
        AiEngine aiJni;
        try {
            aiJni = Reflector.of(sessionClass, "almighty").newInstance();
        } catch (Exception e) {
            Logger.w(TAG, "createInner, AlmightyAiJni newInstance failed!", e);
            return AlmightyAiResponse.fromStatus(new AlmightyAiStatus(AlmightyAiCode.UNKNOWN_ERROR, sessionClass + " newInstance failed!"));
        }

        // Registration happens before injection and the one-time model config push, so a failed
        // registration leaves both undone.
        AlmightyAiStatus almightyAiStatus = registerSession(client, bizInfo, sessionType, aiJni);
        if (almightyAiStatus.code != AlmightyAiCode.SUCCESS) {
            return AlmightyAiResponse.fromStatus(almightyAiStatus);
        }

        AlmightyJniInjector.inject();

        // region 更新模型配置
        synchronized (AiModelManager.class) {
            // Runs at most once per process: the first call to get this far pushes "model_config"
            // to native code and clears the flag, and later calls skip it, holding the class lock
            // only for the check.
            if (initialized) {
                updateModelConfig(client);
                initialized = false;
            }
        }
        // endregion
        String realAbTestConfig = StringUtils.isEmpty(abTestConfig) ? getSubComponentExperiment(bizInfo) : abTestConfig;
        // For a component-only request the path is looked up for "" and any null result is
        // normalised to "".
        String bizPath = client.getFileSystem().getPath(modelInfo.componentName);
        if (bizPath == null) {
            bizPath = "";
        }
        AiEngine.ModelInfo info = new AiEngine.ModelInfo(
                bizPath,
                modelInfo.componentName,
                bizInfo,
                sessionType,
                componentMaxVersion,
                configJson,
                minVersion,
                modelInfo.param,
                config,
                debugPath,
                mode,
                realAbTestConfig
        );
        // The engine receives the paths, versions, config text and options in one ModelInfo, and
        // any failure status is returned as is.
        AlmightyAiStatus initStatus = aiJni.init(info);
        if (initStatus.code != AlmightyAiCode.SUCCESS) {
            return AlmightyAiResponse.fromStatus(initStatus);
        }
        // The output list exists only when a config.json was parsed, and is null for sessions
        // without a component.
        List<String> outputTypes = sessionConfig != null ? sessionConfig.getOutput() : null;
        com.valdanor.almighty.ai.config.SessionConfig modelDescriptor = new com.valdanor.almighty.ai.config.SessionConfig(
                bizInfo,
                realAbTestConfig,
                componentMaxVersion,
                outputTypes
        );
        AiSession aiSession = new AiSession(aiJni, modelDescriptor, bizType);
        // The session reports its own status after construction, and a failure here discards it.
        AlmightyAiStatus infoStatus = aiSession.getStatus();
        if (infoStatus.code != AlmightyAiCode.SUCCESS) {
            return AlmightyAiResponse.fromStatus(infoStatus);
        }
        return AlmightyAiResponse.success(aiSession);
    }

    /**
     * Sends the raw "model_config" string, possibly null, to the native common session and logs
     * only the resulting status.
     */
    private static void updateModelConfig(AlmightyClient client) {
        String modelConfig = readModelConfig(client);
        AlmightyAiStatus updateModelConfig = AlmightyCommonSessionJni.updateModelConfig(modelConfig);
        Logger.i(TAG, "updateModelConfig, " + updateModelConfig);
    }

    private static AlmightyAiStatus registerSession(AlmightyClient client, String bizInfo, String sessionType, AiEngine aiJni) {
        // Passes only a failure through unchanged, and otherwise returns a fresh SUCCESS status.
        AlmightyAiStatus almightyAIStatus = registerSessionOnce(client.getContext(), client, bizInfo, sessionType, aiJni);
        if (almightyAIStatus.code != AlmightyAiCode.SUCCESS) {
            return almightyAIStatus;
        }
        return new AlmightyAiStatus(AlmightyAiCode.SUCCESS);
    }

    private static AlmightyAiStatus registerSessionOnce(Context context, AlmightyClient client, String type, String sessionType, AiEngine aiJni) {
        // Holding the set's lock across loading and registering keeps two threads from registering
        // the same type twice. A failure adds nothing, so the next call retries.
        synchronized (registeredTypes) {
            // 未注册，执行注册
            if (!registeredTypes.contains(sessionType)) {
                // Only the first model id to reach an unregistered session type is passed to
                // register; later models sharing that type skip native registration.
                AlmightyAiStatus init = initAiRegister(context, client, aiJni, type);
                if (init.code != AlmightyAiCode.SUCCESS) {
                    Logger.w(TAG, "createInner, ai session type:%s, class name:%s register failed!", sessionType, aiJni.getClass().getName());
                    return init;
                }
                registeredTypes.add(sessionType);
            }
            return new AlmightyAiStatus(AlmightyAiCode.SUCCESS);
        }
    }

    /**
     * One cached row per model id. realComponent is null until resolveComponent runs, and that
     * null is what makes getModelEntry resolve it.
     */
    private static class ModelEntry {
        String modelId;
        String componentName;
        String realComponent;
        String experimentKey;
        String abTestConfig;
        String subComponent;
    }
}
