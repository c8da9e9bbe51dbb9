/*
 * Measures network performance to servers by sending plain-HTTP range requests straight to IP
 * addresses, and also runs one-off probe requests, all through one dedicated OkHttp client.
 * getHostSpeed resolves each host, trims its IP list and hands it to getIpSpeed. getIpSpeed sends
 * one request per IP and collects per-request results in a map keyed by a generated tag, and the
 * host-level caller gets one combined answer once every host has reported. Timing data arrives
 * separately through the public record* methods, which fill a RequestTsModel stored in recordLists
 * under the same tag; collectCost turns the timestamps into durations, and removeModel drops the
 * model and may report it. All map updates and every callback delivery happen inside runnables
 * posted to workHandler, and tests run only while the AB switch, the foreground flag and the wait
 * flag are all true.
 */
package com.valdanor.pinduoduo.arch.quickcall.iptest;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.net_base.hera.util.IpUtils;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.ab.api.AbChangeListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.QuickCallWorkHandler;
import com.valdanor.pinduoduo.basekit.util.IdUtil;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class IpTestManager {
   /**
    * Configuration key whose JSON value (hostMaxNum, ipMaxNum, range, defaultPath) is parsed by
    * updateConfig at construction and again on every change.
    */
   private final static String CONFIG_KEY_IPTEST = "Network.config_for_ip_test_speed";
   /**
    * AB switch read into enableIpSpeed; it is one of the three flags that enableIpsSpeed requires.
    */
   private final static String AB_KEY_ENABLE_IPSPEED = "ab_enable_ipspeed_5190";
   /**
    * Per-request timing models keyed by request tag. Only recordCallStart adds entries and only
    * removeModel removes them; every other record* method updates an existing entry and ignores
    * unknown tags. The map is touched only from runnables posted to workHandler.
    */
   private HashMap<String, RequestTsModel> recordLists = new HashMap<>();
   /**
    * Report id that removeModel uses when it sends a finished model to the tracker.
    */
   private static final int GROUP_IP_IPTEST_CMTV = 10371;

   /**
    * Default type value for HostSpeedRequest.
    */
   public static final int IP_SPEED_HTTP = 1;
   /**
    * Built once in the constructor, with IpTestDns for name resolution and an IPTestEventListener
    * attached; getIpSpeed and getProbeTestResult both send through it.
    */
   private OkHttpClient httpClient;
   /**
    * Handler onto which every state update and every callback delivery in this class is posted.
    */
   private final PddHandler workHandler;
   /**
    * Upper bound on the hosts taken from a HostSpeedRequest; overwritten by updateConfig.
    */
   private static int HOST_MAX_NUM = 3;
   /**
    * Default upper bound on IPs tested per host, used when getHostSpeed receives a non-positive
    * useIpNumLimit.
    */
   private static int IP_MAX_NUM = 3;
   private static final String TAG = "IpTestManager";
   /**
    * Path used when an IpSpeedRequest has an empty path.
    */
   private static String DEFAULT_PATH = "/network.mp4";
   /**
    * Range header value for speed requests. The inclusive HTTP range 0-49999 asks for at most
    * 50000 bytes, which bounds the download and therefore the data the speed figure is based on.
    */
   private static String RANGE_CONTROL = "bytes=0-49999";
   /**
    * Starts false, so no speed test runs until setWaitTenSec(true) has been called.
    */
   private static boolean waitTenSec = false;
   /**
    * Starts true and is updated by onForeground.
    */
   private static boolean foreground = true;
   /**
    * Gates the verbose per-event logging.
    */
   private static boolean enableLogger = true;
   /**
    * Mirrors the AB switch; the AB change listener registered in the constructor refreshes it.
    */
   private static boolean enableIpSpeed;

   /**
    * Lazily created singleton; see getInstance.
    */
   private static IpTestManager sInstance;

   /**
    * Builds the client and reads the AB switch and the configuration once, then registers
    * listeners so that later AB or config changes update the static fields in place.
    */
   private IpTestManager() {
      httpClient = new OkHttpClient.Builder().dns(IpTestDns.getsInstance()).eventListener(new IPTestEventListener()).build();
      workHandler = QuickCallWorkHandler.getWorkHandler();

      enableIpSpeed = AbTest.instance().isFlowControl(AB_KEY_ENABLE_IPSPEED, false);
      Logger.i(TAG, "init enableIpSpeed:%s", enableIpSpeed);

      AbTest.instance().addAbChangeListener(new AbChangeListener() {
         @Override
         public void onABChanged() {
            enableIpSpeed = AbTest.instance().isFlowControl(AB_KEY_ENABLE_IPSPEED, false);
            Logger.i(TAG, "onABChanged:%s", enableIpSpeed);
         }
      });

      // Initial read with isInit true; an empty value leaves the defaults already held in the
      // static fields.
      updateConfig(Configuration.getInstance().getConfiguration(CONFIG_KEY_IPTEST, ""), true);
      Configuration.getInstance().registerListener(CONFIG_KEY_IPTEST, new ConfigChangeListener() {
         @Override
         public void onConfigChanged(String key, String oldVal, String newVal) {
            // Guards against the listener being notified about a different key.
            if (TextUtils.equals(CONFIG_KEY_IPTEST, key)) {
               updateConfig(newVal, false);
            }
         }
      });
   }


   /**
    * Records whether the app is in the foreground. A false value makes enableIpsSpeed return
    * false, so later getHostSpeed and getIpSpeed calls fail straight away.
    */
   public void onForeground(boolean isForeground) {
      foreground = isForeground;
      Logger.i(TAG, "IpTestManager:onForeground:%s", isForeground);
   }

   /**
    * Sets the static flag that enableIpsSpeed also requires; tests stay disabled until this is
    * called with true.
    */
   public void setWaitTenSec(boolean waitTenSec) {
      IpTestManager.waitTenSec = waitTenSec;
      Logger.i(TAG, "IpTestManager:setWaitTenSec:%s", waitTenSec);

   }

   /**
    * Each missing JSON key falls back to its own default, while a parse error resets all four
    * fields to their defaults; empty or null input changes nothing. Example: {"hostMaxNum":5}
    * gives HOST_MAX_NUM 5, IP_MAX_NUM 3, range "bytes=0-49999" and path "/network.mp4".
    */
   private void updateConfig(String value, boolean isInit) {
      if (!TextUtils.isEmpty(value)) {
         try {
            JSONObject jsonObject = new JSONObject(value);
            HOST_MAX_NUM = jsonObject.optInt("hostMaxNum", 3);
            IP_MAX_NUM = jsonObject.optInt("ipMaxNum", 3);
            RANGE_CONTROL = jsonObject.optString("range", "bytes=0-49999");
            DEFAULT_PATH = jsonObject.optString("defaultPath", "/network.mp4");
            Logger.i(TAG, "hostMaxNum:%d ipMaxNum:%d  range:%s,isInit:%s", HOST_MAX_NUM, IP_MAX_NUM, RANGE_CONTROL, isInit);
         } catch (Exception e) {
            HOST_MAX_NUM = 3;
            IP_MAX_NUM = 3;
            RANGE_CONTROL = "bytes=0-49999";
            DEFAULT_PATH = "/network.mp4";
            Logger.e(TAG, "updateConfig:e:%s", e.getMessage());
         }
      }
   }


   /**
    * True only when the AB switch, the foreground flag and the wait flag are all true, and each
    * call logs the three values. Example: with the AB switch on and the app in the foreground, but
    * setWaitTenSec never called, it returns false.
    */
   public static boolean enableIpsSpeed() {
      boolean enable = enableIpSpeed && foreground && waitTenSec;
      Logger.i(TAG, "enableIpSpeed:%s,foreground:%s,waitTenSec:%s", enableIpSpeed, foreground,waitTenSec);
      return enable;
   }

   /**
    * Double-checked locking: the outer check skips the lock once the instance exists, and the
    * inner check inside the lock stops two racing callers from both running the constructor.
    */
   public static IpTestManager getInstance() {
      if (sInstance == null) {
         synchronized (IpTestManager.class) {
            if (sInstance == null) {
               sInstance = new IpTestManager();
            }
         }
      }
      return sInstance;
   }


   /**
    * Tests each distinct non-empty host among the first HOST_MAX_NUM in the request and reports
    * once through callback.onResponse when every host has an entry. It calls onFail when tests are
    * disabled or the host list is null or empty. A positive useIpNumLimit caps the IPs tested per
    * host; otherwise IP_MAX_NUM applies. A null callback returns at once with nothing posted.
    */
   public void getHostSpeed(final HostSpeedRequest hostSpeedRequest, final HostSpeedCallback callback, final int useIpNumLimit) {
      if (callback == null) {
         Logger.i(TAG, "getHostSpeed:callback is null");
         return;
      }

      // Posting the failure keeps every callback delivery on workHandler, matching the success
      // path.
      if (!enableIpsSpeed()) {
         workHandler.post("IpTestManager#getHostSpeed1", new Runnable() {
            @Override
            public void run() {
               Logger.w(TAG, "getHostSpeed current not allow ipSpeed");
               callback.onFail(new Exception("current not allow ipSpeed"));
            }
         });
         return;
      }

      workHandler.post("IpTestManager#getHostSpeed2", new Runnable() {
         @Override
         public void run() {
            // One entry per host: null while pending, then a HostItemSpeedResponse when that
            // host's IP test finishes. checkCollectHostResponseDone reads these nulls to tell when
            // all hosts are done.
            final HashMap<String, HostItemSpeedResponse> hostItemSpeedResponseHashMap = new HashMap();

            if (hostSpeedRequest != null && hostSpeedRequest.hostsList != null && hostSpeedRequest.hostsList.size() > 0) {
               // Keeps the first HOST_MAX_NUM entries; a shorter list comes back as the same
               // object.
               final List<String> hostsList = keepNumItems(hostSpeedRequest.hostsList, HOST_MAX_NUM);

               // Using hosts as map keys drops empty strings and duplicates. Example:
               // ["a.com","a.com","b.com"] yields two pending entries, so the caller gets results
               // for two hosts.
               for (String hostItem : hostsList) {
                  if (!TextUtils.isEmpty(hostItem)) {
                     hostItemSpeedResponseHashMap.put(hostItem, null);
                  }
               }

               // Iterates over a copy of the key set, because the completion runnables later call
               // put on this map; the copy keeps the loop apart from those writes.
               for (final String hostItem : new ArrayList<>(hostItemSpeedResponseHashMap.keySet())) {
                  if (!TextUtils.isEmpty(hostItem)) {
                     // Name resolution is timed inside this workHandler runnable, and fillDnsCost
                     // later writes the elapsed time into every per-IP result.
                     final long resolveIpStartTs = SystemClock.elapsedRealtime();
                     final List<String> ips = IpTestDns.getsInstance().resolveIps(hostItem);
                     final long dnsCost = SystemClock.elapsedRealtime() - resolveIpStartTs;
                     //有些host解析出来的ip较多，会限制ip数量
                     final List<String> ipList = keepNumItems(ips, useIpNumLimit > 0 ? useIpNumLimit : IP_MAX_NUM);

                     // The host travels with the request so that getIpSpeed can send it as the
                     // Host header while it connects to the raw IP.
                     final IpSpeedRequest ipSpeedRequest = new IpSpeedRequest(ipList, hostSpeedRequest.path, hostItem);

                     getIpSpeed(ipSpeedRequest, new IpSpeedCallback() {
                        @Override
                        public void onResponse(final IpSpeedResponse ipSpeedResponse) {
                           // Although getIpSpeed already calls back from a workHandler runnable,
                           // the map update is posted again as its own runnable on the same
                           // handler, like every other write to the shared map.
                           workHandler.post("IpTestManager#getHostSpeed3", new Runnable() {
                              @Override
                              public void run() {
                                 // Overwrites each IP entry's dnsCost with the host resolution
                                 // time measured above. Example: if resolveIps took 35 ms, every
                                 // IP result for this host reports dnsCost 35.
                                 fillDnsCost(ipSpeedResponse, dnsCost);
                                 HostItemSpeedResponse hostItemSpeedResponse = new HostItemSpeedResponse();
                                 hostItemSpeedResponse.host = hostItem;
                                 // allIps keeps the full resolved list even though only ipList was
                                 // tested. Example: five resolved IPs with a limit of three give
                                 // five entries in allIps and at most three in the result map.
                                 hostItemSpeedResponse.allIps = ips;
                                 if (ipSpeedResponse != null && ipSpeedResponse.ipTestResponseMap != null) {
                                    if (hostItemSpeedResponse.ipTestResponseMap != null) {
                                       // The constructor already allocated an empty map, and the
                                       // results are copied into it. Its keys are the per-request
                                       // tags from getIpSpeed, not IP strings.
                                       hostItemSpeedResponse.ipTestResponseMap.clear();
                                       hostItemSpeedResponse.ipTestResponseMap.putAll(ipSpeedResponse.ipTestResponseMap);
                                    }
                                 }
                                 hostItemSpeedResponseHashMap.put(hostItem, hostItemSpeedResponse);

                                 //检测结果全部返回，返回给调用者
                                 HostSpeedResponse hostSpeedResponse = checkCollectHostResponseDone(hostItemSpeedResponseHashMap);
                                 // checkCollectHostResponseDone returns null while any host is
                                 // still pending, so only the runnable that fills the last pending
                                 // entry delivers the combined response.
                                 if (hostSpeedResponse != null) {
                                    callback.onResponse(hostSpeedResponse);
                                 }
                              }
                           });
                        }

                        @Override
                        public void onFail(final Exception e) {
                           workHandler.post("IpTestManager#getHostSpeed4", new Runnable() {
                              @Override
                              public void run() {
                                 // A failed IP test still counts as a finished host: the entry
                                 // carries the exception and the resolved IPs, and the caller
                                 // receives a normal onResponse with this host failed rather than
                                 // an onFail. Example: resolveIps returns null, keepNumItems
                                 // passes the null through, getIpSpeed fails with "argus  has
                                 // problem!", and this branch records that exception.
                                 HostItemSpeedResponse hostItemSpeedResponse = new HostItemSpeedResponse();
                                 hostItemSpeedResponse.allIps = ips;
                                 hostItemSpeedResponse.exception = e;
                                 hostItemSpeedResponseHashMap.put(hostItem, hostItemSpeedResponse);

                                 HostSpeedResponse hostSpeedResponse = checkCollectHostResponseDone(hostItemSpeedResponseHashMap);
                                 if (hostSpeedResponse != null) {
                                    callback.onResponse(hostSpeedResponse);
                                 }
                              }
                           });
                        }
                     });
                  }
               }
            } else {
               // A null request, a null host list or an empty list ends up here.
               workHandler.post("IpTestManager#getHostSpeed5", new Runnable() {
                  @Override
                  public void run() {
                     callback.onFail(new Exception("host list is invalid"));
                  }
               });

            }
         }
      });
   }

   /**
    * Writes the same dnsCost into every non-null entry of the result map and skips entries with
    * empty keys.
    */
   private void fillDnsCost(IpSpeedResponse ipSpeedResponse, long dnsCost) {
      if (ipSpeedResponse != null && ipSpeedResponse.ipTestResponseMap != null) {
         Set<String> keys = ipSpeedResponse.ipTestResponseMap.keySet();
         for (String key : keys) {
            if (!TextUtils.isEmpty(key)) {
               IpTestResponse ipTestResponse = ipSpeedResponse.ipTestResponseMap.get(key);
               if (ipTestResponse != null) {
                  ipTestResponse.dnsCost = dnsCost;
               }
            }
         }
      }
   }

   /**
    * 只保留前ipMaxNum个元素，数量不超过时返回原列表
    */
   private List<String> keepNumItems(List<String> ipListsOrigin, int ipMaxNum) {
      List<String> keepNumItems = new ArrayList<>();
      // Null input is returned as null, and a list at or under the limit is returned as the same
      // object, so callers must handle null and must not treat the result as a copy. Example: a
      // limit of 3 and five items give a new list of the first three.
      if (ipListsOrigin != null && ipListsOrigin.size() > ipMaxNum) {
         for (int i = 0; i < ipMaxNum; i++) {
            keepNumItems.add(ipListsOrigin.get(i));
         }
         return keepNumItems;
      }
      return ipListsOrigin;
   }

   /**
    * Sends one GET per valid IP to the IP literal, with the original host in the Host header and
    * RANGE_CONTROL in the Range header. It calls callback.onResponse once every request has an
    * IpTestResponse, whether that request succeeded or failed. onFail covers disabled tests, bad
    * arguments, or a list with no valid IP. Results are keyed by the generated request tag, and
    * realIp holds the address actually used when a timing model was recorded.
    */
   public void getIpSpeed(final IpSpeedRequest ipSpeedRequest, final IpSpeedCallback callback) {
      if (callback == null) {
         Logger.e(TAG, "getIpSpeed call back is null");
         return;
      }
      if (!enableIpsSpeed()) {
         workHandler.post("IpTestManager#getIpSpeed1", new Runnable() {
            @Override
            public void run() {
               Logger.w(TAG, "getIpSpeed current not allow ipSpeed");
               callback.onFail(new Exception("current not allow ipSpeed"));
            }
         });
         return;
      }

      // Requires a non-empty IP list and a non-empty host; otherwise the else branch reports
      // "argus  has problem!".
      if (ipSpeedRequest != null && ipSpeedRequest.ipLists != null && ipSpeedRequest.ipLists.size() > 0 && callback != null
              && !TextUtils.isEmpty(ipSpeedRequest.host)) {
         // Maps each tag to its (request, result) pair; a null result marks a request still in
         // flight, which checkCollectResponseDone relies on.
         final HashMap<String, NonFinalPair<Request, IpTestResponse>> reqeustRecord = new HashMap<>();
         for (String ip : ipSpeedRequest.ipLists) {
            if (IpUtils.isIp(ip)) {
               //构造IP直连的url，和host创建okhttp网络请求
               String url = "";
               if (IpUtils.isIpv4(ip)) {
                  url = "http://" + ip + (TextUtils.isEmpty(ipSpeedRequest.path) ? DEFAULT_PATH : ipSpeedRequest.path);
               } else {
                  url = "http://[" + ip + "]" + (TextUtils.isEmpty(ipSpeedRequest.path) ? DEFAULT_PATH : ipSpeedRequest.path);
               }
               // The tag is attached to the OkHttp request and is the key into both reqeustRecord
               // and recordLists, so timing records made under this tag line up with this result.
               String tag = IdUtil.newId();
               // The Host header lets the server at the raw IP serve the tested host rather than
               // see only the address.
               Request request = new Request.Builder().url(url).method("GET", null).addHeader("Host", ipSpeedRequest.host).addHeader("Range", RANGE_CONTROL).tag(tag).build();
               if (enableLogger) {
                  Logger.i(TAG, "Request:%s", request.toString());
               }
               reqeustRecord.put(tag, new NonFinalPair<Request, IpTestResponse>(request, null));
            } else {
               Logger.i(TAG, "ip is invalid! %s", ip);
            }
         }

         // Every IP failed IpUtils.isIp, so nothing would be sent and no result could ever
         // complete; the caller gets a failure instead.
         if (reqeustRecord.isEmpty()) {
            workHandler.post("IpTestManager#getIpSpeed2", new Runnable() {
               @Override
               public void run() {
                  callback.onFail(new Exception("ip is invalid!"));
               }
            });
            return;
         }

         // All requests are enqueued from a workHandler runnable; OkHttp then runs them
         // concurrently and calls back on its own threads.
         workHandler.post("IpTestManager#getIpSpeed3", new Runnable() {
            @Override
            public void run() {
               Set<String> reqeustRecordKeys = reqeustRecord.keySet();
               for (final String tag : reqeustRecordKeys) {
                  final NonFinalPair<Request, IpTestResponse> pairItem = reqeustRecord.get(tag);
                  if (pairItem.first != null) {
                     httpClient.newCall(pairItem.first).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                           // Hands the failure back to workHandler so that the shared pair and map
                           // are written from there. A failed request still fills its slot, so the
                           // overall answer can still come through onResponse.
                           workHandler.post("IpTestManager#getIpSpeed4", new Runnable() {
                              @Override
                              public void run() {
                                 IpTestResponse ipTestResponse = new IpTestResponse();
                                 ipTestResponse.exception = e;
                                 ipTestResponse.isOnFailure = true;
                                 pairItem.second = ipTestResponse;
                                 // Scene 3 marks the IP-test failure path in the removeModel log.
                                 removeModel(tag, 3);
                                 IpSpeedResponse ipSpeedResponse = checkCollectResponseDone(reqeustRecord);
                                 if (ipSpeedResponse != null) {
                                    callback.onResponse(ipSpeedResponse);
                                 }
                              }
                           });
                        }

                        @Override
                        public void onResponse(Call call, Response okResponse) {
                           // Body, code and headers are read here on the OkHttp callback thread,
                           // and only plain values go to workHandler. If reading the body throws,
                           // the exception is swallowed and httpCode stays -1 with headers null,
                           // because the code is read after the body.
                           int httpCode = -1;
                           Headers headers = null;
                           byte[] bodyBytes = null;
                           try {
                              if (okResponse != null) {
                                 if (okResponse.body() != null) {
                                    bodyBytes = okResponse.body().bytes();
                                 }

                                 httpCode = okResponse.code();
                                 headers = okResponse.headers();
                              }
                           } catch (Exception e) {
                              Logger.e(TAG, "onResponse");
                           } finally {
                              if (okResponse != null) {
                                 // Closing in finally releases the response even when reading
                                 // failed.
                                 okResponse.close();
                              }
                           }

                           final int finalHttpCode = httpCode;
                           final Headers finalHeaders = headers;
                           final byte[] finalHttpBody = bodyBytes;

                           workHandler.post("IpTestManager#getIpSpeed5", new Runnable() {
                              @Override
                              public void run() {
                                 IpTestResponse ipTestResponse = new IpTestResponse();
                                 ipTestResponse.httpCode = finalHttpCode;
                                 ipTestResponse.headers = finalHeaders;
                                 // The model exists only if recordCallStart ran for this tag and
                                 // removeModel has not yet removed it; otherwise the timing fields
                                 // keep their zero defaults.
                                 RequestTsModel model = recordLists.get(tag);
                                 if (model != null) {
                                    model.httpCode = finalHttpCode;
                                    if (model.allCost > 0 && finalHttpBody != null) {
                                       // Bytes per millisecond divided by 1.024 gives kilobytes of
                                       // 1024 bytes per second. Example: a 50000-byte body with
                                       // allCost 500 ms gives 50000 / 512 ≈ 97.7 kB/s. If allCost
                                       // is still 0 because collectCost has not run for this tag,
                                       // speed stays 0.
                                       ipTestResponse.speed = ((double) finalHttpBody.length / (model.allCost * 1.024f));
                                       Logger.i(TAG, "realdIp:" + model.realIp + ", ipSpeed:" + ipTestResponse.speed + "kB/s");
                                    }
                                    fillFileds(ipTestResponse, model);
                                 } else {
                                    Logger.e(TAG, "tag:%s  getIpSpeed model is null!", tag);
                                 }

                                 // Scene 4 marks the IP-test success path; removeModel only posts
                                 // its work, and the model was already read above.
                                 removeModel(tag, 4);
                                 pairItem.second = ipTestResponse;

                                 IpSpeedResponse ipSpeedResponse = checkCollectResponseDone(reqeustRecord);
                                 if (ipSpeedResponse != null) {
                                    callback.onResponse(ipSpeedResponse);
                                 }
                              }
                           });

                        }
                     });
                  }
               }

            }
         });
      } else {
         // Reached for a null request, an empty IP list or an empty host.
         workHandler.post("IpTestManager#getIpSpeed6", new Runnable() {
            @Override
            public void run() {
               callback.onFail(new Exception("argus  has problem!"));
               Logger.e(TAG, "argus  has problem!");
            }
         });
      }
   }

   /**
    * Returns null as soon as any host value is null, meaning that host is still pending; otherwise
    * it copies all entries into a new HostSpeedResponse. An empty map yields an empty, non-null
    * response.
    */
   private static HostSpeedResponse checkCollectHostResponseDone(HashMap<String, HostItemSpeedResponse> reqeustRecord) {
      HostSpeedResponse responseTmp = new HostSpeedResponse();
      Set<String> keys = reqeustRecord.keySet();
      for (String key : keys) {
         HostItemSpeedResponse hostItemSpeedResponse = reqeustRecord.get(key);

         if (hostItemSpeedResponse != null) {
            if (responseTmp.responseHashMap != null) {
               responseTmp.responseHashMap.put(key, hostItemSpeedResponse);
            }
         } else {
            return null;
         }
      }
      return responseTmp;
   }

   /**
    * Applies the same rule to one host's requests: null while any pair lacks a result, else a new
    * IpSpeedResponse keyed by request tag. The pair itself is never null, because every key was
    * added together with a pair.
    */
   private static IpSpeedResponse checkCollectResponseDone(HashMap<String, NonFinalPair<Request, IpTestResponse>> reqeustRecord) {
      IpSpeedResponse responseTmp = new IpSpeedResponse();
      Set<String> keys = reqeustRecord.keySet();
      for (String key : keys) {
         NonFinalPair<Request, IpTestResponse> nonFinalPair = reqeustRecord.get(key);
         if (nonFinalPair.second != null) {
            if (responseTmp.ipTestResponseMap != null) {
               responseTmp.ipTestResponseMap.put(key, nonFinalPair.second);
            }
         } else {
            return null;
         }
      }
      return responseTmp;
   }


   /**
    * Copies the derived durations out of the timing model; the model's secureCost becomes tlsCost.
    */
   private void fillFileds(IpTestResponse ipTestResponse, RequestTsModel model) {
      ipTestResponse.allCost = model.allCost;
      ipTestResponse.dnsCost = model.dnsCost;
      ipTestResponse.connectCost = model.connectCost;
      ipTestResponse.tlsCost = model.secureCost;
      ipTestResponse.requestHeaderCost = model.requestHeadersCost;
      ipTestResponse.requestBodyCost = model.requestBodyCost;
      ipTestResponse.responseHeaderCost = model.responseHeaderCost;
      ipTestResponse.responseBodyCost = model.responseBodyCost;
      ipTestResponse.realIp = model.realIp;
   }

   /**
    * Does the same copy as the IP-test version and adds probe-only fields. transferCost reuses
    * responseHeaderCost, serverCost comes from recordServerCost, and recvCost is the gap from the
    * end of the response headers to the end of the body, set only when both timestamps were
    * recorded. Example: headers ending at 1200 and the body at 1350 give recvCost 150.
    */
   private void fillFileds(ProbeResponse probeResponse, RequestTsModel model) {
      probeResponse.allCost = model.allCost;
      probeResponse.dnsCost = model.dnsCost;
      probeResponse.connectCost = model.connectCost;
      probeResponse.tlsCost = model.secureCost;
      probeResponse.requestHeaderCost = model.requestHeadersCost;
      probeResponse.requestBodyCost = model.requestBodyCost;
      probeResponse.responseHeaderCost = model.responseHeaderCost;
      probeResponse.responseBodyCost = model.responseBodyCost;
      probeResponse.realIp = model.realIp;
      probeResponse.transferCost = model.responseHeaderCost;
      probeResponse.serverCost = model.serverCost;
      if (model.responseBodyEndTs > 0 && model.responseHeadersEndTs > 0) {
         probeResponse.recvCost = model.responseBodyEndTs - model.responseHeadersEndTs;
      }
   }

   /**
    * Sends one copy of the caller's request through the test client and reports the body, code,
    * headers and recorded timings through the callback, posted to workHandler. Any exception
    * thrown while building or enqueueing is caught and delivered as onFail with a null call and a
    * null response.
    */
   public void getProbeTestResult(final ProbeHttpRequest probeHttpRequest, final ProbeCallback callback) {
      try {

         if (callback == null) {
            Logger.e(TAG, "getIpSpeed call back is null");
            return;
         }
         // The "probe" prefix keeps these tags apart from speed-test tags in recordLists; the tag
         // links this call to its timing model.
         final String tag = "probe" + IdUtil.newId();

         if (probeHttpRequest == null || probeHttpRequest.request == null || probeHttpRequest.request.url() == null) {
            workHandler.post("IpTestManager#getProbeTestResult2", new Runnable() {
               @Override
               public void run() {
                  if (callback != null) {
                     callback.onFail(null, null, new Exception("ProbeRequest is null!"));
                     Logger.e(TAG, "getProbeTest request is null ");
                  }
               }
            });

            return;
         }

         if (callback == null) {
            Logger.e(TAG, "callback is null return!");
            return;
         }

         // The builder starts from the caller's request, so its method, headers and body carry
         // over.
         String reqHost = probeHttpRequest.request.url().toString();
         Request.Builder builder = probeHttpRequest.request.newBuilder();
         builder.url(reqHost);
         // Asks for the connection to be closed after this exchange, so it is not kept for reuse.
         builder.addHeader("Connection", "close");
         // Attaches the whole ProbeHttpRequest, including reserveIp, as a typed tag that code
         // handling the request can read back; the string tag is set separately.
         builder.tag(ProbeHttpRequest.class, probeHttpRequest);
         builder.tag(tag);
         Request request = builder.build();

         httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
               workHandler.post("IpTestManager#getProbeTestResult", new Runnable() {
                  @Override
                  public void run() {
                     if (e != null) {
                        Logger.e(TAG, "Exception:%s", e.getMessage());
                     }
                     ProbeResponse probeResponse = new ProbeResponse();
                     // The model is read before removeModel is posted, so the caller still sees
                     // the recorded timings; scene 1 marks this failure path.
                     RequestTsModel model = recordLists.get(tag);
                     if (model != null) {
                        fillFileds(probeResponse, model);
                     } else {
                        Logger.e(TAG, "tag:%s  getProbeTestResult model is null!", tag);
                     }
                     // A null IOException is replaced, so the callback always receives a non-null
                     // exception.
                     callback.onFail(call, probeResponse, e == null ? new IOException("originException is null!") : e);
                     removeModel(tag, 1);
                  }
               });
            }

            @Override
            public void onResponse(final Call call, Response okResponse) {
               // An empty body and code -1 remain if the response or its body is missing or if
               // reading throws.
               String httpBody = "";
               int httpCode = -1;
               Headers responseHeaders = null;

               try {
                  if (okResponse != null) {
                     if (okResponse.body() != null) {
                        // string() reads the whole body into memory as text, whereas the speed
                        // test keeps the bytes only to count them.
                        httpBody = okResponse.body().string();
                     }

                     httpCode = okResponse.code();
                     responseHeaders = okResponse.headers();
                  }
               } catch (Exception e) {
                  Logger.e(TAG, "onResponse");
               } finally {
                  if (okResponse != null) {
                     okResponse.close();
                  }
               }

               final String finalHttpBody = httpBody;
               final int finalHttpCode = httpCode;
               final Headers finalHeaders = responseHeaders;
               workHandler.post("IpTestManager#getProbeTestResult1", new Runnable() {
                  @Override
                  public void run() {
                     ProbeResponse probeResponse = new ProbeResponse();
                     probeResponse.httpBody = finalHttpBody;
                     probeResponse.httpCode = finalHttpCode;
                     probeResponse.headers = finalHeaders;
                     RequestTsModel model = recordLists.get(tag);

                     if (model != null) {
                        fillFileds(probeResponse, model);
                     } else {
                        Logger.e(TAG, "tag:%s  getProbeTestResult model is null!", tag);
                     }

                     // The callback runs before removal, so the timings read above come from the
                     // live model; scene 2 marks this success path.
                     callback.onResponse(call, probeResponse);
                     removeModel(tag, 2);
                  }
               });
            }
         });
      } catch (final Exception e) {
         // Catches failures such as a request that cannot be built; the callback still receives
         // them on workHandler.
         workHandler.post("IpTestManager#getProbeTestResult3", new Runnable() {
            @Override
            public void run() {
               if (callback != null) {
                  callback.onFail(null, null, e);
               }
               Logger.e(TAG, "getProbeTestResult :%s", e.getMessage());
            }
         });
      }
   }

   private String replaceHostWithIp(String httpUrl, String ip, boolean notUseBracket) {
      String host = getHostFromUrl(httpUrl);
      if (!TextUtils.isEmpty(host)) {
         return httpUrl.replaceFirst(host, notUseBracket ? ip : "[" + ip + "]");
      }
      return httpUrl;
   }

   private String https2http(String url) {
      String replaceUrl = url;
      if (url.startsWith("https")) {
         replaceUrl = url.replaceFirst("https", "http");
      }
      return replaceUrl;
   }

   /**
    * Returns the host that android.net.Uri parses, which can be null for a URI without a host, or
    * an empty string when parsing throws.
    */
   public static String getHostFromUrl(String httpUrl) {
      try {
         Uri uri = Uri.parse(httpUrl);
         if (uri != null) {
            return uri.getHost();
         } else {
            Logger.e(TAG, "url:%s parse null", httpUrl);
         }
      } catch (Exception e) {

      }

      return "";
   }

   /**
    * The only record* method that creates a model, so it must be called for a tag before the
    * others; updates from record* runnables that run while no model exists for the tag are
    * dropped. The time is captured before posting, so queue delay on workHandler does not shift
    * it, and a repeated call for the same tag only resets callStartTs.
    */
   public void recordCallStart(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();
         workHandler.post("IpTestManager#recordCallStart", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model == null) {
                  model = new RequestTsModel();
                  model.tag = tag;
                  recordLists.put(tag, model);
                  if (enableLogger) {
                     Logger.i(TAG, "recordCallStart->tag:%s put model", tag);
                  }
               }
               model.callStartTs = now;
               if (enableLogger) {
                  Logger.i(TAG, "recordCallStart->tag:%s", tag);
               }
            }
         });
      }
   }


   /**
    * Stores the DNS start time on an existing model. Like the other stage recorders below, it
    * ignores an empty or unknown tag and takes the time at call time rather than when the runnable
    * runs.
    */
   public void recordDnsStart(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();
         workHandler.post("IpTestManager#recordDnsStart", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.dnsStartTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordDnsStart->tag:%s", tag);
                  }
               }
            }
         });
      }
   }

   /**
    * Pairs with recordDnsStart; collectCost derives dnsCost only when both are positive.
    */
   public void recordDnsEnd(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();
         workHandler.post("IpTestManager#recordDnsEnd", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.dnsEndTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordDnsEnd->tag:%s", tag);
                  }
               }
            }
         });
      }
   }

   /**
    * Start of the connect span, which in collectCost still includes the TLS span.
    */
   public void recordConnectStart(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();

         workHandler.post("IpTestManager#recordConnectStart", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.connectStartTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordConnectStart->tag:%s", tag);
                  }
               }
            }
         });
      }
   }

   /**
    * Start of the TLS span; see recordSecureConnectEnd.
    */
   public void recordsecureConnectStart(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();

         workHandler.post("IpTestManager#recordsecureConnectStart", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.secureConnectStartTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordsecureConnectStart->tag:%s", tag);
                  }
               }
            }
         });
      }
   }

   /**
    * Together with recordsecureConnectStart this yields secureCost, which collectCost also
    * subtracts from connectCost.
    */
   public void recordSecureConnectEnd(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();

         workHandler.post("IpTestManager#recordSecureConnectEnd", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.secureConnectEndTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordSecureConnectEnd->tag:%s", tag);
                  }
               }
            }
         });
      }
   }

   /**
    * End of the connect span used for connectCost.
    */
   public void recordConnectEnd(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();

         workHandler.post("IpTestManager#recordConnectEnd", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.connectEndTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordConnectEnd->tag:%s", tag);
                  }
               }
            }
         });
      }
   }

   /**
    * No duration is derived from this timestamp; it only shows up in the model's toString log.
    */
   public void recordConnectFailed(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();

         workHandler.post("IpTestManager#recordConnectFailed", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.connectFailedTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordConnectFailed->tag:%s", tag);
                  }
               }
            }
         });
      }
   }

   /**
    * Stored timestamp with no derived duration; it appears in the toString log.
    */
   public void recordConnectionAcquired(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();

         workHandler.post("IpTestManager#recordConnectionAcquired", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.connectionAcquiredTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordConnectionAcquired->tag:%s", tag);
                  }
               }
            }
         });
      }
   }

   /**
    * Stored like recordConnectionAcquired, for the connection release.
    */
   public void recordConectionReleased(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();

         workHandler.post("IpTestManager#recordConectionReleased", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.connectionReleasedTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordConectionReleased->tag:%s", tag);
                  }
               }
            }
         });
      }
   }


   /**
    * Start of the request-header span.
    */
   public void recordRequestHeadersStart(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();

         workHandler.post("IpTestManger#recordRequestHeadersStart", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.requestHeadersStartTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordRequestHeadersStart->tag:%s", tag);
                  }
               }
            }
         });
      }
   }

   /**
    * End of the request-header span; requestHeadersCost is derived from this pair.
    */
   public void recordRequestHeadersEnd(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();

         workHandler.post("IpTestManager#recordRequestHeadersEnd", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.requestHeadersEndTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordRequestHeadersEnd->tag:%s", tag);
                  }
               }
            }
         });
      }
   }

   /**
    * Start of the request-body span.
    */
   public void recordRequestBodyStart(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();
         workHandler.post("IpTestManager#recordRequestBodyStart", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.requestBodyStartTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordRequestBodyStart->tag:%s", tag);
                  }
               }
            }
         });
      }
   }

   /**
    * End of the request-body span; requestBodyCost is derived from this pair.
    */
   public void recordRequestBodyEnd(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();

         workHandler.post("IpTestManager#recordRequestBodyEnd", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.requestBodyEndTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordRequestBodyEnd->tag:%s", tag);
                  }
               }
            }
         });
      }
   }

   /**
    * Start of the response-header span.
    */
   public void recordResponseHeadersStart(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();

         workHandler.post("IpTestManager#recordResponseHeadersStart", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.responseHeadersStartTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordResponseHeadersStart->tag:%s", tag);
                  }
               }
            }
         });
      }
   }

   /**
    * End of the response-header span; it feeds responseHeaderCost and also the probe's recvCost.
    */
   public void recordResponseHeadersEnd(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();

         workHandler.post("IpTestManager#recordResponseHeadersEnd", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.responseHeadersEndTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordResponseHeadersEnd->tag:%s", tag);
                  }
               }
            }
         });
      }
   }

   /**
    * Start of the response-body span.
    */
   public void recordResponseBodyStart(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();

         workHandler.post("IpTestManager#recordResponseBodyStart", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.responseBodyStartTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordResponseBodyStart->tag:%s", tag);
                  }
               }
            }
         });
      }
   }

   /**
    * End of the response-body span; it feeds responseBodyCost and the probe's recvCost.
    */
   public void recordResponseBodyEnd(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();
         workHandler.post("IpTestManager#recordResponseBodyEnd", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.responseBodyEndTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordResponseBodyEnd->tag:%s", tag);
                  }
               }
            }
         });
      }
   }


   /**
    * Stamps the end time and computes all durations in the same runnable, so allCost and the other
    * costs exist only after this method or recordCallFailed has run for the tag.
    */
   public void recordCallEnd(final String tag) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();

         workHandler.post("IpTestManager#recordCallEnd", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.callEndTs = now;
                  if (enableLogger) {
                     Logger.i(TAG, "recordCallEnd->tag:%s", tag);
                  }
                  collectCost(model);
               }
            }
         });
      }
   }

   /**
    * Treats a failed call as ended: callEndTs is set as well, so allCost covers the failed call,
    * and requestFail and errorMsg go into the report built by removeModel. A null exception gives
    * an empty errorMsg.
    */
   public void recordCallFailed(final String tag, final Exception e) {
      if (!TextUtils.isEmpty(tag)) {
         final long now = SystemClock.elapsedRealtime();
         workHandler.post("IpTestManager#recordCallFailed", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.callEndFailed = model.callEndTs = now;
                  model.requestFail = true;
                  model.errorMsg = e != null ? e.getMessage() : "";
                  if (enableLogger) {
                     Logger.i(TAG, "recordCallFailed->tag:%s", tag);
                  }
                  collectCost(model);
               }
            }
         });
      }
   }

   /**
    * Stores the IP the call actually used; it becomes realIp in results and the "ip" tag in
    * reports. No timestamp is taken.
    */
   public void recordVip(final String tag, final String realIp) {
      if (!TextUtils.isEmpty(tag)) {
         workHandler.post("IpTestManager#recordVip", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.realIp = realIp;
                  if (enableLogger) {
                     Logger.i(TAG, "recordVip->tag:%s ,ip:%s", tag, realIp);
                  }
               }
            }
         });
      }
   }

   /**
    * Stores a server-side duration supplied by the caller; it reaches ProbeResponse.serverCost but
    * is not part of the tracker report.
    */
   public void recordServerCost(final String tag, final long serverCost) {
      if (!TextUtils.isEmpty(tag)) {
         workHandler.post("IpTestManger#recordServerCost", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.get(tag);
               if (model != null) {
                  model.serverCost = serverCost;
                  if (enableLogger) {
                     Logger.i(TAG, "recordServeCost->tag:%s, cost:%d", tag, serverCost);
                  }
               }
            }
         });
      }
   }

   /**
    * Each span is computed only when both of its ends are positive, since 0 means never recorded;
    * otherwise the span keeps its previous value, which is 0 on a fresh model. Example: connect
    * from 100 to 180 and TLS from 120 to 170 give secureCost 50 and connectCost 80 - 50 = 30.
    */
   private void collectCost(RequestTsModel model) {
      if (model != null) {
         if (model.dnsStartTs > 0 && model.dnsEndTs > 0) {
            model.dnsCost = model.dnsEndTs - model.dnsStartTs;
         }

         if (model.connectStartTs > 0 && model.connectEndTs > 0) {
            model.connectCost = model.connectEndTs - model.connectStartTs;
         }

         if (model.secureConnectEndTs > 0 && model.secureConnectStartTs > 0) {
            model.secureCost = model.secureConnectEndTs - model.secureConnectStartTs;
         }

         // The TLS handshake falls inside the connect span, so it is removed here to keep it from
         // being counted twice.
         model.connectCost = model.connectCost - model.secureCost;

         if (model.requestHeadersEndTs > 0 && model.requestHeadersStartTs > 0) {
            model.requestHeadersCost = model.requestHeadersEndTs - model.requestHeadersStartTs;
         }

         if (model.requestBodyEndTs > 0 && model.requestBodyStartTs > 0) {
            model.requestBodyCost = model.requestBodyEndTs - model.requestBodyStartTs;
         }

         if (model.responseHeadersEndTs > 0 && model.responseHeadersStartTs > 0) {
            model.responseHeaderCost = model.responseHeadersEndTs - model.responseHeadersStartTs;
         }

         if (model.responseBodyEndTs > 0 && model.responseBodyStartTs > 0) {
            model.responseBodyCost = model.responseBodyEndTs - model.responseBodyStartTs;
         }

         // allCost runs from call start to call end or failure; it is the figure that getIpSpeed
         // divides the body size by.
         if (model.callEndTs > 0 && model.callStartTs > 0) {
            model.allCost = model.callEndTs - model.callStartTs;
         }
         if (enableLogger) {
            Logger.i(TAG, "collectCost->tag:%s,result:%s", model.tag, model.toString());
         }
      }
   }

   /**
    * Posts removal of the tag's model. The scene value is only logged: 1 and 2 for probe failure
    * and success, 3 and 4 for IP-test failure and success. When the second AB switch is on, the
    * removed model is reported to the tracker with the IP as a tag, status fields as extras and
    * the eight durations as long fields.
    */
   private void removeModel(final String tag, final int scene) {
      if (!TextUtils.isEmpty(tag)) {
         workHandler.post("IpTestManager#removeModel", new Runnable() {
            @Override
            public void run() {
               RequestTsModel model = recordLists.remove(tag);

               // A model that was already removed, or never created, is not reported, so each
               // model is reported at most once.
               if (model != null && AbTest.instance().isFlowControl("ab_enable_report_ipSpeed_result_to_cmtv_5190", false)) {
                  HashMap<String, String> tags = new HashMap<>();
                  HashMap<String, Long> longData = new HashMap<>();
                  HashMap<String, String> fileds = new HashMap();

                  tags.put("ip", model.realIp);
                  fileds.put("tag", model.tag);
                  fileds.put("httpCode", String.valueOf(model.httpCode));
                  // String.valueOf turns a null errorMsg into the text "null" instead of failing.
                  fileds.put("errorMsg", String.valueOf(model.errorMsg));
                  fileds.put("requestFail", String.valueOf(model.requestFail));

                  longData.put("dnsCost", model.dnsCost);
                  longData.put("connectCost", model.connectCost);
                  longData.put("secureCost", model.secureCost);
                  longData.put("requestHeadersCost", model.requestHeadersCost);
                  longData.put("requestBodyCost", model.requestBodyCost);
                  longData.put("responseHeaderCost", model.responseHeaderCost);
                  longData.put("responseBodyCost", model.responseBodyCost);
                  longData.put("allCost", model.allCost);

                  com.valdanor.core.track.ITracker.PMMReport().reportCustom(new com.valdanor.core.track.api.report.model.CustomReport.CustomReportBuilder().setReportId(GROUP_IP_IPTEST_CMTV).setTags(tags).setExtras(fileds).setLongFields(longData).build());
                  Logger.i(TAG, "tags:%s fileds:%s longData:%s", tags, fileds, longData);
               }
               if (enableLogger) {
                  Logger.i(TAG, "removeModel->tag:%s scene:%d", tag, scene);
               }
            }
         });
      }
   }


   /**
    * Mutable pair, so the completion runnables can fill second in place while the map keeps the
    * same entry.
    */
   public static class NonFinalPair<K, V> {
      public K first;
      public V second;

      public NonFinalPair(K k, V v) {
         first = k;
         second = v;
      }
   }

   /**
    * Timing record for one tagged call. Timestamps are SystemClock.elapsedRealtime milliseconds,
    * with 0 meaning not recorded; the cost fields are filled by collectCost, and httpCode stays -1
    * until a speed-test response sets it.
    */
   public static class RequestTsModel {
      String tag = "";

      long callStartTs;

      long dnsStartTs;

      long dnsEndTs;

      long connectStartTs;

      long secureConnectStartTs;

      long secureConnectEndTs;

      long connectEndTs;

      long connectFailedTs;

      long connectionAcquiredTs;

      long connectionReleasedTs;

      long requestHeadersStartTs;

      long requestHeadersEndTs;

      long requestBodyStartTs;

      long requestBodyEndTs;

      long responseHeadersStartTs;

      long responseHeadersEndTs;

      long responseBodyStartTs;

      long responseBodyEndTs;

      long callEndTs;

      /**
       * Set together with callEndTs by recordCallFailed, so it is non-zero only for failed calls.
       */
      long callEndFailed;

      /**
       * Supplied directly by recordServerCost rather than derived.
       */
      long serverCost;

      String realIp;

      long dnsCost;

      long connectCost;

      long secureCost;

      long requestHeadersCost;

      long requestBodyCost;

      long responseHeaderCost;

      long responseBodyCost;

      long allCost;

      boolean requestFail;

      int httpCode = -1;

      String errorMsg;

      /**
       * Lists every field; collectCost logs this text when verbose logging is on.
       */
      @Override
      public String toString() {
         return "RequestTsModel{" +
                 "tag='" + tag + '\'' +
                 ", callStartTs=" + callStartTs +
                 ", dnsStartTs=" + dnsStartTs +
                 ", dnsEndTs=" + dnsEndTs +
                 ", connectStartTs=" + connectStartTs +
                 ", secureConnectStartTs=" + secureConnectStartTs +
                 ", secureConnectEndTs=" + secureConnectEndTs +
                 ", connectEndTs=" + connectEndTs +
                 ", connectFailedTs=" + connectFailedTs +
                 ", connectionAcquiredTs=" + connectionAcquiredTs +
                 ", connectionReleasedTs=" + connectionReleasedTs +
                 ", requestHeadersStartTs=" + requestHeadersStartTs +
                 ", requestHeadersEndTs=" + requestHeadersEndTs +
                 ", requestBodyStartTs=" + requestBodyStartTs +
                 ", requestBodyEndTs=" + requestBodyEndTs +
                 ", responseHeadersStartTs=" + responseHeadersStartTs +
                 ", responseHeadersEndTs=" + responseHeadersEndTs +
                 ", responseBodyStartTs=" + responseBodyStartTs +
                 ", responseBodyEndTs=" + responseBodyEndTs +
                 ", callEndTs=" + callEndTs +
                 ", callEndFailed=" + callEndFailed +
                 ", realIp='" + realIp + '\'' +
                 ", dnsCost=" + dnsCost +
                 ", connectCost=" + connectCost +
                 ", secureCost=" + secureCost +
                 ", requestHeadersCost=" + requestHeadersCost +
                 ", requestBodyCost=" + requestBodyCost +
                 ", responseHeaderCost=" + responseHeaderCost +
                 ", responseBodyCost=" + responseBodyCost +
                 ", allCost=" + allCost +
                 ", requestFail=" + requestFail +
                 ", httpCode=" + httpCode +
                 ", errorMsg='" + errorMsg + '\'' +
                 '}';
      }
   }

   /**
    * Result of one probe. Its timing fields come from the model through fillFileds and stay 0 when
    * no model was found; httpCode is -1 after a read failure, and failure callbacks may receive it
    * with only the timings filled.
    */
   public static class ProbeResponse {
      public long dnsCost;
      public long connectCost;
      public long tlsCost;
      public long requestHeaderCost;
      public long requestBodyCost;
      public long responseHeaderCost;
      public long responseBodyCost;
      public long allCost;
      public String realIp;
      public Headers headers;
      public String httpBody;
      public int httpCode;
      public long transferCost;
      public long sendCost;
      public long recvCost;
      public long serverCost;

      public ProbeResponse() {
      }
   }

   /**
    * Per-request result of an IP speed test; exception and isOnFailure are set only on the
    * network-failure path, and speed is in kB/s as computed in getIpSpeed.
    */
   public static class IpTestResponse {
      public Exception exception;
      public boolean isOnFailure;

      public long dnsCost;
      public long connectCost;
      public long tlsCost;
      public long requestHeaderCost;
      public long requestBodyCost;
      public long responseHeaderCost;
      public long responseBodyCost;
      public long allCost;
      public String realIp;
      public Headers headers;
      public int httpCode;
      public double speed;
   }


   /**
    * Results of one getIpSpeed call, keyed by request tag.
    */
   public static class IpSpeedResponse {
      public Map<String, IpTestResponse> ipTestResponseMap;

      public IpSpeedResponse() {
         ipTestResponseMap = new HashMap<>();
      }
   }

   /**
    * Outcome for one host: either the IP results copied from getIpSpeed or the exception from its
    * onFail; allIps holds the full resolved list.
    */
   public static class HostItemSpeedResponse {
      public Exception exception;
      public String host;
      public List<String> allIps;
      public Map<String, IpTestResponse> ipTestResponseMap;

      public HostItemSpeedResponse() {
         allIps = new ArrayList<>();
         ipTestResponseMap = new HashMap<>();
      }
   }

   /**
    * Combined answer of getHostSpeed; responseHashMap is keyed by host.
    */
   public static class HostSpeedResponse {
      public List<String> allHosts;
      public HashMap<String, HostItemSpeedResponse> responseHashMap;

      public HostSpeedResponse() {
         allHosts = new ArrayList<>();
         responseHashMap = new HashMap<>();
      }
   }


   /**
    * Input to getHostSpeed; path is passed to every host's IP test, and type is stored as given.
    */
   public static class HostSpeedRequest {
      public int type = IP_SPEED_HTTP;
      public String path;
      public List<String> hostsList;

      public HostSpeedRequest(List<String> hostList, String path, int type) {
         this.hostsList = hostList;
         this.path = path;
         this.type = type;
      }
   }


   /**
    * Input to getIpSpeed; an empty path falls back to DEFAULT_PATH.
    */
   public static class IpSpeedRequest {
      public String path;//测速的path
      public List<String> ipLists;//需要测速的ip列表
      public String host;//待测速的host

      public IpSpeedRequest(List<String> ipLists, String path, String host) {
         this.ipLists = ipLists;
         this.path = path;
         this.host = host;
      }
   }


   /**
    * The request to probe plus an extra IP string; the whole object is attached to the sent
    * request as a typed tag.
    */
   public static class ProbeHttpRequest {
      public Request request;
      public String reserveIp;

      public ProbeHttpRequest(Request request, String reserveIp) {
         this.request = request;
         this.reserveIp = reserveIp;
      }
   }


   /**
    * Both methods are invoked from workHandler runnables; onFail may receive a null call and a
    * null response when the request could not be built or sent.
    */
   public interface ProbeCallback {
      void onResponse(Call call, ProbeResponse probeResponse);

      void onFail(Call call, ProbeResponse probeResponse, Exception originException);
   }


   /**
    * onResponse arrives once every request has a result, even if some of them failed; onFail is
    * only for disabled tests or bad input.
    */
   public interface IpSpeedCallback {
      void onResponse(IpSpeedResponse ipSpeedResponse);

      void onFail(Exception e);
   }

   /**
    * onResponse arrives once every host has an entry, with any per-host failures inside it; onFail
    * is for disabled tests or an invalid host list.
    */
   public interface HostSpeedCallback {
      void onResponse(HostSpeedResponse hostSpeedResponse);

      void onFail(Exception e);
   }
}
