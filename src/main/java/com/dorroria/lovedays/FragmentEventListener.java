/*
 * Callbacks an implementer receives for day refresh, theme color, background animation,
 * start-with-0 and nickname entry.
 */
package com.dorroria.lovedays;

public interface FragmentEventListener {

    public void onDaysRefresh();

    public void onThemeColorChanged(int themeColor);

    public void onBgAnimationChanged();

    public void onStartWith0Changed();

    public void onNicknameInputEntered(boolean isFirstLaunch);
}
