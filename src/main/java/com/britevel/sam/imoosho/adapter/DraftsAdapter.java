/*
 * Shows saved drafts in a RecyclerView, turning each three-character expression code in a draft's
 * text into an icon span, and keeps selection state on the Draft objects themselves. The base
 * adapter's onBindViewHolder calls bindItem, which forwards to bindDraftItem. A click on a row's
 * select icon flips Draft.isSelected and reports the whole list, plus the clicked draft's unit
 * length, to the OnDraftListener. In viewMode 1 several drafts can be selected. In viewMode 2 only
 * one can be, tracked by selectedPosition, and taps on the text are reported too.
 */
package com.britevel.sam.imoosho.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.britevel.sam.imoosho.R;
import com.britevel.sam.imoosho.db.Draft;
import com.britevel.sam.imoosho.base.RecyclerBaseAdapter;
import com.britevel.sam.imoosho.utils.AppUtils;

import java.util.List;

public class DraftsAdapter extends RecyclerBaseAdapter {
    private int viewMode;//View模式:为1时可多选,为2时只能单选且内容可点击.

    private RecyclerView recyclerView;
    private int selectedPosition = 0;//点击的位置


    /**
     * The order matches the 0 to 14 results of AppUtils.getExpressionIndex, so each code picks its
     * icon by index, and a new code needs an icon at the same position.
     */
    private int[] expressionIcons = new int[]{
            R.mipmap.heart, R.mipmap.moon, R.mipmap.sun, R.mipmap.small,
            R.mipmap.small1, R.mipmap.time, R.mipmap.msg, R.mipmap.msg2,
            R.mipmap.cup, R.mipmap.good, R.mipmap.flash, R.mipmap.music,
            R.mipmap.right, R.mipmap.left, R.mipmap.timg
    };

    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, Object item) {
        // The casts assume every data item is a Draft and every holder is an ItemViewHolder. The
        // footer row never gets here because the base class returns before binding it.
        bindDraftItem((ItemViewHolder) holder, (Draft) item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * recyclerView is only used in viewMode 2, to find the holder of the row selected before.
     */
    public DraftsAdapter(RecyclerView recyclerView, int viewMode, OnDraftListener listener) {
        this.recyclerView = recyclerView;
        this.viewMode = viewMode;
        this.listener = listener;
    }

    protected void bindDraftItem(final ItemViewHolder holder, Draft item) {
        Log.d("DraftsAdapter",holder.getLayoutPosition()+","+item.toString());
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(item.getContent());
        // Starts at the raw length and loses 2 for each code, so every icon counts as one unit.
        // Example: "hi./3x" has 6 chars and a code at index 2, so it gives 4, and the span covers
        // chars 2 to 5.
        int inputText_len = item.getContent().length();
        for (int i = 0; i < item.getContent().length(); i++) {
            if (i + 3 <= item.getContent().length()) {
                String sub = item.getContent().substring(i, i + 3);
                if (AppUtils.isExpressionCode(sub)) {
                    builder.setSpan(new ImageSpan(AppUtils.getAppContext(), expressionIcons[AppUtils.getExpressionIndex(sub)]), i, i + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    //如果是表情,Spannable中的string数目+1,当前i 应当增+1,所以跳2,加上for循环本来就会+1,所以跳2即可.
                    i = i + 2;
                    inputText_len = inputText_len - 2;
                }
            }
        }


        holder.contentView.setText(builder);
        //单选模式下,点击内容回调给listener.
        if (viewMode == 2) {
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onTextClick(builder);
                }
            });
        }
        //根据数据设置选中状态
        if (item.isSelected()) {
            // Both branches are needed because a recycled holder still shows the state of the row
            // it showed before.
            holder.selectView.setSelected(true);
        } else {
            holder.selectView.setSelected(false);
        }
        // Captured as a final copy for the click listener, so the length reported is the one
        // computed at this bind.
        final int mInputTextLen = inputText_len;
        holder.selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not at bind time, so rows inserted
                // or removed since then don't send the click to the wrong draft.
                if (holder.selectView.isSelected()) {
                    ((Draft) getItem(holder.getLayoutPosition())).setSelected(false);
                    holder.selectView.setSelected(false);
                } else {
                    if (viewMode == 1) {
                        ((Draft) getItem(holder.getLayoutPosition())).setSelected(true);
                        holder.selectView.setSelected(true);
                    } else if (viewMode == 2) {
                        //如果不是null,那么We have ViewHolder!!
                        ItemViewHolder viewHolder = (ItemViewHolder) recyclerView.findViewHolderForLayoutPosition(selectedPosition);
                        // A row scrolled off screen has no holder, so notifyItemChanged makes it
                        // rebind later from its data flag, which is cleared just below.
                        if (viewHolder != null) {
                            viewHolder.selectView.setSelected(false); //取消之前选中的item
                        } else {
                            notifyItemChanged(selectedPosition);
                        }
                        ((Draft) dataList.get(selectedPosition)).setSelected(false);
                        // selectedPosition starts at 0, so the first selection in viewMode 2 also
                        // clears item 0's flag before this row is marked.
                        selectedPosition = holder.getLayoutPosition();
                        ((Draft) dataList.get(selectedPosition)).setSelected(true);
                        holder.selectView.setSelected(true);
                    }
                }

                // Called after every select-icon click in either mode, with the adapter's own
                // dataList rather than a copy.
                if (listener != null)
                    listener.onDraftsChanged(dataList, mInputTextLen);
            }
        });
    }

    public ItemViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
        ItemViewHolder holder;
        // The footer holder wraps the base class's footerView and is never bound with data.
        if (viewType == footerViewType) {
            holder = new ItemViewHolder(footerView);
        } else {
            View itemView = createItemView(viewGroup, R.layout.fragment_drafts_item);
            holder = new ItemViewHolder(itemView);
        }

        return holder;
    }

    //    drafts回调
    private OnDraftListener listener;

    /**
     * onDraftsChanged gets the list after a selection change and the clicked draft's length with
     * each code counted as 1. onTextClick gets the spanned text of a tapped draft and is only
     * wired in viewMode 2.
     */
    public interface OnDraftListener {
        void onDraftsChanged(List<Draft> list, int inputText_len);

        void onTextClick(SpannableStringBuilder spanBuilder);
    }
}
