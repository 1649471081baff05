/*
 * Fragment base that defers page setup until the page is both created and visible. createView only
 * inflates. handleActivityCreated restores a bundle from the arguments or calls initViews, marks
 * the fragment created, and shows it if the visible hint is set. showUi runs init (bindView,
 * onPageCreate, onPageStart) once and then onPageShow, and hideUi calls onPageHide; the
 * visibleToUser flag makes each of these fire once per real change. destroyViewUi saves the page
 * bundle into the arguments before teardown so a new view can restore it.
 */
package igs.android.protocol.other;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import igs.android.protocol.tool.LogTool;

abstract public class LazyLoadFragment extends Fragment implements PageLifecycle{
	private View rootView = null;
	private boolean created = false;
	private boolean initialized = false;
	private boolean visibleToUser = false;
	private final String savedBundleKey = "SavedBundle";
	private Bundle savedBundle = null;
	/**
	 * This is evaluated at construction, so the application instance must already exist when the
	 * fragment is built.
	 */
	private boolean debug = BaseApplication.getInstance().isDebugPageVisible();

	/**
	 * Empty by default; subclasses may override it to receive data.
	 */
	public void bindData(Object anyData4Process) {
	}


	public void attachContext(Context context) {
        super.onAttach(context);
		LogTool.println(this + "====onAttach====context::" + context,debug);
    }

	public void createState(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogTool.println(this + "====onCreate====savedInstanceState::" + savedInstanceState,debug);
	}

	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(getLayoutId(), container, false);
		return rootView;
    }

	public void handleActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		LogTool.println(this + "====onActivityCreated====savedInstanceState::" + savedInstanceState,debug);
		// A bundle stored by an earlier view replaces initViews; restoreBundle hands it to
		// restoreState instead.
		if(restoreBundle()){
		}else{
			initViews();
		}
		// The created flag is set after restore or initViews, so changeVisibility cannot show a
		// page whose views are not ready.
		created = true;
		if(this.getUserVisibleHint()){
			showUi();
		}
    }
	
	
	public void startUi() {
		super.onStart();
		LogTool.println(this + "====onStart",debug);
	}

	public void resumeUi() {
		super.onResume();
		LogTool.println(this + "====onResume"+"====this.getUserVisibleHint()::" + this.getUserVisibleHint()+"====Bool_isVisibleToUser::" + visibleToUser,debug);
		// Only a page whose visible hint is true is shown. showUi ignores repeats while
		// visibleToUser is true.
		if(this.getUserVisibleHint()){
			showUi();
		}
	}

	public void pauseUi() {
		super.onPause();
		LogTool.println(this + "====onPause"+"====this.getUserVisibleHint()::" + this.getUserVisibleHint()+"====Bool_isVisibleToUser::" + visibleToUser,debug);
		hideUi();
	}

	public void stopUi() {
		super.onStop();
		LogTool.println(this + "====onStop",debug);
	}

	public void destroyViewUi() {
		super.onDestroyView();
		LogTool.println(this + "====onDestroyView",debug);
		// Saving before the flags are cleared leaves the last state in the arguments for the next
		// handleActivityCreated.
		saveBundle();
		created = false;
		// rootView is dropped only together with the init flag, so the next show binds the newly
		// inflated view.
		if(initialized){
			initialized = false;
			rootView = null;
			onPageDestroy();
		}
	}
	

	public void destroyUi() {
		super.onDestroy();
		LogTool.println(this + "====onDestory",debug);
	}

	public void detachUi() {
		super.onDetach();
		LogTool.println(this + "====onDetach",debug);
	}

	public void changeVisibility(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LogTool.println(this + "====setUserVisibleHint====isVisibleToUser::" + isVisibleToUser+"====Bool_isCreated::" + created,debug);
		
		// Hint changes before handleActivityCreated are only stored by the super call, and
		// handleActivityCreated reads getUserVisibleHint later.
		if(created){
			if(isVisibleToUser){
				showUi();
			}else{
				 hideUi();
			}
		}
	}

	public void saveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		LogTool.println(this + "====onSaveInstanceState====outState::" + outState,debug);
		saveBundle();
    }
	
	public void restoreInstanceState(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		LogTool.println(this + "====onViewStateRestored====savedInstanceState::" + savedInstanceState,debug);
	}
	
	// Keeps the page state in the arguments so it survives the view being recreated.
	private void saveBundle(){
		// Without a view the previous savedBundle, if any, is written back unchanged.
		if(getView()!=null){
			savedBundle = new Bundle();
			this.saveState(savedBundle);
		}
		
		if(this.getArguments()!=null && savedBundle != null){
			this.getArguments().putBundle(savedBundleKey, savedBundle);
		}
	}
	
	private boolean restoreBundle(){
		boolean found = false;
        if(this.getArguments()!=null){
        	savedBundle = this.getArguments().getBundle(savedBundleKey);
			if(savedBundle != null){
				this.restoreState(savedBundle);
				found = true;
			}
        } 
        return found;
	}
	
	private void init(){
		initialized = true;
		bindView(rootView);
		onPageCreate();
		onPageStart();
	}
	
	// Runs the one-time init on first show, then notifies the page once per change to visible.
	private void showUi(){
		LogTool.println(this + "====showUI====Bool_init::" + initialized+"====Bool_isVisibleToUser::" + visibleToUser,debug);
		
		// First show: initialized is false, so init runs and onPageShow fires; a second show while
		// visibleToUser is true does nothing.
		if(!initialized){
			init();
			visibleToUser = true;
			onPageShow();
		}else{
			if(!visibleToUser){
				visibleToUser = true;
				onPageShow();
			}
		}
	}
	
	/**
	 * onPageHide fires only after a matching onPageShow, since only showUi sets visibleToUser to
	 * true.
	 */
	private void hideUi(){
		LogTool.println(this + "====hideUI====Bool_init::" + initialized+"====Bool_isVisibleToUser::" + visibleToUser,debug);
		if(visibleToUser){
			visibleToUser = false;
			onPageHide();
		}
	}
	
	/**
	 * The next showUi reruns init, including bindView on the current rootView.
	 */
	final public void resetInit(){
		initialized = false;
	}
	
	final public boolean isVisibleToUser(){
		return visibleToUser;
	}

}
