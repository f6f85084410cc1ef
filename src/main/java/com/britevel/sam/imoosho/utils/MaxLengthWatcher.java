/*
 * Keeps an EditText within 64 units, where each three-character expression code counts as one unit
 * and is shown as an icon span. beforeTextChanged saves the cursor and, while the old text fits, a
 * spanned snapshot in fallbackText. onTextChanged reports the unit count and widens maxLength by
 * two raw chars per code. When the new text overflows, it either trims the text or restores the
 * snapshot, then puts the cursor back. Inserts of two or more chars are also checked for
 * unsupported characters, and pasted text that holds codes gets its spans rebuilt on a background
 * thread. Each setText call here triggers these callbacks again.
 */
package com.britevel.sam.imoosho.utils;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.EditText;

import com.britevel.sam.imoosho.R;
import com.britevel.sam.imoosho.base.BaseApplication;

public class MaxLengthWatcher implements TextWatcher {
    /**
     * Limit in raw chars. Every onTextChanged resets it to 64 plus 2 for each code in the current
     * text.
     */
    private int maxLength = 0;
    private EditText editText = null;
    private OnLengthChangedListener lengthListener;
    /**
     * displayText holds the trimmed result and is cleared after each use, because it grows by
     * append. fallbackText is the last text that fitted and is used to undo an overflow.
     */
    private SpannableStringBuilder  displayText, fallbackText;
    /**
     * cursorPos is the cursor just before the change. lastCursorPos keeps the last value seen
     * while the text was within the limit.
     */
    private int       cursorPos, lastCursorPos;
    private int       composeStart;
    /**
     * Set when an insert is rejected, so the callbacks re-entered by the restoring setText don't
     * take a new snapshot, and later clear the flag.
     */
    private boolean   notSupported;
    private String    lastText;

    public MaxLengthWatcher(int max, EditText editText, OnLengthChangedListener listener) {
        this.maxLength = max;
        this.editText = editText;
        this.lengthListener = listener;
        displayText=new SpannableStringBuilder();
        fallbackText=new SpannableStringBuilder();

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        cursorPos = editText.getSelectionStart();
        // When the text is already over the limit its cursor is not used; the last in-limit
        // position is used instead.
        if (editText.getText().length() > maxLength) {
//            当editText长度大于最大值时,只能使用前一个位置.
            cursorPos = lastCursorPos;
        } else {
            lastCursorPos = cursorPos;
        }

        // While a rejection is being undone, fallbackText must stay as it is, so no snapshot is
        // taken.
        if (notSupported) {
            return;
        } else {
            lastText = s.toString();
            // Only text that fits becomes the fallback, so undoing an overflow goes back to a
            // version that fitted.
            if (lastText.length() <= maxLength) {
                fallbackText.clear();
                fallbackText.append(lastText);
                for (int i = 0; i < lastText.length(); i++) {
                    if (i + 3 <= lastText.length()) {
                        String sub = lastText.substring(i, i + 3);
                        if (AppUtils.isExpressionCode(sub)) {
                            fallbackText.setSpan(new ImageSpan(AppUtils.getAppContext(), BaseApplication.emojiIcons[AppUtils.getExpressionIndex(sub)]), i, i + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            //如果是表情,Spannable中的string数目+1,当前i 应当增+1,所以跳2,加上for循环本来就会+1,所以跳2即可.
                            i = i + 2;
                        }
                    }

                }
            }

        }


    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, final int count) {

        Editable editable = editText.getText();
        int mLength = editable.length();
        int inputText_len = AppUtils.countTextLength(editable.toString());
        // Each code is 3 chars but 1 unit, so the raw length minus the unit count is 2 per code.
        // Example: "ab./3" has 5 chars and 3 units, which is one code, so maxLength becomes 66.
        int rightChar_num = (mLength - inputText_len) / 2;
        if (lengthListener != null) {
            lengthListener.onLengthChanged(inputText_len);//返回损失后的长度

        }
        //如果没有表情,最大长度为64
        //每个表情占3个字符,只算作1个长度,最大长度相应增加
        if (mLength == inputText_len) {
            maxLength = 64;
        } else {
            maxLength = 64 + rightChar_num * 2;
        }
        System.out.println("Num-->" + inputText_len + "，len--->" + mLength + ",maxLen-->" + maxLength + "," + s.toString());

        // Acts only when the text before this change fitted; otherwise nothing is trimmed or
        // restored.
        if (lastText.length() <= maxLength) {
            // An overflow of 1 to 3 chars, such as one typed char or one inserted code, is
            // trimmed. If the text ends in a code, that whole code is dropped; otherwise the text
            // is cut at maxLength. Example: 65 chars with no codes keep the first 64.
            if (mLength > maxLength && mLength < maxLength + 4) {
                int selEndIndex = Selection.getSelectionEnd(editable);
                String newStr = editable.toString();
                String sub = null;
                boolean outOfBounds = true;
                if (AppUtils.isExpressionCode(newStr.substring(mLength - 3, mLength))) {
                    sub = newStr.substring(0, mLength - 3);
                    outOfBounds = false;
                }
                if (outOfBounds) {
                    sub = newStr.substring(0, maxLength);
                }

                displayText.append(sub);
                for (int i = 0; i < sub.length(); i++) {
                    if (i + 3 <= sub.length()) {
                        String sub_sub= sub.substring(i,i+3);
                        if (AppUtils.isExpressionCode(sub_sub)) {
                            displayText.setSpan(new ImageSpan(AppUtils.getAppContext(), BaseApplication.emojiIcons[AppUtils.getExpressionIndex(sub_sub)]), i, i+3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            //如果是表情,Spannable中的string数目+1,当前i 应当增+1,所以跳2,加上for循环本来就会+1,所以跳2即可.
                            i= i+2;
                        }
                    }

                }

                // If the trimmed text would still be over 64 units, the snapshot is used instead.
                if (inputText_len > 64) {
                    editText.setText(fallbackText);
                } else {
                    editText.setText(displayText);
                }

                editable = editText.getEditableText();
                int len = editable.length();
                Log.e("onTextChanged", editable.toString() + ",editable.length()" + len);
                // setText moves the cursor, so the position saved before the change is put back.
                Selection.setSelection(editable, cursorPos);
                ToastUtil.showToast(AppUtils.getAppContext().getString(R.string.Beyond));
                // displayText is reused across calls and grows by append, so it must be emptied
                // here.
                displayText.clear();
            } else if (mLength > maxLength + 3) {
                ToastUtil.showToast(AppUtils.getAppContext().getString(R.string.Beyond));
                editText.setText(fallbackText);


                Selection.setSelection(editText.getEditableText(), cursorPos);
            } else {

                // This is the re-entry from the restoring setText below; all it does is clear the
                // flag.
                if (notSupported) {
                    notSupported = false;
                } else {

                    // Two or more new chars at once, as from a paste or composed input, are
                    // checked for unsupported characters.
                    if (count >= 2) {
                        final CharSequence seq = s.subSequence(composeStart, editText.getSelectionEnd());
                        if (containsInvalidChar(seq.toString())) {
                            notSupported = true;
                            ToastUtil.showToast(AppUtils.getAppContext().getString(R.string.notsupport));
                            editText.setText(fallbackText);
                            CharSequence text = editText.getText();
                            if (text instanceof Spannable) {
                                // Puts the cursor at the end of the restored text.
                                Selection.setSelection((Spannable) text, text.length());
                            }

                        }

                        // A maxLength other than 64 means the text holds at least one code. If the
                        // inserted chars contain the current clipboard text, the change is treated
                        // as a paste of codes.
                        if (maxLength != 64 && AppUtils.getClipboardText() !=null && seq.toString().contains(AppUtils.getClipboardText())) {
                            //粘贴的内容含有表情时,在后台重新生成表情Span
                            // A copy of this paste's text, so the background pass reads nothing
                            // that the main thread changes meanwhile.
                            final SpannableStringBuilder tempText = new SpannableStringBuilder(editText.getText().toString());
                            ThreadUtil.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < tempText.length(); i++) {
                                        if (i + 3 <= tempText.length()) {
                                            String sub = tempText.toString().substring(i, i + 3);
                                            if (AppUtils.isExpressionCode(sub)) {
                                                tempText.setSpan(new ImageSpan(AppUtils.getAppContext(), BaseApplication.emojiIcons[AppUtils.getExpressionIndex(sub)]), i, i + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                //如果是表情,Spannable中的string数目+1,当前i 应当增+1,所以跳2,加上for循环本来就会+1,所以跳2即可.
                                                i = i + 2;
                                            }
                                        }
                                    }
                                    // Views may only be changed on the main thread, so the spanned
                                    // text is applied there and the cursor is placed at seq's
                                    // length.
                                    ThreadUtil.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            editText.getText().clear();
                                            editText.setText(tempText);
                                            Selection.setSelection(editText.getEditableText(), seq.toString().length());
                                            tempText.clear();
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }

        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Rejects NUL, control chars other than tab, line feed and carriage return, the surrogate
     * range D800 to DFFF, and FFFE and FFFF. Because surrogate halves fail, any character stored
     * as a surrogate pair is rejected.
     */
    private static boolean isValidChar(char c) {
        if (c == 0) return false;
        if (c == 0x9 || c == 0xA || c == 0xD) return true;
        if (c >= 0x20 && c <= 0xD7FF) return true;
        if (c >= 0xE000 && c <= 0xFFFD) return true;
        if (c >= 0x10000 && c <= 0x10FFFF) return true;
        return false;
    }
    /**
     * Returns true at the first char that fails; empty text gives false.
     */
    public boolean containsInvalidChar(String text) {
        final int len = text.length();
        for (int i = 0; i < len; i++) {
            if (!isValidChar(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives the unit count, with each code counted as one.
     */
    public interface OnLengthChangedListener {
        void onLengthChanged(int totalNUm);
    }
}
