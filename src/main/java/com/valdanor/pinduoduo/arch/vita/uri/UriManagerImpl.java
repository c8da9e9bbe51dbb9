/*
 * Keeps an in-memory index from uri strings to the UriInfo entries of installed components, backed
 * by a uri table in the database. The index is built once, lazily, on invoke or on the first
 * component event that is handled. It loads either every database row or only the rows of
 * components named in a remote config list. If the database throws, the index is rebuilt instead
 * from each installed component's md5checker file. A listener registered in the constructor keeps
 * memory and database in step as components are added, removed, upgraded, downgraded, moved or
 * changed, and every method that writes uriMap or the database is synchronized on this instance.
 */
package com.valdanor.pinduoduo.arch.vita.uri;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.VoidCallback;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.DatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriDaoException;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo;
import com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker.Md5Pack;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UriManagerImpl implements VoidCallback {
  private static final String TAG = "Vita.VitaUriManagerImpl";

  private final DatabaseProvider vitaDatabase;
  private final LocalComponentManager localComponentManager;
  private final Map<String, List<UriInfo>> uriMap = new ConcurrentHashMap<>();

  /**
   * Read once when the class loads, so flipping the experiment later has no effect on a running
   * process. When true, startup loads only the preloaded components' rows and the completeness
   * check reads the database instead of memory.
   */
  private static final boolean optimizeUriLoad = AbTest.isTrue("vita_uri_load_optimize_6980", false);

  /**
   * Volatile so the unlocked check in ensureInitialized sees the write made at the end of
   * initUriMap on another thread.
   */
  private volatile boolean initialized = false;
  private volatile boolean completenessChecking = false;

  public UriManagerImpl(DatabaseProvider database, LocalComponentManager localComponentManager) {
    this.vitaDatabase = database;
    this.localComponentManager = localComponentManager;
    // Registered before anything is loaded, so component events can arrive first; shouldHandle
    // decides whether such an event is processed and so triggers the load.
    localComponentManager.registerListener(uriListener);
  }

  /**
   * Fast path without locking; when two threads both see false, the second check inside
   * initUriMap, made under the lock, lets only the first one load.
   */
  private void ensureInitialized() {
    if (!initialized) {
      vitaDatabase.ensureDatabaseOpen();
      initUriMap();
    }
  }

  private synchronized void initUriMap() {
    if (initialized) {
      // already inited by other caller
      return;
    }

    long start = System.currentTimeMillis();
    try {
      // The config value is a JSON array of component ids, with "[]" as the default; a null or
      // empty result leaves the map empty at startup, and entries then arrive only through
      // insertUri.
      if (optimizeUriLoad) {
        String jsonList = VitaContext.getConfigCenter().getConfiguration("component.uri_preload_component",
                                                          "[]");
        List<String> components = (List<String>) GsonUtil2.fromJsonType(jsonList,
                                                         new TypeToken<List<String>>(){}.getType());
        if (components != null && !components.isEmpty()) {
          addUrisToMemory(vitaDatabase.safelyUriDao().loadByCompIds(components));
        }
      } else {
        addUrisToMemory(vitaDatabase.safelyUriDao().loadAll());
      }

      // Only the main process schedules the check, and only when the config center returns exactly
      // "true". The task synchronizes on this object, so it cannot start before this method
      // returns and has set initialized. An UriDaoException from the load above skips scheduling
      // entirely.
      if (VitaUtils.isMainProcess()) {
        String config = VitaContext.getConfigCenter().getExpValue("vita_switch_uri_do_completeness_check", "false");
        if (TextUtils.equals("true", config)) {
          ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaUriManagerImpl#doCompletenessCheck", this::doCompletenessCheck);
        }
      }
    } catch (UriDaoException e) {
      // database unavailable: rebuild the uris from the local components
      addUrisToMemory(loadUrisFromLocalComps());
    }
    // Set even after a database failure, so later calls never retry the load.
    initialized = true;

    long finish = System.currentTimeMillis();
    long cost = finish - start;
    UriStatsReporter.reportInitFinish(cost);
    Logger.i(TAG, "initUriMap, vitaUriManager has initialized");
  }

  // ensure thread safe
  private synchronized void addUrisToMemory(List<UriInfo> uris) {
    if (uris.isEmpty()) {
      return;
    }
    Iterator<UriInfo> it = NullSafeOps.safeListIterator(uris);
    while (it.hasNext()) {
      UriInfo uri = it.next();
      if (uri == null) {
        continue;
      }
      // Entries are grouped by their uri string, and the list for a new key is created the first
      // time that key is seen.
      List<UriInfo> uriList = (List<UriInfo>) NullSafeOps.safeMapGet(uriMap, uri.uri);
      if (uriList == null) {
        uriList = new ArrayList<>();
        NullSafeOps.safeMapPut(uriMap, uri.uri, uriList);
      }
      // drop an equal entry before adding the new one
      uriList.remove(uri);
      // Removing first and then appending keeps a single copy of each entry equal by
      // UriInfo.equals and moves the refreshed one to the end; adding the same component twice
      // still leaves one entry per uri for it.
      uriList.add(uri);
    }
  }

  private synchronized void removeUrisByCompId(String compId) {
    // Every key is scanned because the map is indexed by uri, not by component; keys whose lists
    // become empty stay in the map with an empty list.
    for (Entry<String, List<UriInfo>> uriListEntry : uriMap.entrySet()) {
      if (uriListEntry == null || uriListEntry.getValue() == null) {
        continue;
      }
      Iterator<UriInfo> it2 = NullSafeOps.safeListIterator(uriListEntry.getValue());
      while (it2.hasNext()) {
        UriInfo uri = it2.next();
        if (uri != null && NullSafeOps.safeStringEquals(compId, uri.compId)) {
          it2.remove();
        }
      }
    }
  }

  /**
   * Regenerates entries for every installed component from its md5checker file, one component at a
   * time through compToUri; nothing here is written back to the database.
   */
  private List<UriInfo> loadUrisFromLocalComps() {
    Logger.i(TAG, "loadByLocalComps, begin");

    List<UriInfo> result = new ArrayList<>();
    for (LocalComponentInfo comp : localComponentManager.getAllComponents()) {
      result.addAll(compToUri(comp));
    }

    return result;
  }

  // check uris from database completeness, handle the http uris, add the uri list to database if necessary.
  private synchronized void doCompletenessCheck() {
    // Gathers the components that have schemas but none of whose uris passed the validity test
    // below, so that their entries can be regenerated.
    Set<LocalComponentInfo> lackUriComps = new HashSet<>();
    Collection<LocalComponentInfo> localComps = localComponentManager.getAllComponents();

    List<UriInfo> httpUris = new ArrayList<>();
    Set<String> uriComps = new HashSet<>();

    // The optimized load keeps only preloaded components in memory, so that path reads every
    // database row; otherwise the in-memory map is taken as the full set.
    if (optimizeUriLoad) {
      try {
        List<UriInfo> allUris = vitaDatabase.safelyUriDao().loadAll();
        Iterator<UriInfo> it = NullSafeOps.safeListIterator(allUris);
        while (it.hasNext()) {
          UriInfo uri = it.next();
          if (uri == null) {
            continue;
          }
          boolean invalidUri = TextUtils.isEmpty(uri.compId) || TextUtils.isEmpty(uri.uri) || uri.uri.startsWith("http://")
                                || localComponentManager.getComponent(uri.compId) == null;
          if (invalidUri) {
            httpUris.add(uri);
          }
          if (!invalidUri) {
            uriComps.add(uri.compId);
          }
        }
      } catch (UriDaoException e) {
        Logger.e(TAG, "doCompletenessCheck, load all uri error!", e);
      }
    } else {
      for (Entry<String, List<UriInfo>> entry : uriMap.entrySet()) {
        if (entry == null || entry.getValue() == null || entry.getValue().isEmpty()) {
          continue;
        }
        Iterator<UriInfo> it = NullSafeOps.safeListIterator(entry.getValue());
        while (it.hasNext()) {
          UriInfo uri = it.next();
          if (uri == null) {
            continue;
          }
          boolean invalidUri = TextUtils.isEmpty(uri.compId) || TextUtils.isEmpty(uri.uri) || uri.uri.startsWith("http://")
                                || localComponentManager.getComponent(uri.compId) == null;
          if (invalidUri) {
            httpUris.add(uri);
          }
          if (!invalidUri) {
            uriComps.add(uri.compId);
          }
        }
      }
    }

    // deleteUris removes these rows from the database only; matching entries already in uriMap are
    // left as they are.
    if (!httpUris.isEmpty()) {
      deleteUris(httpUris);
      UriStatsReporter.reportDeleteHttpUri(NullSafeOps.safeListSize(httpUris));
    }

    for (LocalComponentInfo comp : localComps) {
      if (comp == null) {
        continue;
      }
      if (comp.schemas == null || comp.schemas.isEmpty()) {
        continue;
      }
      // A component counts as covered if any of its uris was seen that is not queued for deletion
      // above.
      if (!uriComps.contains(comp.uniqueName)) {
        lackUriComps.add(comp);
      }
    }

    // Each gap is rebuilt from disk and written to both memory and database; insertUri takes this
    // object's monitor again, which Java allows for the thread that already holds it.
    for (LocalComponentInfo comp : lackUriComps) {
      if (comp == null) {
        continue;
      }
      insertUri(comp, true);
    }
  }

  /**
   * Components without schemas produce no uris and are skipped. Outside the main process, events
   * are ignored until the map has loaded, while in the main process an event may itself trigger
   * the load through ensureInitialized.
   */
  private boolean shouldHandle(LocalComponentInfo component) {
    return component.schemas != null && !component.schemas.isEmpty()
            && (VitaUtils.isMainProcess() || initialized);
  }

  /**
   * With database false only memory changes; a database failure is just logged and memory keeps
   * the new entries, so the two can differ until the next completeness check.
   */
  private synchronized void insertUri(LocalComponentInfo component, boolean database) {
    Logger.i(TAG, "insertUri, component: %s", component);
    ensureInitialized();
    List<UriInfo> uriList = compToUri(component);
    if (uriList.isEmpty()) {
      return;
    }
    // ensure thread safe
    addUrisToMemory(uriList);
    Logger.i(TAG, "memory insertUri success, component: %s, uris: %s", component, uriList);
    if (!database) {
      return;
    }
    try {
      vitaDatabase.safelyUriDao().insertAll(uriList);
      Logger.i(TAG, "database insertUri success, component: %s, uris: %s", component, uriList);
    } catch (UriDaoException e) {
      Logger.i(TAG, "database insertUri failed, component: %s, uris: %s", component, uriList);
    }
  }

  /**
   * Builds one UriInfo per schema and listed file, so two schemas and three files give six
   * entries. It returns an empty list when the component lacks an id, version, schemas or dirName,
   * or when its md5checker file is missing or empty.
   */
  private List<UriInfo> compToUri(LocalComponentInfo component) {
    List<UriInfo> uriList = new ArrayList<>();
    if (component == null || component.uniqueName == null || component.version == null) {
      return uriList;
    }
    if (component.schemas == null || component.schemas.isEmpty()) {
      return uriList;
    }
    if (component.dirName == null) {
      return uriList;
    }
    // Rewrites the component's own schema list: "http" is removed and replaced by "https" unless
    // that is already present, so ["http"] becomes ["https"] and so does ["http", "https"]. This
    // changes the caller's object.
    if (component.schemas.remove("http") && !component.schemas.contains("https")) {
      component.schemas.add("https");
    }
    String compId = component.uniqueName;

    File componentDir = new File(VitaContext.getComponentDirectory(compId), component.dirName);
    // The checker file sits at <component directory>/<dirName>/<compId>.md5checker and maps each
    // packaged file name to its md5 and length.
    String md5Filename = compId + ".md5checker";
    String md5FilePath = new File(componentDir, md5Filename).getAbsolutePath();
    Md5Checker md5Checker = Md5CheckerReader.readMd5Checker(md5FilePath);

    if (md5Checker == null || md5Checker.md5PackMap == null || md5Checker.md5PackMap.isEmpty()) {
      Logger.w(TAG, "compToUri, md5checker is invalid or md5_list is empty! component: %s, md5checker: %s", component, md5Checker);
      return uriList;
    }

    String manifestFileName = compId + ".manifest";
    // Files are resolved against the component's absolute files directory when one is set, and
    // against the component directory otherwise.
    File absDir = TextUtils.isEmpty(component.getAbsFilesDir()) ? componentDir : new File(component.getAbsFilesDir());
    Iterator<String> schemaIt = NullSafeOps.safeListIterator(component.schemas);
    while (schemaIt.hasNext()) {
      String schema = schemaIt.next();
      for (Entry<String, Md5Pack> packEntry : md5Checker.md5PackMap.entrySet()) {
        if (packEntry == null) {
          continue;
        }
        String fileName = packEntry.getKey();
        Md5Pack pack = packEntry.getValue();

        if (fileName == null || NullSafeOps.safeStringEquals(fileName, manifestFileName)) {
          continue;
        }
        String uri = schema + "://" + fileName;

        File absFile = new File(absDir, fileName);
        String absPath;
        // A missing file still yields an entry, only with an empty absolute path.
        if (absFile.isFile()) {
          absPath = absFile.getAbsolutePath();
        } else {
          Logger.w(TAG, "compToUri, file is invalid! component: %s, file: %s", component, absFile);
          absPath = "";
        }
        // A null pack yields size 0 and a null md5.
        long fileSize = pack != null ? pack.length : 0;
        String md5 = pack != null ? pack.md5 : null;
        UriInfo info = new UriInfo(uri, compId,
                                   component.version, fileName,
                                   absPath,
                                   fileSize, md5);
        uriList.add(info);
      }
    }
    return uriList;
  }

  /**
   * Memory is cleared by compId even when database is false; a failed database delete is only
   * logged.
   */
  private synchronized void deleteUri(LocalComponentInfo component, boolean database) {
    Logger.i(TAG, "deleteUri, component: %s", component);
    ensureInitialized();
    String compId = component.uniqueName;
    if (compId == null) {
      Logger.w(TAG, "deleteUri, compId is null!");
      return;
    }
    removeUrisByCompId(compId);
    Logger.i(TAG, "memory deleteUri success, component: %s", component);
    if (!database) {
      return;
    }
    try {
      vitaDatabase.safelyUriDao().deleteByCompId(compId);
      Logger.i(TAG, "database deleteUri success, component: %s", component);
    } catch (UriDaoException e) {
      Logger.i(TAG, "database deleteUri failed, component: %s", component);
    }
  }

  /**
   * Unlike deleteUri, this touches only database rows, matched by the given entries.
   */
  private synchronized void deleteUris(List<UriInfo> uris) {
    Logger.i(TAG, "deleteUris, uris: %s", uris);
    if (uris.isEmpty()) {
      return;
    }
    ensureInitialized();
    try {
      vitaDatabase.safelyUriDao().deleteAll(uris);
      Logger.i(TAG, "database deleteUris success, uris: %s", uris);
    } catch (UriDaoException e) {
      Logger.i(TAG, "database deleteUris failed, uris: %s", uris);
    }
  }

  /**
   * Delete must come before insert: removeUrisByCompId drops every entry with this compId, so
   * inserting first would wipe out the new entries. The old entries are found by the given
   * component's uniqueName, and the same database flag applies to both steps.
   */
  private synchronized void updateUri(LocalComponentInfo component, boolean database) {
    Logger.i(TAG, "updateUri begin, component: %s", component);
    ensureInitialized();
    deleteUri(component, database);
    insertUri(component, database);
    Logger.i(TAG, "updateUri finish, component: %s", component);
  }

  private final LocalComponentManager.ComponentListener uriListener = new LocalComponentManager.ComponentListener() {

    @Override
    public void onCompRemove(LocalComponentInfo component, boolean fromDatabase) {
      if (shouldHandle(component)) {
        deleteUri(component, fromDatabase);
      }
    }

    @Override
    public void onCompAdd(LocalComponentInfo component, boolean toDatabase) {
      if (shouldHandle(component)) {
        insertUri(component, toDatabase);
      }
    }


    @Override
    public void onCompUpgrade(LocalComponentInfo oldComp, LocalComponentInfo newComp, boolean toDatabase) {
      // Only newComp is used, so the previous entries are removed by newComp's uniqueName inside
      // updateUri.
      if (shouldHandle(newComp)) {
        updateUri(newComp, toDatabase);
      }
    }

    @Override
    public void onCompDowngrade(LocalComponentInfo oldComp, LocalComponentInfo newComp, boolean toDatabase) {
      if (shouldHandle(newComp)) {
        updateUri(newComp, toDatabase);
      }
    }

    @Override
    public void onAbsFilesDirUpdate(LocalComponentInfo oldComp, LocalComponentInfo newComp, boolean toDatabase) {
      // Nothing is rebuilt when the new directory is empty or equal to the old one; only a real
      // move changes the absolute paths that compToUri computes.
      if (TextUtils.isEmpty(newComp.getAbsFilesDir())) return;
      if (Objects.equals(oldComp.getAbsFilesDir(), newComp.getAbsFilesDir())) return;
      if (shouldHandle(newComp)) {
        updateUri(newComp, toDatabase);
      }
    }

    @Override
    public void onPropertyChange(LocalComponentInfo component, boolean toDatabase) {
      if (shouldHandle(component)) {
        updateUri(component, toDatabase);
      }
    }
  };

  @Override
  public void invoke() {
    // Entry point from the VoidCallback contract; it only triggers the one-time load, and later
    // calls return at the volatile check.
    Logger.i(TAG, "init, start do init");
    ensureInitialized();
  }

}
