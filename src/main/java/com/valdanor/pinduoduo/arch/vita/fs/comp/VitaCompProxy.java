/*
 * Wraps another VitaComp and passes every call straight through. Only getFile and getInputStream
 * add behaviour: when the wrapped result is non-null, the path is reported to CompIndexHelper and
 * an asynchronous visit-data update is queued in CompResourceVisitHelper. Failed lookups (null
 * results) are never reported. release and isReleased act on the wrapped object, so releasing
 * through the proxy releases the underlying component.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.inner.CompResourceVisitHelper;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class VitaCompProxy implements VitaComp {

    private final VitaComp vitaComp;

    public VitaCompProxy(VitaComp vitaComp) {
        this.vitaComp = vitaComp;
    }


    @Override
    public String getVersion() {
        return vitaComp.getVersion();
    }

    @Override
    public String getCompId() {
        return vitaComp.getCompId();
    }

    @Override
    public long getInstallTime() {
        return vitaComp.getInstallTime();
    }


    @Override
    public List<String> listFiles() {
        return vitaComp.listFiles();
    }

    @Override
    public File getFile(String path) {
        // The path is reported exactly as the caller passed it, so a leading slash that the
        // wrapped component strips may still appear in the report.
        File file = vitaComp.getFile(path);
        if (file != null){
            CompIndexHelper.getInstance().reportResourceInfoByCompId(getCompId(), path);
            CompResourceVisitHelper.getInstance().updateVisitDataAsync(getCompId(), path);
        }
        return file;
    }

    @Override
    public File getRootDir() {
        return vitaComp.getRootDir();
    }

    @Override
    public InputStream getInputStream(String path) {
        // The stream belongs to the caller, who must close it; the proxy only reports the access.
        InputStream input = vitaComp.getInputStream(path);
        if (input != null){
            CompIndexHelper.getInstance().reportResourceInfoByCompId(getCompId(), path);
            CompResourceVisitHelper.getInstance().updateVisitDataAsync(getCompId(), path);
        }
        return input;
    }

    @Override
    public String getType() {
        return vitaComp.getType();
    }

    @Override
    public boolean isReleased() {
        return vitaComp.isReleased();
    }

    @Override
    public void release() {
        vitaComp.release();
    }
}
