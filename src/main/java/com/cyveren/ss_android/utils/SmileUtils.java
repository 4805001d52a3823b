/*
 * Builds a Spannable over chat text in which each smiley code found is drawn as its icon.
 */
package com.cyveren.ss_android.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.cyveren.ss_android.R;

/**
 * Turns the smiley codes of chat text into images; other text stays as it is.
 */
public class SmileUtils {

    /**
     * CODES and ICONS are parallel: the code at an index is drawn with the drawable at the same
     * index.
     */
    private static final String[] CODES = {"[):]", "[:D]", "[;)]", "[:-o]"};
    private static final int[] ICONS = {R.drawable.ee_1, R.drawable.ee_2, R.drawable.ee_3, R.drawable.ee_4};

    public static Spannable getSmiledText(Context context, String text) {
        Spannable spannable = new SpannableString(text);
        for (int i = 0; i < CODES.length; i++) {
            int start = text.indexOf(CODES[i]);
            while (start >= 0) {
                int end = start + CODES[i].length();
                spannable.setSpan(new ImageSpan(context, ICONS[i]), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching again from end finds repeats without overlap, so "[:D][:D]" gets spans
                // 0–4 and 4–8.
                start = text.indexOf(CODES[i], end);
            }
        }
        return spannable;
    }
}
