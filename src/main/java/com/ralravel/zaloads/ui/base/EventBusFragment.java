/*
 * Loading fragment that stays registered on the default EventBus from attach to detach, so
 * subclasses receive events only while attached.
 */
package com.ralravel.zaloads.ui.base;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

public abstract class EventBusFragment extends LoadingFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

}
