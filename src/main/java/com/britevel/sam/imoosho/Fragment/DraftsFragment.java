/*
 * Shows the saved drafts in a list with an add form as its footer, lets the user select a draft
 * and send its content to a connected device, and hands a tapped draft's text back to
 * resultTarget. initAdapter loads the rows from DraftsDatabaseHelper and wires the adapter
 * listener. That listener records the selected draft and its charNum in fields, and the send
 * branch of onClick reads them. The edit button opens EditDraftsActivity. When it returns with
 * REQUEST_CODE_EDITE, the selection is cleared and the list is reloaded from the database.
 * isConnected comes from the constructor or changeUi and gates every send.
 */
package com.britevel.sam.imoosho.Fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.britevel.sam.imoosho.R;
import com.britevel.sam.imoosho.db.Draft;
import com.britevel.sam.imoosho.db.DraftsDatabaseHelper;
import com.britevel.sam.imoosho.activity.EditDraftsActivity;
import com.britevel.sam.imoosho.adapter.DraftsAdapter;
import com.britevel.sam.imoosho.base.BaseApplication;
import com.britevel.sam.imoosho.base.BaseFragment;
import com.britevel.sam.imoosho.utils.AppUtils;
import com.britevel.sam.imoosho.utils.ToastUtil;
import com.britevel.sam.imoosho.view.InputView;

import java.util.List;

public class DraftsFragment extends BaseFragment implements View.OnClickListener {
    private ImageView imageView_back;
    private TextView textView_title;
    private TextView textView_right;
    private RecyclerView mRecyclerView;
    private LinearLayout linearLayout_add_item;

    private List<Draft> draftsBeanList;
    private DraftsAdapter draftsAdapter;
    private View recycler_foot_view;
    private InputView inputView;
    private TextView textView_send_device;
    private Draft draftsBean;
    private int charNum = 0;
    private CharinputFragment.CharinputCallback callBack;
    private boolean isConnected;
    // The page the chosen draft goes back to. It lives in another FragmentManager, which
    // setTargetFragment refuses.
    Fragment resultTarget;

    /**
     * The only way to supply callBack and isConnected. A fragment made with the no-arg constructor
     * has a null callBack and starts as not connected.
     */
    @SuppressLint("ValidFragment")
    public DraftsFragment(CharinputFragment.CharinputCallback callBack, boolean isConnected) {
        this.callBack = callBack;
        this.isConnected = isConnected;
    }

    public DraftsFragment() {
    }

    /**
     * Sent as both request code and result code in onTextClick, and checked as the request code in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_EDITE = 33;

    @Override
    protected void initWidgets() {

        // initAdapter reads mRecyclerView and recycler_foot_view, and changeUi reads
        // textView_send_device, so these lookups must happen before either of them runs.
        imageView_back = (ImageView) view.findViewById(R.id.bar_iv_left);
        imageView_back.setVisibility(View.VISIBLE);
        textView_title = (TextView) view.findViewById(R.id.bar_tv_title_center);
        textView_title.setText(R.string.drafts);
        textView_right = (TextView) view.findViewById(R.id.bar_tv_right);
        textView_right.setVisibility(View.VISIBLE);
        textView_right.setText(R.string.edit);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.drafts_recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(AppUtils.getAppContext()));

        // The add form is inflated separately because it is attached to the adapter as a footer,
        // not placed in the fragment layout.
        recycler_foot_view = LayoutInflater.from(getContext()).inflate(R.layout.view_drafts_new, null);
        linearLayout_add_item = (LinearLayout) recycler_foot_view.findViewById(R.id.drafts_add_item);
        inputView = (InputView) recycler_foot_view.findViewById(R.id.drafts_input_view);
        // The InputView buttons are relabelled for this screen. The drafts button becomes a cancel
        // button that clears and hides the form, and the save button confirms a new draft.
        inputView.saveView.setText(R.string.confirm);
        inputView.draftsView.setText(R.string.cancel);

        textView_send_device = (TextView) view.findViewById(R.id.drafts_send_device);
        // Applies the constructor's connection state to the send button once the button exists.
        changeUi(isConnected);
    }

    /**
     * Keeps the connection state checked in onClick and swaps the send button background:
     * background2 when connected, background otherwise.
     */
    public void changeUi(boolean flag) {
        isConnected = flag;
        if (flag) {
            textView_send_device.setBackground(ContextCompat.getDrawable(AppUtils.getAppContext(), R.drawable.background2));
        } else {
            textView_send_device.setBackground(ContextCompat.getDrawable(AppUtils.getAppContext(), R.drawable.background));
        }
    }

    @Override
    protected void initListener() {
        imageView_back.setOnClickListener(this);
        textView_right.setOnClickListener(this);
        textView_send_device.setOnClickListener(this);
        linearLayout_add_item.setOnClickListener(this);
        inputView.draftsView.setOnClickListener(this);
        inputView.saveView.setOnClickListener(this);
    }

    @Override
    protected void initMState() {
        super.initMState();
        initAdapter();
    }

    @Override
    protected int setContentViewId() {
        return R.layout.fragment_drafts;
    }

    private void initAdapter() {
        // 连接数据库
        draftsBeanList = DraftsDatabaseHelper.getInstance().queryDrafts(null, null, null);
        // The rows are read into draftsBeanList, and the save branch checks that list for the
        // 20-draft limit and for duplicates.
        draftsAdapter = new DraftsAdapter(mRecyclerView, 2, new DraftsAdapter.OnDraftListener() {
            @Override
            public void onDraftsChanged(List<Draft> draftBeanList, int charNum) {
                // Walks the whole list and keeps the last selected draft it finds. If none is
                // selected, the earlier draftsBean stays set, which is why the send branch checks
                // isSelected again.
                for (int i = 0; i < draftBeanList.size(); i++) {
                    Draft draftsBean = draftBeanList.get(i);
                    if (draftsBean.isSelected()) {
                        DraftsFragment.this.draftsBean = draftsBean;
                        DraftsFragment.this.charNum = charNum;
                    }
                }
            }

            @Override
            public void onTextClick(SpannableStringBuilder spannableStringBuilder) {
                // Returns the tapped text by calling onActivityResult on resultTarget directly,
                // with REQUEST_CODE_EDITE as both codes. resultTarget must therefore be assigned
                // before any text can be tapped.
                Intent data = new Intent();
                data.putExtra("content", spannableStringBuilder);
                resultTarget.onActivityResult(REQUEST_CODE_EDITE, REQUEST_CODE_EDITE, data);
                // Drops the newest history entry before going back, the same pair of steps the
                // back arrow uses.
                BaseApplication.history.pollLast();
                getActivity().onBackPressed();
            }
        });
        mRecyclerView.setAdapter(draftsAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Rows are added before the footer so the add form stays below the last draft.
        draftsAdapter.addAll(draftsBeanList);
        draftsAdapter.addFooter(recycler_foot_view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_iv_left:
                BaseApplication.history.pollLast();
                getActivity().onBackPressed();
                break;
            case R.id.bar_tv_right:
                startActivityForResult(new Intent(getActivity(), EditDraftsActivity.class), REQUEST_CODE_EDITE);
                break;
            // The send checks run in order: device connected, a draft recorded, that draft still
            // selected, and an application index of 0. Only then is the content sent through
            // callBack. When the fragment is detached, getString cannot run, so the toast is
            // skipped.
            case R.id.drafts_send_device:
                if (!isConnected) {
                    if (isAdded())
                        ToastUtil.showToast(getString(R.string.not_connect_device));
                } else {
                    if (draftsBean == null) {
                        if (isAdded())
                            ToastUtil.showToast(getString(R.string.please_select_send_content));
                    } else {
                        if (draftsBean.isSelected()) {
                            BaseApplication application = ((BaseApplication) getActivity().
                                    getApplicationContext());
                            int currentIndex = application.getCurrentIndex();
                            // A nonzero current index means the send is refused with please_wait.
                            // A nonzero charNum is stored as that index before sending. For
                            // example, with charNum 5 the index becomes 5, and a second tap gets
                            // please_wait until the index is 0 again.
                            if (currentIndex == 0) {
                                if (charNum != 0)
                                    application.setCurrentIndex(charNum);
                                AppUtils.sendTextOrExpression(draftsBean.getContent(), callBack);
                            } else {
                                if (isAdded())
                                    ToastUtil.showToast(getString(R.string.please_wait));
                            }

                        } else {
                            if (isAdded())
                                ToastUtil.showToast(getString(R.string.please_select_send_content));
                        }
                    }
                }

                break;
            case R.id.drafts_add_item:
                inputView.setVisibility(View.VISIBLE);
                break;
            case R.id.drafts:
                inputView.inputEditText.setText("");
                inputView.setVisibility(View.INVISIBLE);
                break;
            case R.id.save:
                // At 20 or more drafts, nothing is stored and the typed text is cleared.
                if (draftsBeanList.size() >= 20) {
                    inputView.inputEditText.setText("");
                    ToastUtil.showToast(getString(R.string.delete_drafts));//删除一些草稿
                } else {
                    String input = inputView.inputEditText.getText().toString();
                    if (input == null || "".equals(input)) {
                        ToastUtil.showToast(getString(R.string.content_not_empty));//内容不能为空
                        return;
                    } else {
                        // The duplicate check is an exact equals, so "Hi" blocks "Hi" but not
                        // "hi".
                        for (int i = 0; i < draftsBeanList.size(); i++) {
                            if (draftsBeanList.get(i).getContent().equals(input)) {
                                ToastUtil.showToast(getString(R.string.exits));
                                return;
                            }
                        }
                        Draft draftsBean2 = new Draft();
                        draftsBean2.setContent(input);
                        Log.e("xpp2017", draftsBean2.toString());
                        // After inserting, the table is read again and its last row is shown as
                        // the new draft at the end of the rows. This relies on queryDrafts listing
                        // the new row last.
                        DraftsDatabaseHelper.getInstance().insertDraft(draftsBean2);
                        draftsBeanList = DraftsDatabaseHelper.getInstance().queryDrafts(null, null, null);
                        draftsAdapter.addItem(draftsBeanList.size() - 1, draftsBeanList.get(draftsBeanList.size() - 1));
                        inputView.inputEditText.setText("");
                        inputView.setVisibility(View.INVISIBLE);
                        draftsAdapter.notifyItemRangeChanged(draftsBeanList.size() + 1, 1);
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, so any result from EditDraftsActivity reloads the
        // list. The selection and charNum are cleared first, so a draft picked before editing
        // cannot be sent afterwards.
        if (requestCode == REQUEST_CODE_EDITE) {
            draftsAdapter = null;
            draftsBean = null;
            charNum = 0;
            initAdapter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng page tracking under the class's simple name. onPageEnd in onPause closes each page
        // opened here.
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
