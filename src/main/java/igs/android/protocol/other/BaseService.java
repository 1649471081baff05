/*
 * Service base that registers itself with the application on create and removes itself on destroy.
 */
package igs.android.protocol.other;

import android.app.Service;

abstract public class BaseService extends Service  {

	public void createService() {
		super.onCreate();
		BaseApplication.getInstance().addService(this);
	}

	public void destroyService() {
		super.onDestroy();
		BaseApplication.getInstance().removeService(this);
	}
}
