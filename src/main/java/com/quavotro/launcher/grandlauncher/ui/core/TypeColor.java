/*
 * Names the colour roles a theme can set: header, button states, window, icons, edit text,
 * notifications and hints, most split into text, background and edge.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

public enum TypeColor {
    HeaderText,
    HeaderBackground,
    HeaderIcons,
    ButtonEdge,
    ButtonText,
    ButtonBackgroundNormal,
    ButtonBackgroundPressed,
    ButtonBackgroundSelected,
    ButtonBackgroundDisabled,
    WindowText,
    WindowBackgroundTop,
    Icons,
    WindowBackgroundBottom,
    EditTextText,
    EditTextBackground,
    EditTextEdge,
    NotificationText,
    NotificationBackground,
    NotificationEdge,
    HintText,
    HintBackground,
    HintEdge,
}
