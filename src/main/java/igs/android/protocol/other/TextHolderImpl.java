/*
 * Concrete TextHolder whose constructor only passes the text upward.
 */
package igs.android.protocol.other;

/**
 * 持有文本内容的默认实现。
 */
public class TextHolderImpl extends TextHolder {
    public TextHolderImpl(String text) {
        super(text);
    }
}
