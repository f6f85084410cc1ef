package com.britevel.sam.imoosho.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * There is just few methods which should be override.
 * <p/>
 * 1 initWidgets(android.os.Bundle)
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static int instanceCount;
    private int instanceId;

    public BaseActivity() {
        instanceId = ++instanceCount;
    }

    /**
     * The TAG is based on the name of the activity and its instance id.
     */
    public String getMTag() {
        return getClass().getName() + instanceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initWidgets so subclasses can find their views there.
        setContentView(setContentViewResId());
        initWidgets(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every onStart, so it runs again each time the activity comes back to the
        // foreground; overrides must tolerate repeated calls.
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void initListener() {

    }

    /**
     * The Resource of SetContentView.
     *
     * @return The setContentView resource.
     */
    protected abstract int setContentViewResId();

    /**
     * Initialize all the widgets inside the layout.
     *
     * @param savedInstanceState is the value was saved to resume the app.
     */
    protected abstract void initWidgets(Bundle savedInstanceState);

}
