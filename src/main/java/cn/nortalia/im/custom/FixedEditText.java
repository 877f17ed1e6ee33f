/*
 * EditText that keeps a fixed prefix at the start of its text. setFixedText puts the prefix in and
 * adds an input filter that refuses edits touching it, while onSelectionChanged moves the cursor
 * back behind it. Both read mFixedText, which stays null until setFixedText runs.
 */
package cn.nortalia.im.custom;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Arrays;

/**
 * 带固定前缀的输入框（如手机号前的 "+86"）：文字总以前缀开头，前缀不能被删改，
 * getText() 含前缀，取值时由调用方去掉
 */
public class FixedEditText extends AppCompatEditText {

    private String mFixedText;

    public FixedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置固定前缀，并把光标放到末尾
     */
    public void setFixedText(String fixedText) {
        mFixedText = fixedText;
        String current = getText() == null ? "" : getText().toString();
        // Existing text is kept after the prefix; for example, prefix "+86" with "138" gives
        // "+86138".
        if (!current.startsWith(fixedText)) {
            setText(fixedText + current);
        }
        InputFilter[] old = getFilters();
        // The filter is added after the existing ones instead of replacing them, so each call to
        // setFixedText adds another filter.
        InputFilter[] filters = Arrays.copyOf(old, old.length + 1);
        filters[old.length] = new FixedTextFilter();
        setFilters(filters);
        setSelection(length());
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The cursor stays after the prefix. (Called from the constructor too, before
        // mFixedText is set.)
        if (mFixedText == null || length() < mFixedText.length()) {
            return;
        }
        int min = mFixedText.length();
        // For example, with prefix "+86" a tap at index 1 moves the cursor to index 3.
        if (selStart < min || selEnd < min) {
            setSelection(Math.max(selStart, min), Math.max(selEnd, min));
        }
    }

    /**
     * 拒绝改动前缀的编辑；整段替换（如 setText）时自动补上前缀
     */
    private class FixedTextFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Edits that start after the prefix pass through unchanged.
            if (dstart >= mFixedText.length()) {
                return null;
            }
            String inserted = source.subSequence(start, end).toString();
            String result = dest.subSequence(0, dstart) + inserted
                    + dest.subSequence(dend, dest.length());
            if (result.startsWith(mFixedText)) {
                return null;
            }
            // Whole-text replacement keeps the prefix: setText("138") on "+86" becomes "+86138",
            // and setText("") leaves "+86". Any other edit touching the prefix returns the
            // replaced characters, so for example deleting the "8" keeps it.
            if (dstart == 0 && dend == dest.length()) {
                return mFixedText + inserted;
            }
            // Keep the old characters: the prefix cannot be edited.
            return dest.subSequence(dstart, dend);
        }
    }
}
