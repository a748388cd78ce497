package com.belrevex.magiccallrecorderfree;

import android.content.Context;

public class DirectoryChooserDialog {
	public String m_sdcardDirectory = "";

	public interface ChosenDirectoryListener {
		void onChosenDir(String chosenDir);
	}

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener listener) {
	}

	public void setNewFolderEnabled(boolean enabled) {
	}

	public void chooseDirectory(String dir) {
	}
}
