/*
 * Installs the upload settings GalerieService uses, as an anonymous UploadParams passed in when
 * the application is created. Most values are constants. Parallel mode follows ServiceEnv and the
 * sign id follows the app version name, both read at call time.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.pinduoduo.basekit.http.dns.HttpDnsResolver;
import com.valdanor.pinduoduo.common.upload.interfaces.HostProvider;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadParams;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadStatListener;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.biztools.upload.ConfigProvider;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;

import java.util.Map;

public class GalerieInitTask implements AppCreateCallback {

    @Override
    public void onAppCreate(Application application) {
        GalerieService.getInstance().setGalerieInnerImpl(new UploadParams() {
            @Override
            public boolean isParallel() {
                // Parallel uploads are on only when ServiceEnv holds 2, the value EnvInitTask
                // stores when the switch selects the test backend. A value of 0, or any other
                // value, gives false.
                return ServiceEnv.getEnv() == 2;
            }

            @Override
            public UploadStatListener getListener() {
                // Returns a new listener on each call, and both of its callbacks are empty, so
                // upload results are neither logged nor reported here.
                return new UploadStatListener() {
                    @Override
                    public void onUploadSuccess(Map<String, String> tags, Map<String, String> extras, Map<String, Long> longValues, Map<String, Float> floatValues) {

                    }

                    @Override
                    public void onUploadFailure(int errorCode, String errorMsg, Map<String, String> tags, Map<String, Long> longValues, Map<String, Float> floatValues) {

                    }
                };
            }

            @Override
            public HostProvider getHostProvider() {
                // Each call creates a new ConfigProvider as the host provider.
                return new ConfigProvider();
            }

            @Override
            public UploadTypes.UploadEnvironment getEnvironment() {
                return UploadTypes.UploadEnvironment.DEFAULT_ENVIRONMENT;
            }

            @Override
            public String getSignId() {
                return AppInfo.versionName;
            }

            @Override
            public okhttp3.Dns getRequestBody() {
                // Returns an okhttp3 Dns: a new HttpDnsResolver on each call, so upload host
                // lookups go through it.
                return new HttpDnsResolver();
            }

            @Override
            public int getRetryCount() {
                // Reports a retry count of 0.
                return 0;
            }

            @Override
            public String getFilePath() {
                // A fixed string is returned as the file path.
                return "10";
            }

            //nullable
            @Override
            public String getUploadHost() {
                return null;
            }

            //nullable
            @Override
            public String getSignTime() {
                return null;
            }

            //nullable
            @Override
            public String getLastModified() {
                return null;
            }

            @Override
            public boolean isUsingSignature() {
                // Signing is reported as off, alongside the null upload host, sign time and last
                // modified values above.
                return false;
            }
        });
    }
}
