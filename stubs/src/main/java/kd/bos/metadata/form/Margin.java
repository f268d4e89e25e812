// Stand-in for the host platform: a control's margins (design-time metadata).
package kd.bos.metadata.form;

public class Margin {
    private String left;

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }
}
