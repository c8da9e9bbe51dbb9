/*
 * Returns null for every path, MD5 and config accessor, 0 for the apk size and false for the
 * existence and asset checks. FlatMecoComponent installs it when copying a component fails, so
 * callers reading its config or paths must accept null.
 */
package meco.core.component;

public class DummyMecoComponent extends MecoComponent {
    @Override
    public String getApkFilePath() {
        return null;
    }

    @Override
    String getApkMd5() {
        return null;
    }

    @Override
    String getApkMd5Quick() {
        return null;
    }

    @Override
    long getApkSize() {
        return 0;
    }

    @Override
    public String getAssetsPath() {
        return null;
    }

    @Override
    public MecoComponentConfig getConfig() {
        return null;
    }

    @Override
    String getJniLibMd5Quick(MecoComponentConfig.JniLibBean libBean) {
        return null;
    }

    @Override
    public String getJniLibsPath() {
        return null;
    }

    @Override
    public String getSrcDirPath() {
        return null;
    }

    @Override
    public boolean isAssetValid(String s) {
        return false;
    }

    @Override
    public boolean isComponentExist() {
        return false;
    }
}
