package com.valdanor.station.biztools.utils.litedyso;

/**
 * What one page's dynamic so check found, for the "lite_dyso_apply" report: the so's name and
 * path, whether it was ready when the page opened and when it closed, its load status at the end,
 * whether the page's feature worked (the dialog shown) and the page's scene.
 */
public class LiteDySoInfo {
    public String soName;
    public String soPath;
    public boolean existWhenPageEnter;
    public boolean existWhenPageExit;
    public String statusWhenExit;
    public boolean bizFuncNormal;
    public String bizScene;
}
