/*
 * Base callback for AsyncTask_Net: subclasses implement the outcome hooks, and getResult returns
 * the raw reply stored by beforeComplete before onComplete.
 */
package igs.android.protocol.tool;

import igs.android.protocol.other.Callback;

@Callback
public abstract class OnFinishListener<T> 
{
	private String result = null;
	
	
	final void beforeComplete(String result)
	{
		this.result = result;
	}
	
	final protected String getResult()
	{
		return this.result;
	}
	
	
	public abstract void onComplete();

	public abstract void onSucceed(T t);

	public abstract void onFail(String message);

	public abstract void onCancelled();

	public abstract void onException(int stateCode, Exception e);

	
	void onFinally(){}
}
