/*
 * Fragment base that turns platform callbacks into page callbacks: onPageCreate, onPageStart and
 * onPageShow on first init, onPageShow or onPageHide on later visibility changes, and
 * onPageDestroy when the view goes. createView inflates the root view and either restores a bundle
 * kept in the arguments or runs init at once. handleActivityCreated marks the fragment created,
 * and only after that do changeVisibility calls show or hide the page. The initialized flag keeps
 * init from running twice and keeps onPageDestroy from running without a prior init.
 */
package igs.android.protocol.other;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import igs.android.protocol.tool.LogTool;

abstract public class DeferredFragment extends Fragment implements
		PageLifecycle {
	/**
	 * Key under which the page bundle is kept in the fragment arguments.
	 */
	private final String savedBundleKey = "SavedBundle";
	private boolean created = false;
	private boolean initialized = false;
	private boolean visibleToUser = false;
	private Bundle savedBundle = null;
	private boolean debug = false;
	private View rootView = null;

	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = inflater.inflate(this.getLayoutId(), container, false);
		// A stored bundle goes to restoreState and init is skipped. Otherwise the page is created,
		// started and shown, even when not visible.
		if(this.restoreBundle()){
		}else{
			init();
		}
		return this.rootView;
	}

	public void handleActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogTool.println(this + "====onActivityCreated====savedInstanceState::"
				+ savedInstanceState,debug);
		this.created = true;
		if (this.visibleToUser) {
			this.showUi();
		}
	}

	public final void createState(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.debug = BaseApplication.getInstance().isDebugPageVisible();
		LogTool.println(this + "====onCreate====savedInstanceState::"
				+ savedInstanceState,debug);
	}

	/**
	 * The order is bindView on the root view inflated in createView, then create, start and show.
	 */
	private void init() {
		this.initialized = true;
		this.bindView(this.rootView);
		this.onPageCreate();
		this.onPageStart();
		this.onPageShow();
	}

	private void showUi() {
		if (!this.initialized) {
			this.init();
		} else {
			this.onPageShow();
		}
	}

	public void saveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveBundle();
	}

	public void restoreInstanceState(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	public void destroyViewUi() {
		super.onDestroyView();
		LogTool.println(this + "====onDestroyView",debug);
		// Clearing the flag makes a later view run the full init again.
		if (this.initialized) {
			this.initialized = false;
			this.onPageDestroy();
		}
		this.created = false;
		
	}

	// Keeps the page state in the arguments so it survives the view being recreated.
	private void saveBundle() {
		// Only a live view produces a new bundle; otherwise the last savedBundle, which may come
		// from restoreBundle, is written back.
		if (this.getView() != null) {
			this.savedBundle = createBundle();
		}
		if (this.getArguments() != null && this.savedBundle!=null) {
			this.getArguments().putBundle(this.savedBundleKey, this.savedBundle);
		}
	}

	private Bundle createBundle() {
		Bundle bundle = new Bundle();
		// A new bundle is passed to saveState and then stored as savedBundle.
		this.saveState(bundle);
		return bundle;
	}

	private boolean restoreBundle() {
		boolean found = false;
		// Without arguments nothing is restored and createView falls through to init.
		if (this.getArguments() != null) {
			this.savedBundle = this.getArguments().getBundle(this.savedBundleKey);
			if (this.savedBundle != null) {
				this.restoreState(this.savedBundle);
				found = true;
			}
		}
		return found;
	}

	public void changeVisibility(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LogTool.println(this + "====setUserVisibleHint====isVisibleToUser::"
				+ isVisibleToUser,debug);
		this.visibleToUser = isVisibleToUser;
		// Before handleActivityCreated only visibleToUser is recorded, and handleActivityCreated
		// shows the page later if it is still true.
		if (this.created) {
			if (isVisibleToUser) {
				this.showUi();
			} else if (this.initialized) {
				this.onPageHide();
			}
		}
	}

	public void attachContext(Context context) {
		super.onAttach(context);
		LogTool.println(this + "====onAttach",debug);
	}

	public void detachUi() {
		super.onDetach();
		LogTool.println(this + "====onDetach",debug);
	}

	public void pauseUi() {
		super.onPause();
		LogTool.println(this + "====onPause",debug);
		// The page is hidden only if it was marked visible, and onPageHide fires only after init.
		if (this.visibleToUser) {
			this.visibleToUser = false;
			if (this.initialized) {
				this.onPageHide();
			}
		}
	}

	public void resumeUi() {
		super.onResume();
		LogTool.println(this + "====onResume",debug);
		// Example: pausing while visible sets visibleToUser to false; on resume with the hint
		// still true it becomes true again and showUi calls onPageShow.
		if (!this.visibleToUser && getUserVisibleHint()) {
			this.visibleToUser = true;
			this.showUi();
		}
		
	}

	public void startUi() {
		super.onStart();
		LogTool.println(this + "====onStart",debug);
	}


	public void stopUi() {
		super.onStop();
		LogTool.println(this + "====onStop",debug);
	}

	public void destroyUi() {
		super.onDestroy();
		LogTool.println(this + "====onDestory",debug);
	}

	public final boolean isVisibleToUser() {
		return this.visibleToUser;
	}

	/**
	 * Clearing initialized makes the next showUi run bindView, create, start and show again.
	 */
	public final void resetInit() {
		this.initialized = false;
	}

}
