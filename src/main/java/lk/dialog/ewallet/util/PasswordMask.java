/*
 * Masks a password field with one '*' per character in place of the platform's dot.
 * getTransformation wraps the text in MaskedText, whose length comes from the source while charAt
 * returns '*' for every index.
 */
package lk.dialog.ewallet.util;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class PasswordMask
    extends PasswordTransformationMethod
{
    @Override
    public CharSequence getTransformation(CharSequence source, View view)
    {
        return new MaskedText(source);
    }

    private class MaskedText
        implements CharSequence
    {
        private CharSequence text;

        public MaskedText(CharSequence text)
        {
            // Holds the source reference itself, so length() reports the source's length at the
            // moment it is asked.
            this.text = text;
        }

        @Override
        public char charAt(int index)
        {
            // The index is not checked, so any value returns '*'.
            return '*';
        }

        @Override
        public int length()
        {
            return this.text.length();
        }

        @Override
        public CharSequence subSequence(int start, int end)
        {
            // Subsequences are masked too.
            return new MaskedText(this.text.subSequence(start, end));
        }
    }
}
