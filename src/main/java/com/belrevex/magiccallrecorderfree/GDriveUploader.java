package com.belrevex.magiccallrecorderfree;

import android.app.Activity;

public class GDriveUploader extends Activity {
}
