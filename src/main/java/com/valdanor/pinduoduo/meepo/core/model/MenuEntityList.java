/*
 * Holds a list of menu entries under buttons, set and read through a plain setter and getter.
 */
package com.valdanor.pinduoduo.meepo.core.model;

import java.util.List;

public class MenuEntityList {

    List<MenuEntity> buttons;

    public List<MenuEntity> getButtons() {
        return buttons;
    }

    public void setButtons(List<MenuEntity> buttons) {
        this.buttons = buttons;
    }
}
