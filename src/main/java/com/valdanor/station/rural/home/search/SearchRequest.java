/*
 * Declares the search call that SearchModel implements and SearchPresenter delegates to; results
 * go to the passed view.
 */
package com.valdanor.station.rural.home.search;

import com.valdanor.station.rural.foundation.SiteOrderQuery;

import org.json.JSONObject;

public interface SearchRequest {

    void search(boolean load, JSONObject params, SiteOrderQuery siteOrderQuery, SearchView view, int searchType, boolean fromHis);//NOSONAR

}
