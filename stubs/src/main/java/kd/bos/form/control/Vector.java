// Stand-in for the host platform: a vector icon control; it shows the font class last set.
package kd.bos.form.control;

public class Vector extends Control {
    private String fontClass;

    public void setFontClass(String fontClass) {
        this.fontClass = fontClass;
    }

    public String getFontClass() {
        return fontClass;
    }
}
