/*
 * Builds a dialog pinned along the bottom of the window. builder must run first, since it creates
 * the dialog and the item layout that the setters, addSheetItem and show all use. Each setter
 * returns the sheet, so the calls chain.
 */
package com.britevel.sam.imoosho.view;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevel.sam.imoosho.R;

/**
 * Bottom sheet of items with a cancel row under them. Items are numbered from 1 in the order
 * added; a tap closes the sheet and hands the item's number to its listener.
 */
public class ActionSheet {
    private final Context context;
    private Dialog dialog;
    private LinearLayout itemsLayout;

    public enum SheetItemColor {
        /**
         * Each color holds a color resource id, which is resolved through the sheet's context when
         * an item is added.
         */
        Blue(R.color.sheet_blue);

        private final int colorRes;

        SheetItemColor(int colorRes) {
            this.colorRes = colorRes;
        }
    }

    public interface ActionSheetListener {
        void onClick(int which);
    }

    public ActionSheet(Context context) {
        this.context = context;
    }

    public ActionSheet builder() {
        LinearLayout root = (LinearLayout) View.inflate(context, R.layout.view_actionsheet, null);
        itemsLayout = (LinearLayout) root.findViewById(R.id.sheet_items);
        root.findViewById(R.id.sheet_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses the sheet, and no listener hears of it.
                dialog.dismiss();
            }
        });
        dialog = new Dialog(context);
        dialog.setContentView(root);
        // Bottom gravity with full width and content height makes the dialog a strip along the
        // lower edge.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheet setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public ActionSheet setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheet addSheetItem(String text, SheetItemColor color, final ActionSheetListener listener) {
        // Counted before the view is added, so the first item gets 1 and the third gets 3.
        final int which = itemsLayout.getChildCount() + 1;
        TextView item = (TextView) View.inflate(context, R.layout.view_actionsheet_item, null);
        item.setText(text);
        item.setTextColor(ContextCompat.getColor(context, color.colorRes));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes before the listener runs, and which was fixed when the item was
                // added.
                dialog.dismiss();
                listener.onClick(which);
            }
        });
        itemsLayout.addView(item);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
