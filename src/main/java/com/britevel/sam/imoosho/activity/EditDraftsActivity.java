/*
 * Lists all stored drafts so the user can select some and delete them after a confirmation dialog.
 * initAdapter loads every row through DraftsDatabaseHelper. The adapter's callback keeps
 * draftsBeanList_selected in step with each draft's selected flag. Deleting removes the selected
 * drafts from the adapter and from the loaded list, then rewrites the table from what remains. The
 * back button returns result code 33.
 */
package com.britevel.sam.imoosho.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.umeng.analytics.MobclickAgent;
import com.britevel.sam.imoosho.R;
import com.britevel.sam.imoosho.db.DraftsDatabaseHelper;
import com.britevel.sam.imoosho.db.Draft;
import com.britevel.sam.imoosho.adapter.DraftsAdapter;
import com.britevel.sam.imoosho.base.BaseActivity;
import com.britevel.sam.imoosho.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class EditDraftsActivity extends BaseActivity implements View.OnClickListener {

    private TextView textView_title;
    private ImageView imageView_back;
    private TextView textView_right,textView_send_device;

    private RecyclerView mRecyclerView;
    /**
     * draftsBeanList holds the rows loaded at start. draftsBeanList_selected holds the ones
     * currently ticked. Membership in both uses Draft.equals, which compares draftId.
     */
    private List<Draft> draftsBeanList,draftsBeanList_selected;
    private DraftsAdapter draftsAdapter;

    @Override
    protected int setContentViewResId() {
        return R.layout.fragment_drafts;
    }

    @Override
    protected void initWidgets(Bundle savedInstanceState) {
        imageView_back=(ImageView)findViewById(R.id.bar_iv_left);
        imageView_back.setVisibility(View.VISIBLE);
        textView_title=(TextView)findViewById(R.id.bar_tv_title_center);
        textView_title.setText(getString(R.string.drafts));
        textView_right=(TextView)findViewById(R.id.bar_tv_right);
        textView_right.setVisibility(View.VISIBLE);
        textView_right.setText(getString(R.string.delete));

        mRecyclerView=(RecyclerView)findViewById(R.id.drafts_recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        textView_send_device=(TextView)findViewById(R.id.drafts_send_device);
        textView_send_device.setVisibility(View.GONE);
    }

    @Override
    protected void initListener() {
        super.initListener();
        imageView_back.setOnClickListener(this);
        textView_right.setOnClickListener(this);

        initAdapter();
    }

    private void initAdapter(){
        // Null columns, selection and arguments read every column of every row.
        draftsBeanList= DraftsDatabaseHelper.getInstance().queryDrafts(null, null, null);
        draftsBeanList_selected=new ArrayList<>();
        draftsAdapter=new DraftsAdapter(mRecyclerView, 1, new DraftsAdapter.OnDraftListener() {
            @Override
            public void onDraftsChanged(List<Draft> chooseList,int How_many) {
               for(int i=0;i<chooseList.size();i++){
                   if(!draftsBeanList_selected.contains(chooseList.get(i))){
                       if(chooseList.get(i).isSelected()){
                           draftsBeanList_selected.add(chooseList.get(i));
                       }
                   }else if(draftsBeanList_selected.contains(chooseList.get(i))&&!chooseList.get(i).isSelected()){
                       draftsBeanList_selected.remove(chooseList.get(i));
                   }
               }
            }

            @Override
            public void onTextClick(SpannableStringBuilder text) {

            }
        });
        mRecyclerView.setAdapter(draftsAdapter);
        // Fills the adapter only after it is attached to the RecyclerView.
        draftsAdapter.addAll(draftsBeanList);//此处更新adapter
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_iv_left:
                // Code 33 is set on every back press, whether or not anything was deleted.
                setResult(33);
                finish();
                break;
            case R.id.bar_tv_right:
                // With nothing selected, only a toast appears and no dialog opens.
                if(draftsBeanList_selected.size()==0){
                    ToastUtil.showToast(getString(R.string.please_selected));
                }else{
                    Log.d(getMTag(),draftsBeanList_selected.toString());
                    new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.are_you_sure_delete))
                            .setConfirmText(getString(R.string.confirm))
                            .setCancelText(getString(R.string.cancel))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // Deletion runs only on confirm. Cancelling leaves both lists
                                    // and the table unchanged.
                                    sweetAlertDialog.dismissWithAnimation();
                                    deleteItems();
                                }
                            })
                            .show();

                }
                break;

        }
    }


    /**
     * Removing by equality means matching by draftId. The table is then emptied and rebuilt from
     * the remaining drafts, keeping their ids because toContentValues writes them. Flags and the
     * selection are reset so the next delete starts from nothing.
     */
    private void  deleteItems(){
        draftsAdapter.removeAll(draftsBeanList_selected);
        draftsBeanList.removeAll(draftsBeanList_selected);
        DraftsDatabaseHelper.getInstance().deleteAll();
        DraftsDatabaseHelper.getInstance().insertDrafts(draftsBeanList);
        for(int i=0;i<draftsBeanList.size();i++){
            draftsBeanList.get(i).setSelected(false);
        }
        draftsBeanList_selected.clear();

    }
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }
}
