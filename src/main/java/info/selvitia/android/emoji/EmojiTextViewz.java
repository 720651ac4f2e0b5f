package info.selvitia.android.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The message text of a chat row (R.id.text_content); emoticons come in as spans of its text.
 */
public class EmojiTextViewz extends TextView {

    public EmojiTextViewz(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
