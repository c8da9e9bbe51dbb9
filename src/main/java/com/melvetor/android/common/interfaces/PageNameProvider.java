package com.melvetor.android.common.interfaces;

/**
 * A page (activity or fragment) that names itself for page reports.
 */
public interface PageNameProvider {

    String getPageName();
}
