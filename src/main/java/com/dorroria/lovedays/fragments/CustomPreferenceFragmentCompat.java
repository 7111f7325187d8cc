/*
 * Adds 16dp to the left and right padding of the preference list once the base class has created
 * its view, keeping the padding the view already had; each subclass must supply
 * onCreatePreferencesFix to build its preferences.
 */
package com.dorroria.lovedays.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.takisoft.preferencex.PreferenceFragmentCompat;
import com.dorroria.lovedays.utils.Utils;

public abstract class CustomPreferenceFragmentCompat extends PreferenceFragmentCompat {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setPadding(view.getPaddingLeft() + Utils.dpToPx(16),
                view.getPaddingTop(),
                view.getPaddingRight() + Utils.dpToPx(16),
                view.getPaddingBottom());

    }

    @Override
    public abstract void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey);
}
