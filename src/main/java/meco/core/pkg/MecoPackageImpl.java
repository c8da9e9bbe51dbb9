/*
 * A concrete package that passes its dex, oat and native library paths straight to the base class.
 */
package meco.core.pkg;

import android.content.Context;

public class MecoPackageImpl extends MecoPackage {

    public MecoPackageImpl(
        Context context,
        String currentDexFilePath,
        String oatPath,
        String nativePath) {
        super(context, currentDexFilePath, oatPath, nativePath);
    }
}
