/*
 * Generic RecyclerView adapter base that owns the data list and an optional single footer view
 * shown after the data. onBindViewHolder is final: it skips the footer position and hands each
 * data row to the subclass's bindItem. getItemCount and getItemViewType both count the footer.
 * Each method that changes the list makes the matching notify call so the view stays in step.
 */
package com.britevel.sam.imoosho.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类重点从Recyclerview Item不同类型的ViewHolder进行考虑.
 * 该类不对外提供,故采用protected 的方式进行扩展.
 * 如果要用DraftAdapter等Activity时,需要对其进行扩展,毕竟该类为一个抽象类.
 *
 * @param <D>数据层
 * @param <V>ViewHolder
 */
public abstract class RecyclerBaseAdapter<D, V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {
    protected final List<D> dataList = new ArrayList<D>();
    /**
     * These are the view types that subclasses compare against in onCreateViewHolder.
     */
    protected int normalViewType = 1000;
    protected int footerViewType = 1002;
    protected View footerView;

    protected D getItem(int position) {
        return dataList.get(position);
    }

    /**
     * 对列表内容的添加
     *
     * @param list 数据
     */
    public void addAll(List<D> list) {
        if (list != null) {
            // Before appending, this removes from the caller's own list the entries dataList
            // already holds (compared by equals). So no duplicates are added, and the list that
            // was passed in is changed.
            list.removeAll(dataList);
            dataList.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * 将D类型的值为item填充进数据list中.
     *
     * @param index 将存入的位置-->索引
     * @param item  D的某个值.
     */
    public void addItem(int index, D item) {
        if (!dataList.contains(item)) {
            dataList.add(index, item);
            notifyItemInserted(index);
            // Every row after the insert moves down one, so the range from index to the end is
            // refreshed too. An item already in the list leaves both the data and the views
            // unchanged.
            notifyItemRangeChanged(index, dataList.size() - index);
        }
    }

    /**
     * 移除相关数据的内容.
     *
     * @param list 要移除的数据
     */
    public void removeAll(List<D> list) {
//        如果有数据,且数据有,才进行移除,否则移除空内容,浪费资源.
        if (list != null && list.size() > 0) {
            dataList.removeAll(list);
            notifyDataSetChanged();
        }
    }


    @Override
    public final void onBindViewHolder(V holder, int position) {
        // The footer has no data item, so nothing is bound to it.
        if (isFooterPosition(position)) {
            return;
        }
        D item = getItem(position);
        bindItem(holder, item);
    }

    /**
     * 数据与View进行绑定.
     *
     * @param holder ViewHolder
     * @param data   实体数据
     */
    protected abstract void bindItem(V holder, D data);

    /**
     * 将创建的View进行返回.
     * 例如:view=createItemView(parent,R.layout.fragment_drafts_item);
     *
     * @param parent   parent
     * @param layoutId 创建的布局
     * @return 创建的View
     */
    protected View createItemView(ViewGroup parent, int layoutId) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return view;
    }

    /**
     * 为尾部填充view,其中,将已有的view的layoutparam进行初始化.
     * 按照RecyclerView的理论,会将其加到数据的最下面
     *
     * @param view 尾部view
     */
    public void addFooter(View view) {
        if (hasFooter()) {
            throw new IllegalStateException("footerView has already exists!");
        }
        //避免出现Height为0的情况
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footerView = view;
        // footerView is set first, so getItemCount() - 1 equals dataList.size(), which is the
        // footer's new position.
        notifyItemInserted(getItemCount() - 1);
    }

    //    有footer加1,没有返回数据的数目

    @Override
    public int getItemCount() {
        // Example: 3 drafts plus a footer give 4 rows, and isFooterPosition is true only for
        // position 3.
        return hasFooter() ? dataList.size() + 1 : dataList.size();
    }

    //    自定义Item的类型

    @Override
    public int getItemViewType(int position) {
        return isFooterPosition(position) ? footerViewType : normalViewType;
    }

    //    检查是否有尾部Footer
    public boolean hasFooter() {
        return footerView != null;
    }

    /**
     * 检查某个item是否为Footer,即 Recyclerview的一个position
     *
     * @param position 将检查的position
     * @return boolean true 是, false 否.
     */
    private boolean isFooterPosition(int position) {
        return hasFooter() && position == getItemCount() - 1;
    }


}
