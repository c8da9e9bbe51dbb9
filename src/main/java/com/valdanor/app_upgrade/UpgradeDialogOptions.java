/*
 * Chainable holder for the banner and button colors; -1, the default, means unset, and
 * showUpgradeDialog then leaves that color alone.
 */
package com.valdanor.app_upgrade;

public class UpgradeDialogOptions {
    private int bannerColor = -1;
    private int buttonColor = -1;

    /**
     * 图片预览区域底色
     */
    public UpgradeDialogOptions setBannerColor(int bannerColor) {
        this.bannerColor = bannerColor;
        return this;
    }

    public int getBannerColor() {
        return bannerColor;
    }

    /**
     * 按钮颜色
     */
    public UpgradeDialogOptions setButtonColor(int buttonColor) {
        this.buttonColor = buttonColor;
        return this;
    }

    public int getButtonColor() {
        return buttonColor;
    }
}
