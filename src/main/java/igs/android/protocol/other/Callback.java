package igs.android.protocol.other;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 标记供外部调用或由系统回调的类与方法。
 */
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Callback {
}
