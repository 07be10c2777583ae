/*
 * Callback interface that hands a loaded list of AppInfo entries to its listener.
 */
package com.evtavia.flashalertoncallsms.call.callback;

import com.evtavia.flashalertoncallsms.call.model.AppInfo;

import java.util.ArrayList;

public interface ItemsCallback
{
    void onItemsLoaded(ArrayList<AppInfo> appsList);
}
