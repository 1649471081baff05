/*
 * Runs an HTTP form POST off the UI thread and turns the reply into calls on an OnFinishListener.
 * doInBackground takes the URL from the first execute argument, posts mParams only when the
 * network is available, and records any thrown exception. onPostExecute (also reached from
 * onCancelled) parses the JSON into a GenericBean of mType and dispatches on its state code. The
 * listener gets beforeComplete, onComplete, then one outcome callback, then onFinally. Without a
 * listener the outcome is only logged.
 */
package igs.android.protocol.tool;

import android.os.AsyncTask;
import android.widget.Toast;

import igs.android.protocol.bean.shared.GenericBean;
import igs.android.protocol.bluetooth.ProtocolBluetooth;
import igs.android.protocol.other.Callback;
import igs.android.protocol.other.HttpUtil;
import igs.android.protocol.other.JsonUtil;
import igs.android.protocol.other.NetworkUtil;

import java.lang.reflect.Type;
import java.util.Map;

@Callback
public class AsyncTask_Net<T> extends AsyncTask<String, Void, String>{
	private Map<String, String> mParams = null;
	private Type mType = null;
	private String mURL = null;
	private Exception mException = null;
	
	private OnFinishListener<T> mFinishListener = null;
	
	public AsyncTask_Net(Map<String, String> params, Type type) {
		mParams = params;
		mType = type;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... params) {
		String result = null;
		
		try 
		{
			// With no execute argument this throws; the catch leaves result null, so the -1 path
			// handles it.
			mURL = params[0];
			
			// With no network result stays null, which later produces the -1 exception and the
			// network toast.
			if(NetworkUtil.isNetworkAvailable(ProtocolBluetooth.getApplicationContext()))
				result = HttpUtil.postForm(mURL, mParams);
		} 
		catch (Exception e) 
		{
			LogTool.printException("网络请求发生未知异常！URL::" + mURL, e);
			// Kept only for the log line written when no listener is set.
			mException = e;
		}
		
		return result;
	};
	
	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onCancelled(String result) {
		// AsyncTask calls onCancelled instead of onPostExecute after cancel; routing here still
		// gives the listener onComplete, onCancelled and onFinally.
		onPostExecute(result);
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		if(null != mFinishListener)
		{
			//在所有返回序列之前处理
			mFinishListener.beforeComplete(result);
			
			//结束
			mFinishListener.onComplete();
			
			// Checked before the result, so a cancelled task reports onCancelled even if a reply
			// arrived.
			if(isCancelled())
				mFinishListener.onCancelled();
			
			else if(null == result || "".equals(result))
			{
				// Negative codes -1, -2 and -3 mark local failures, apart from the server's state
				// codes.
				LogTool.printException("请求的地址无效或请求超时！URL::" + mURL);
				mFinishListener.onException(-1, new Exception("请求的地址无效或请求超时！URL::" + mURL));
				ToastCustom.showToast(ProtocolBluetooth.getApplicationContext(), "亲，网络不给力！", Toast.LENGTH_SHORT);
			}
			else if(null == mType)
			{
				LogTool.printException("参数返回结果的类型type为空！result::" + result);
				mFinishListener.onException(-2, new Exception("参数返回结果的类型type为空！result::" + result));
			}
			else
			{
				// mType must resolve to GenericBean or a subclass, or this assignment throws.
				GenericBean bean = JsonUtil.parseJson(result, mType);
				
				// Code -3 covers a reply that JsonUtil could not parse into mType.
				if(bean == null)
				{
					LogTool.printException("返回结果与给定类型不匹配！result::" + result);
					mFinishListener.onException(-3, new Exception("返回结果与给定类型不匹配！result::" + result));
				}
				else
				{
					// State 1 is success and 2 a plain failure message; 3, 4, 5 and any other
					// value go to onException with the server state as the code, and all but 3
					// also show a toast.
					switch(bean.state)
					{
						case 1:
							LogTool.println("服务器返回的data对象::" + bean.data, 3);
							// The cast to T is unchecked, so data is handed over as parsed; T has
							// to match the data type inside mType.
							mFinishListener.onSucceed((T)bean.data);
							break;
							
						case 2:
							mFinishListener.onFail(bean.message);
							break;
							
						case 3:
							LogTool.printException("登陆失效，请重新登陆！==错误代码::" + bean.state + "==错误信息::" + bean.message);
							mFinishListener.onException(bean.state, new Exception("登陆失效，请重新登陆！==错误代码::" + bean.state + "==错误信息::" + bean.message));
							break;
							
						case 4:
							LogTool.printException("服务器处理\"" + mURL + "\"发生未知异常！==错误代码::" + bean.state  + "==错误信息::" + bean.message);
							mFinishListener.onException(bean.state, new Exception("服务器处理\"" + mURL + "\"发生未知异常！==错误代码::" + bean.state  + "==错误信息::" + bean.message));
							ToastCustom.showToast(ProtocolBluetooth.getApplicationContext(), "服务器暂无数据，请稍候尝试重新请求。", Toast.LENGTH_SHORT);
							break;
							
						case 5:
							LogTool.printException("请求\"" + mURL + "\"参数有误！==错误代码::" + bean.state + "==错误信息::" + bean.message);
							mFinishListener.onException(bean.state, new Exception("请求\"" + mURL + "\"参数有误！==错误代码::" + bean.state + "==错误信息::" + bean.message));
							ToastCustom.showToast(ProtocolBluetooth.getApplicationContext(), "请求参数有误！", Toast.LENGTH_SHORT);
							break;
							
						default:
							LogTool.printException("服务器返回\"" + mURL + "\"结果状态代码有误::" + bean.state + "==错误信息::" + bean.message);
							mFinishListener.onException(bean.state, new Exception("服务器返回\"" + mURL + "\"结果状态代码有误::" + bean.state + "==错误信息::" + bean.message));
							ToastCustom.showToast(ProtocolBluetooth.getApplicationContext(), "服务器返回无数据。", Toast.LENGTH_SHORT);
							break;
					}
				}
			}
			
			//最后处理
			mFinishListener.onFinally();
		}
		else
			LogTool.printException("监听为空，任务结束。请求的URL::" + mURL + "==result::" + result, mException);
	}
	
	
	/**
	 * Must be set before the task finishes, since onPostExecute reads the field only once.
	 */
	public void setOnFinishListener(OnFinishListener<T> listener){
		mFinishListener = listener;
	}
}
