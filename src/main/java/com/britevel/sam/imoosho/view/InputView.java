/*
 * A text-entry panel with an edit box watched by MaxLengthWatcher at a limit of 64, a live
 * character count, a clear button, an emoji button, and drafts and save buttons. Length reports
 * from the watcher decide whether the count and clear button show and which background the save
 * button gets. The emoji button opens a popup grid built from BaseApplication.emojiIcons. Picking
 * an entry inserts that entry's code text at the cursor, displayed as the matching image through
 * an ImageSpan.
 */
package com.britevel.sam.imoosho.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.britevel.sam.imoosho.R;
import com.britevel.sam.imoosho.base.BaseApplication;
import com.britevel.sam.imoosho.utils.AppUtils;
import com.britevel.sam.imoosho.utils.DensityUtil;
import com.britevel.sam.imoosho.utils.MaxLengthWatcher;

import java.util.ArrayList;
import java.util.HashMap;

public class InputView extends RelativeLayout implements View.OnClickListener{
    public View rootView;
    private Context context;
    public EditText inputEditText;//输入框
    public TextView charCountView;
    public ImageView deleteButton;
    public LinearLayout expressionButton;//表情容器
    public TextView draftsView;//草稿按钮
    public TextView saveView;//保存按钮
    /**
     * Assigned each time the emoji popup opens, before it is shown, and dismissed by the grid's
     * item listener.
     */
    private CustomPopWindow popWindow;
    //定义表情编码
    private String[] emojiCodes = {"./0", "./1", "./2", "./3", "./4", "./5", "./6", "./7", "./8", "./9"
            , "./a", "./b", "./c", "./d", "./e"};
    /**
     * Holds the last non-zero length reported by the watcher; it is not reset to 0 when the box is
     * emptied.
     */
    public int selectedLength = 0;
    /**
     * Neither this nor the three-argument constructor inflates the layout or binds listeners, so
     * the child view fields and context stay null; only the two-argument one sets them up.
     */
    public InputView(Context context)
    {
        super(context);
    }
    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        rootView = View.inflate(getContext(), R.layout.view_input, this);
        initViews();
        bindListeners();
    }
    public InputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    //初始化
    private void initViews() {
        inputEditText=rootView.findViewById(R.id.input_et);
        charCountView=rootView.findViewById(R.id.input_char_show);
        deleteButton=rootView.findViewById(R.id.input_delete_char);
        expressionButton=rootView.findViewById(R.id.input_char_expression);
        draftsView=rootView.findViewById(R.id.drafts);
        draftsView.setSelected(true);
        saveView=rootView.findViewById(R.id.save);
        saveView.setSelected(true);
    }
    //绑定监听事件
    private void bindListeners() {
        //对于editText的监听
        inputEditText.addTextChangedListener(new MaxLengthWatcher(64, inputEditText, new MaxLengthWatcher.OnLengthChangedListener() {
            @Override
            public void onLengthChanged(int length) {
                // A non-zero length shows the clear button and a count such as 3/64 for "abc", and
                // switches save to background2. Zero hides both and restores background. The clear
                // click listener is set again on every non-zero change.
                if (length!=0) {
                    selectedLength=length;
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(InputView.this);
                    charCountView.setText(length+"/64");
                    charCountView.setVisibility(View.VISIBLE);
                    saveView.setBackground(ContextCompat.getDrawable(AppUtils.getAppContext(),R.drawable.background2));
                }
                if (length==0)//如果内容为0，那么清空按钮和字数都隐藏
                {
                    deleteButton.setVisibility(View.GONE);
                    charCountView.setVisibility(View.GONE);
                    saveView.setBackground(ContextCompat.getDrawable(AppUtils.getAppContext(),R.drawable.background));
                }
            }
        }));
        //对于表情包的监听
        expressionButton.setOnClickListener(this);
        //草稿按钮
        draftsView.setOnClickListener(this);
        //保存按钮
        saveView.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // Only the emoji and clear ids are handled; drafts and save clicks also arrive here but
        // fall to default and do nothing.
        switch (v.getId())
        {
            case R.id.input_char_expression:
                //创建list
                ArrayList<HashMap<String,Object>> listItems=new ArrayList<>();
                // One map per icon under the key the SimpleAdapter binds to the item image, so a
                // grid position equals the same index in emojiIcons and emojiCodes.
                for(int i=0;i<BaseApplication.emojiIcons.length;i++)
                {
                    HashMap<String,Object> listItem=new HashMap<>();
                    //设置表情图片
                    listItem.put("expression_ItemImage",BaseApplication.emojiIcons[i]);
                    listItems.add(listItem);
                }
                //显示表情弹窗
               showExpressionPopup(v,listItems);
                break;
            case R.id.input_delete_char:
                //清除输入框的内容
                inputEditText.getText().clear();
                break;
            default:
                break;
        }
    }
    //pop
    private void showExpressionPopup(View v, ArrayList<HashMap<String,Object>> mData) {

        //设置contentView
        View contentView = ((FragmentActivity)context).getLayoutInflater().inflate(R.layout.expression_pop,null);
        // The inflate call just above casts context to FragmentActivity, so this view has to be
        // created with such an activity as its context.
        GridView gridView=contentView.findViewById(R.id.expression_pop_gridview);
        SimpleAdapter adapter=new SimpleAdapter(AppUtils.getAppContext(),mData,R.layout.expression_pop_item,new String[]{"expression_ItemImage"},new int[]{R.id.expression_ItemImage});
       gridView.setAdapter(adapter);
        //监听
       gridView.setOnItemClickListener(new ExpressionClickListener());
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        //pop的布局
        popWindow = new CustomPopWindow.PopupWindowBuilder(context)
                .setContentView(contentView)
                .setFocusable(true)
                .setOutsideTouchable(true)
                .setDimAlpha(1f)
                .setSize(DensityUtil.dpToPx(AppUtils.getAppContext(), 330), DensityUtil.dpToPx(AppUtils.getAppContext(), 133))
                .build()
                .showAsDropDown(v, DensityUtil.dpToPx(AppUtils.getAppContext(), -15), DensityUtil.dpToPx(AppUtils.getAppContext(), 6), 5);
    }
    //点击事件
    class ExpressionClickListener implements AdapterView.OnItemClickListener
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
           //关闭pop
            popWindow.dismiss();
            //获取光标位置
            int curloc=inputEditText.getSelectionStart();
            //获取EditText内容
            Editable editable=inputEditText.getEditableText();
            //显示图片
            ImageSpan imageSpan=new ImageSpan(AppUtils.getAppContext(),BaseApplication.emojiIcons[position]);
            SpannableString spannableString=new SpannableString(""+emojiCodes[position]);
            // The span covers the whole code text, so the box shows the image while its text keeps
            // the code characters; SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed beside it out of the
            // span.
            spannableString.setSpan(imageSpan,0,spannableString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//替换内容
            // Inserts at the selection start only when it lies inside the text. Example: with "hi"
            // and the cursor at 1 the code lands between the letters; a cursor at 2 (the end) or a
            // negative selection appends instead.
            if (curloc>=0&&curloc<editable.length())
            {
                editable.insert(curloc,spannableString);
            }else
            {
                editable.append(spannableString);
            }
        }
    }
}
