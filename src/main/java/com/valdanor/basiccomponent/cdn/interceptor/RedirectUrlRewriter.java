/*
 * Rewrites URLs using redirect routes taken from the CDN strategy, each gated by an AB key. Routes
 * are loaded on the first rewrite call and sorted by rule into three lists: prefix, host-or-path
 * contains, and regex; onConfigUpdated clears and reloads them. rewrite tries prefix routes, then
 * hosts already recorded in matchedRoutes, then contains routes, then regex routes, and returns
 * the first rewrite produced, or the input URL when none applies. Host-level hits from contains
 * and regex routes are remembered, so later URLs on the same host take the shortcut in the second
 * step.
 */
package com.valdanor.basiccomponent.cdn.interceptor;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.basiccomponent.cdn.config.AbControlManager;
import com.valdanor.basiccomponent.cdn.config.CdnConfigManager;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.basiccomponent.cdn.model.RedirectModel;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把指定的 Url 进行重定向改造
 */
public class RedirectUrlRewriter implements UrlRewriter, CdnConfigManager.ConfigListener {

    /**
     * 适用于 url 前缀匹配的地址重写转换
     */
    private List<RedirectModel> redirectRoutes;

    /**
     * 适用于含有关键字段的 Host 场景下的地址重写转换
     */
    private List<RedirectModel> containsRoutes;

    /**
     * 适用于正则表达式的地址重写转换
     */
    private List<RedirectModel> regexRoutes;

    //ab 实验开关， 为支持灰度，可添加指定ab 的实验开关
    private final ArrayList<String> allowedAbKeys = new ArrayList<>();

    //实验开关已经命中的 routes
    private final ConcurrentHashMap<String, RedirectModel> matchedRoutes = new ConcurrentHashMap<String, RedirectModel>();

    /**
     * Volatile so that the unlocked check in rewrite sees the value written inside the
     * synchronized initRoutes.
     */
    private volatile boolean initialized = false;


    /**
     * Checks the flag again under the lock, so concurrent first calls load routes and register the
     * listener only once; the flag is set last, after the routes and the allowed AB keys are in
     * place.
     */
    private synchronized void initRoutes()
    {
       if(initialized){
           return;
       }
       loadRoutes();
       CdnConfigManager.getInstance().addListener(this);
       allowedAbKeys.add("ab_cdn_route_t00img_contain_5420");
       allowedAbKeys.add("ab_cdn_route_t16img_contain_5420");
       allowedAbKeys.add("ab_cdn_route_imsproduction_contain_5420");
       allowedAbKeys.add("ab_cdn_route_omsproduction_contain_5420");
       initialized = true;

    }

    private void loadRoutes(){
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getCdnTotalStrategy();
        if (strategy == null) {
            return;
        }

        List<RedirectModel> routes = strategy.getRouteStrategy();
        // A missing strategy or an empty route list leaves the lists as they are, possibly null,
        // and applyRoutes treats null as having no routes.
        if (routes == null || NullSafeOps.safeListSize(routes) <= 0) {
            return;
        }
        Iterator<RedirectModel> iterator = NullSafeOps.safeListIterator(routes);

        while (iterator.hasNext()) {
            RedirectModel route = iterator.next();
            if (route == null){
                continue;
            }
            // A route needs a non-empty input, output and AB key; a rule value other than 0, 1 or
            // 2 matches no case, and the route is dropped.
            boolean valid = !TextUtils.isEmpty(route.getInput())
                    && !TextUtils.isEmpty(route.getOutput())
                    && !TextUtils.isEmpty(route.getAbKey());
            if (!valid) {
                continue;
            }
            // rule: 0 前缀匹配, 1 包含匹配, 2 正则匹配
            switch (route.getRule()) {
                case 0:
                    if (redirectRoutes == null) {
                        redirectRoutes = new CopyOnWriteArrayList<>();
                    }
                    redirectRoutes.add(route);
                    break;
                case 1:
                    if (containsRoutes == null) {
                        containsRoutes = new CopyOnWriteArrayList<>();
                    }
                    containsRoutes.add(route);
                    break;
                case 2:
                    if (regexRoutes == null) {
                        regexRoutes = new CopyOnWriteArrayList<>();
                    }
                    regexRoutes.add(route);
                    break;
             }
        }
    }



    /**
     * 挑选满足路由条件的路由重定向表
     */
    private Pair<Boolean,String> applyRoutes(String url, List<RedirectModel> routes){
        // Returns on the first route that is both enabled and matching; a continue inside the
        // switch moves on to the next route. Each list holds routes of a single rule, so only one
        // case is ever taken for a given list.
        if (routes != null && NullSafeOps.safeListSize(routes) > 0) {
            Iterator<RedirectModel> iterator =  NullSafeOps.safeListIterator(routes);
            boolean abOpenFlag;
            String input;
            String output;
            String abKey;
            String matchStr;
            while (iterator.hasNext()) {
                RedirectModel route = iterator.next();
                 if(route == null){
                     continue;
                 }
                 input = route.getInput();
                 output = route.getOutput();
                 abKey = route.getAbKey();
                // A route is enabled when its AB key is in allowedAbKeys, when
                // AbControlManager.forceEnabled is set, or when AbTest.isFlowControl returns true
                // for that key.
                abOpenFlag =allowedAbKeys.contains(abKey) || AbControlManager.forceEnabled|| AbTest.instance().isFlowControl(route.getAbKey(), false);
                if (!abOpenFlag) {
                    continue;
                }
                switch (route.getRule()) {
                    case 0:
                        // For example, input x/img with output y/pic turns x/img/a.png into
                        // y/pic/a.png; a URL that does not start with the input moves on to the
                        // next route.
                        if (!url.startsWith(input)) {
                            continue;
                        }
                        // Prefix match: only the leading occurrence of input is rewritten.
                        url = output + url.substring(input.length());
                        break;
                    case 1:
                        // 带域名情况
                        if(NullSafeOps.safeStringEquals(input, UrlUtil.getHost(url))) {
                             // input = host 的场景下，域名直接替换为 output，并记录下来供后续按 host 匹配
                             matchStr = input;
                             url = url.replace(matchStr, output);
                             NullSafeOps.safeConcurrentMapPut(matchedRoutes,matchStr, route);
                        } else if (input.startsWith("/")) {
                            // 带路径的处理情况
                            if(!url.contains(input)) continue;
                             // A path input must start with a slash: input /a/ with output /b/
                             // turns h/a/c into h/b/c, replacing every occurrence. An input that
                             // is neither the host nor a path is skipped.
                             url = url.replace(input, output);
                        }else{
                            continue;
                        }
                        break;
                    case 2:
                        // find locates the first match anywhere in the URL; replace then
                        // substitutes the matched text literally wherever it appears, not only at
                        // the position of the match.
                        Pattern pattern = Pattern.compile(input);
                        Matcher matcher = pattern.matcher(url);
                        if (!matcher.find()) {
                            continue;
                        }
                        //获取 url 里的 host 域名
                        String finalHost = UrlUtil.getHost(url);
                        //获取正则匹配到的内容
                        matchStr = matcher.group();
                        //在 url 里用输出内容替换原内容
                        url = url.replace(matchStr, output);
                        // 匹配到的正好是 host 时记录下来供后续按 host 匹配
                        if(NullSafeOps.safeStringEquals(finalHost, matchStr))
                         {
                              // Only a match equal to the whole host is recorded, so later URLs on
                              // that host reach applyMatchedRoute.
                              NullSafeOps.safeConcurrentMapPut(matchedRoutes,matchStr, route);
                         }
                         // After a match, the route's scheme setting is applied and the method
                         // returns true, so later routes in the list are never tried.
                         break;
                }

                //按路由配置修正协议
                return new Pair<>(true, applyScheme(url, route));

            }
            // No enabled route matched, so the unchanged URL comes back with false and rewrite
            // moves on to its next stage.
            return new Pair<>(false,url);
        }
        return new Pair<>(false,url);
    }

    /**
     * 对已经命中过的 host 直接套用记录下来的路由
     */
    private Pair<Boolean,String> applyMatchedRoute(String url){

        // Looks up the URL's exact host. Here a recorded route applies only when AbTest flow
        // control passes or forceEnabled is set; the allowedAbKeys list is not consulted.
        if(matchedRoutes.size() > 0) {
            String host = UrlUtil.getHost(url);
            RedirectModel matchRoute = (RedirectModel) NullSafeOps.safeConcurrentMapGet(matchedRoutes, host);
            if (matchRoute != null && (AbTest.instance().isFlowControl(matchRoute.getAbKey(), false) || AbControlManager.forceEnabled)) {
                // Replaces every occurrence of the host with the route's output, so host h1 with
                // output h2 turns h1/p into h2/p.
                url = url.replace(host, matchRoute.getOutput());
                return new Pair<>(true, applyScheme(url, matchRoute));
            }
        }
        return new Pair<>(false,url);
    }

    /**
     * 根据路由配置修正 url 的协议
     * @param url 待修正的 url
     * @param route 链路修正配置信息
     * @return 修正协议后的 url
     */
    private String applyScheme(String url, RedirectModel route){
        // scheme:1 表示 http, 2 表示 https , 其他值无需处理
        if (route.getScheme() == 1 && url.startsWith("https://")) {
            url = url.replace("https://", "http://");
        } else if (route.getScheme() == 2 && url.startsWith("http://")) {
            url = url.replace("http://", "https://");
        }
        return url;
    }


    @Override
    public String rewrite(String url) {
             //1 初始化
             if(!initialized)
             {
                 // Loads routes and registers for config updates on first use; afterwards the
                 // volatile flag keeps calls from taking the lock.
                 initRoutes() ;
             }
             //2 前缀匹配
             Pair<Boolean,String> res = applyRoutes( url,redirectRoutes);

             // A stage's result is used only if its first value is true; otherwise the next stage
             // is given the same input URL.
             if(UnboxGuard.unboxBoolean(res.first))
             {
                 return res.second;
             }

             //3 已经命中过的 host 再进行匹配
              res = applyMatchedRoute(url);
             if (UnboxGuard.unboxBoolean(res.first)) {
                 return res.second;
             }

             //4 包含匹配
              res = applyRoutes(url, containsRoutes);
             if(UnboxGuard.unboxBoolean(res.first))
             {
                  return res.second;
             }

             //5 正则匹配
              res =applyRoutes(url,regexRoutes);
             if (UnboxGuard.unboxBoolean(res.first)) {
                 return res.second;
             }
             return url;
    }

    @Override
    public void onConfigUpdated() {
           // Clears the recorded host shortcuts and all three route lists in place, then reloads
           // them from the current strategy.
           matchedRoutes.clear();

           if(redirectRoutes != null){
               redirectRoutes.clear();
           }
        if(containsRoutes != null){
            containsRoutes.clear();
        }
        if(regexRoutes != null){
            regexRoutes.clear();
        }
           loadRoutes();
    }

    @Override
    public String getListenerName() {
        return "UrlRedirectImpl";
    }

}
