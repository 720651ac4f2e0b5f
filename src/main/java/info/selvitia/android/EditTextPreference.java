/*
 * A text preference whose summary always shows the entered text.
 */
package info.selvitia.android;

import android.content.Context;
import android.util.AttributeSet;

public class EditTextPreference extends android.preference.EditTextPreference {

	public EditTextPreference ( Context context ) { 
		super (context, null);
    }
	
	public EditTextPreference ( Context context, AttributeSet attrs ) {
        super (context, attrs);
    }

    public EditTextPreference ( Context context, AttributeSet attrs, int defStyle ) {
        super (context, attrs, defStyle);
    }
    
    @Override
    public CharSequence getSummary ( ) {
        // Any summary set elsewhere is ignored in favor of the stored text.
        return this.getText();
    }

    @Override
    protected void onDialogClosed ( boolean positiveResult ) {
        super.onDialogClosed(positiveResult);
        // Calling setSummary after the dialog closes, whether accepted or cancelled, makes the
        // list redraw with the current text.
        this.setSummary(this.getSummary());
    }

}
