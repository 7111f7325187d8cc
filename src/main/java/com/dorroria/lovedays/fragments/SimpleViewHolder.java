/*
 * Plain holder for a list row's views: two titles, right-hand text, two icons, divider.
 */
package com.dorroria.lovedays.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SimpleViewHolder {
    TextView title;
    TextView subtitle;
    TextView right;
    ImageView arrow;
    ImageView upcoming;
    View divider;
}
