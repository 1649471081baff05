package igs.android.protocol.bean.shared;

/** 泛型封装类 */
public class GenericBean<T> {

	/** 状态 */
	public int state;

	/** 提示信息 */
	public String message;

	/** 返回数据 */
	public T data;
}
