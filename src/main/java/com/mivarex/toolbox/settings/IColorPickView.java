/*
 * Contract for a view that picks one color, identified by its name string, and reports the choice
 * to a listener.
 */
package com.mivarex.toolbox.settings;

public interface IColorPickView {
    public interface OnColorSelectedListener {
        void onColorSelected(String colorName);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener);

    public void setSelected(String colorName);

    public String getValue();

    public void setEnabled(boolean b);
}
