/*
 * Source-only annotation for parameters that carries single and multi mode constants; it is
 * dropped at compile time.
 */
package igs.android.protocol.other;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ ElementType.PARAMETER })
public @interface ParamMode {
	int MODE_SINGLE = 0X01;
	int MODE_MULTI = 0X02;
}
