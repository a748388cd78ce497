package com.belrevex.magiccallrecorderfree;

import android.app.Activity;

public class UploadOneRecording extends Activity {
}
