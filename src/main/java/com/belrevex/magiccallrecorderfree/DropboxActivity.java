package com.belrevex.magiccallrecorderfree;

import android.app.Activity;

public class DropboxActivity extends Activity {
}
