/*
 * Base activity that adds runtime permission handling to the usual lifecycle hooks. On every start
 * it asks getPermissionItems for the needed permissions, checks them and, if any is missing,
 * requests all of them at once. onAllPermissionsGranted runs only when every permission is
 * granted, either at start or in handlePermissionResult. A refused permission opens a dialog that
 * either asks again or sends the user to the app settings page, depending on whether the platform
 * still allows a rationale. The permissionItems list and permissionNames array filled at start are
 * shared by the result handler and the dialogs, which look entries up by the same index.
 */
package igs.android.protocol.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;

import igs.android.protocol.tool.LogTool;

import java.util.List;

abstract public class PermissionActivity extends Activity implements ActivityLifecycle {
	/**
	 * Request code that ties a result in handlePermissionResult back to a request made here.
	 */
	private final int PERMISSION_REQUEST_CODE = 1111;
	
	private boolean debug = false;
	private SystemDialogReceiver receiver = null;
	
	/**
	 * In each entry the first value is shown as the permission's name, the second is the
	 * permission string, and the third is added to the dialog text.
	 */
	private List<StringTriple> permissionItems = null;
	private String[] permissionNames = null;
	private AlertDialog permissionDialog = null;
	
	protected void createActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		debug = BaseApplication.getInstance().isDebugPageVisible();
		
		LogTool.println(this + "====onCreate====savedInstanceState::"
				+ savedInstanceState,debug);
		
		if (savedInstanceState != null){
			restoreState(savedInstanceState);
		}
		BaseApplication.getInstance().addActivity(this);
		initViews();
		initData();
		initListeners();
	}

	protected void restartActivity() {
		super.onRestart();
		LogTool.println(this + "====onRestart",debug);
	}

	protected void startUi() {
		super.onStart();
		LogTool.println(this + "====onStart",debug);

		BaseApplication.getInstance().cancelAutoExit();
		
		boolean allPermissionOk = true;
		
		permissionItems = getPermissionItems();
		// A null list means no permissions are needed, so allPermissionOk stays true and
		// onAllPermissionsGranted runs.
		if(permissionItems != null){
			
			// The names keep list order, so a result index maps straight back to permissionItems.
			permissionNames = new String[permissionItems.size()];
			for(int i=0;i<permissionItems.size();i++){
				permissionNames[i] = permissionItems.get(i).getSecondValue();
			}
			allPermissionOk = checkPermissions(permissionNames);
		}

		if(allPermissionOk){
			// 全部权限通过 在应用中做初始化。
			onAllPermissionsGranted();
		}
	}

	private boolean checkPermissions(String[] permissionNames) {
		// 获取Android的SDK版本，如果大于等于6.0则需要动态申请权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permissionName : permissionNames) {
				int permissionResult = ActivityCompat.checkSelfPermission(this, permissionName);

				if (permissionResult != PackageManager.PERMISSION_GRANTED) {
					
					// One missing permission triggers a request for the whole array; the answer
					// arrives in handlePermissionResult and this method returns false at once.
					ActivityCompat.requestPermissions(this, permissionNames, PERMISSION_REQUEST_CODE);
					
					return false;
				}
			}
		}
		return true;
	}

	public boolean sendToBack(boolean nonRoot) {
		LogTool.println(this + "====moveTaskToBack",debug);
		// The auto exit is scheduled only when the task really moved back.
		boolean moved = super.moveTaskToBack(nonRoot);
		if (moved) {
			BaseApplication.getInstance().scheduleAutoExit();
		}
		return moved;
	}

	protected void resumeUi() {
		super.onResume();
		LogTool.println(this + "====onResume",debug);
		
		receiver = new SystemDialogReceiver();
		IntentFilter homeFilter = new IntentFilter();
		homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		getApplicationContext().registerReceiver(receiver, homeFilter);
		
		startTasks();
		refreshData();
	}

	protected void pauseUi() {
		super.onPause();
		LogTool.println(this +"====onPause",debug);

		InputMethodUtil.hideSoftInput(this);

		if (receiver != null) {
			getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		}
		
		stopTasks();
	}

	protected void stopUi() {
		super.onStop();
		LogTool.println(this + "====onStop",debug);
		
		// An open dialog is cancelled on stop, and the next start checks and requests again.
		if(permissionDialog != null && permissionDialog.isShowing()){
			permissionDialog.cancel();
			permissionDialog = null;
		}
	}

	protected void destroyUi() {
		super.onDestroy();
		LogTool.println(this + "====onDestroy",debug);

		InputMethodUtil.fixInputMethodLeak(this);
		BaseApplication.getInstance().removeActivity(this);
		releaseResources();
	}

	public boolean handleTouch(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			InputMethodUtil.hideSoftInput(this);
		}
		return super.onTouchEvent(event);
	}

	public boolean handleKeyDown(int keycode, KeyEvent event) {
		LogTool.println(this + "====onKeyDown====keyCode::" + keycode + "==event::" + event,debug);
		return super.onKeyDown(keycode, event);

	}

	protected void saveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LogTool.println(this + "====onSaveInstanceState====outState::" + outState,debug);
		if (outState != null) {
			saveState(outState);
		}
	}

	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		LogTool.println(this + "====onRestoreInstanceState====savedInstanceState::" + savedInstanceState,debug);
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
	}
	
	public void handlePermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
		// An interrupted request delivers empty arrays, which grant nothing.
		boolean allOK = grantResults.length > 0;
		if(requestCode == PERMISSION_REQUEST_CODE){
			
			for(int i=0;i<grantResults.length;i++){
				if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
					
					onPermissionGranted(i);
				}else{
					allOK = false;
					
					// After a denial, a false rationale result means the user chose not to be
					// asked again, so only the settings page can grant the permission.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
						// 重新授权弹框
						showPermissionDenied(i);
					} else {
						// 再次授权弹框
						showPermissionRationale(i);
					}
					
                    break;
				}
			}
			if(allOK){
				// 全部权限通过 在应用中做初始化。
				onAllPermissionsGranted();
			}
		}
	}

	/**
	 * index is the position in permissionItems, which matches the result arrays because the
	 * request used permissionNames built from that list in order.
	 */
	protected void onPermissionGranted( int index) {
		LogTool.println("应用获取"+permissionItems.get(index).getFirstValue()+"权限成功！",debug);
	}

	/**弹出再次申请授权的弹窗*/
	protected void showPermissionRationale( int index) {
		final StringTriple item = permissionItems.get(index);
		
		permissionDialog = new AlertDialog.Builder(this)
				.setTitle(item.getFirstValue()+"权限")
				.setMessage("\""+BaseApplication.getInstance().getAppName() +"\"需要申请"+item.getFirstValue()+"权限，"+item.getThirdValue() +
						"，为了更好的体验应用的所有功能，建议允许该权限。")
				.setPositiveButton("重新授权", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//  再次申请授权
						ActivityCompat.requestPermissions(PermissionActivity.this, permissionNames, PERMISSION_REQUEST_CODE);
					}
				}).setCancelable(false).show();
	}

	/**弹出重新授权弹窗*/
	
	protected void showPermissionDenied(int index) {
		final StringTriple item = permissionItems.get(index);
		
		permissionDialog = new AlertDialog.Builder(this)
				.setTitle(item.getFirstValue()+"权限")
				.setMessage("\""+BaseApplication.getInstance().getAppName() +"\"需要申请"+item.getFirstValue()+"权限，"+item.getThirdValue() +
						"，点击\"重新授权\"跳转到应用权限管理界面，授予该权限。")
				.setPositiveButton("重新授权", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 访问应用权限管理界面
						openAppSettings();
					}
				}).setNegativeButton("拒绝授权", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 某些权限没有授权
						onPermissionDenied();
					}
				}).setCancelable(false).show();
	}

	public final void openAppSettings() {
		launchAppSettings();
	}

	private void launchAppSettings() {
		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task, and the package URI
		// selects this app's details page.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", this.getPackageName(), null));
		startActivity(intent);
	}
	
	abstract protected void onAllPermissionsGranted();
	abstract protected void onPermissionDenied();
	/**
	 * This is called on every start; the list must keep the same order while a request is pending,
	 * since results are matched by index.
	 */
	abstract protected List<StringTriple> getPermissionItems() ;
}
