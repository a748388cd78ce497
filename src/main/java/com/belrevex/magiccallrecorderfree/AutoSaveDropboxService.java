package com.belrevex.magiccallrecorderfree;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AutoSaveDropboxService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
