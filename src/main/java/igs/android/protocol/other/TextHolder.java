/*
 * Abstract base holding one text string that subclasses read directly.
 */
package igs.android.protocol.other;

/**
 * 持有文本内容的基类。
 */
public abstract class TextHolder {
    protected String text = null;

    public TextHolder(String text) {
        this.text = text;
    }
}
