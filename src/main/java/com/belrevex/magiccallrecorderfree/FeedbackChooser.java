package com.belrevex.magiccallrecorderfree;

import android.app.Activity;

public class FeedbackChooser extends Activity {
}
