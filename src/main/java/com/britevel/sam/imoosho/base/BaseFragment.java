package com.britevel.sam.imoosho.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of all pages. Subclasses give the layout and find their views in initWidgets; the other
 * hooks run after it, in the order onGetBundle, initMState, initListener.
 */
public abstract class BaseFragment extends Fragment {

    private static int instanceCount;
    private int instanceId;
    protected View view;

    public BaseFragment() {
        instanceId = ++instanceCount;
    }

    /**
     * The TAG is based on the name of the fragment and its instance id, as in BaseActivity.
     */
    public String getMTag() {
        return getClass().getName() + instanceId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(setContentViewId(), container, false);
        initWidgets();
        onGetBundle(getArguments());
        initMState();
        initListener();
        return view;
    }

    protected abstract int setContentViewId();

    protected abstract void initWidgets();

    protected void initListener() {
    }

    protected void initMState() {
    }

    protected void onGetBundle(Bundle bundle) {
    }

    /**
     * @return true when the fragment handled the back key itself.
     */
    public boolean onBack() {
        return false;
    }
}
