/*
 * Passes every AsyncTask callback straight to the superclass and only renames the type parameters;
 * a subclass must supply doInBackground, which AsyncTask runs on a worker thread while the other
 * callbacks run on the main thread.
 */
package igs.android.protocol.other;

import android.os.AsyncTask;

/**
 * 异步任务。
 * Params：抽象方法执行时传入的参数类型；
 * Progress：后台任务的执行进度类型；
 * Result：后台执行任务返回的结果类型。
 */
public abstract class CustomAsyncTask<ParamsCustom, ProgressCustom, ResultCustom> 
	extends AsyncTask<ParamsCustom, ProgressCustom, ResultCustom>
{	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	protected abstract ResultCustom doInBackground(ParamsCustom[] values);
	
	@Override
	protected void onProgressUpdate(ProgressCustom[] values)
	{
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onCancelled(ResultCustom result)
	{
		super.onCancelled(result);
	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(ResultCustom result)
	{
		super.onPostExecute(result);
	}
}
