/*
 * IntentService that turns on intent redelivery in its constructor, so a killed process gets its
 * pending intents again; onHandleIntent does nothing.
 */
package igs.android.protocol.other;

import android.app.IntentService;
import android.content.Intent;

public class RedeliveryIntentService extends IntentService{
	
	public RedeliveryIntentService(String name) {
		super(name);
		setIntentRedelivery(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
	}
	
	public int startCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	

}
