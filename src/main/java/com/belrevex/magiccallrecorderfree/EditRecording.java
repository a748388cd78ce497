package com.belrevex.magiccallrecorderfree;

import android.app.Activity;

public class EditRecording extends Activity {
}
