package app.dialogs;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a number field to digits and one decimal point, with at most the given count of integer
 * digits and of decimals.
 */
public class DecimalInputWatcher implements TextWatcher {
    public EditText editText;
    public int integerDigits;
    public int decimalDigits;

    public DecimalInputWatcher(EditText editText, int integerDigits, int decimalDigits) {
        this.editText = editText;
        this.integerDigits = integerDigits;
        this.decimalDigits = decimalDigits;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        StringBuilder out = new StringBuilder();
        int dot = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '.' && dot < 0) {
                dot = out.length();
                out.append(c);
            } else if (c >= '0' && c <= '9' && (dot < 0 ? out.length() < integerDigits : out.length() - dot <= decimalDigits)) {
                out.append(c);
            }
        }
        // Replacing the text calls this watcher again, which then finds nothing to change.
        if (!out.toString().equals(s.toString())) {
            s.replace(0, s.length(), out);
        }
    }
}
