package com.valdanor.station.biztools.lego;

/**
 * The container of a lego page (LegoV8ContainerFragment), as native code and the web bridge's
 * reports talk to it: the page's action name (its router url), results handed back to the page as
 * "native/" events, and its title bar.
 */
public interface LegoActionHandler {

    /** The page's action name, its router url; may be null. */
    String getActionName();

    /** Hands a result to the page as the event "native/" + event. */
    void onActionResult(String event, Object result);

    /** Hides the page's title bar (op 4101 "hideNavigationBar"). */
    void onJsonReceivedHide();

    /** Sets the title in the page's title bar (op 4101 "setTitle"). */
    void onActionStart(String title);
}
