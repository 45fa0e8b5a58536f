package com.valraren.gamesdk.widgets;

/**
 * Called when the action icon of an ActionTextInputEditText is tapped.
 */
public interface ActionListener {
    void onAction();
}
