/*
 * Builds a folder browser as an AlertDialog. chooseDirectory inflates the title bar, wraps
 * m_subdirs in a list adapter and lists the starting folder. Every later move goes through
 * showDirectory, which refills that same list and the title. A tap moves into a subfolder or, on
 * "..", to the parent, and the new-folder button creates a folder in the current one and moves
 * into it. OK passes m_dir, the folder on screen, to the listener.
 */
package com.belrevex.magiccallrecorderfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A dialog that browses the folders of external storage: a tap goes into a folder, ".." goes up
 * again (not above m_sdcardDirectory), and OK hands the current folder to the listener.
 */
public class DirectoryChooserDialog {
	public String m_sdcardDirectory = "";
	private Context m_context;
	private ChosenDirectoryListener m_chosenDirectoryListener;
	/**
	 * Read only in chooseDirectory, so setNewFolderEnabled affects only dialogs opened after it is
	 * called.
	 */
	private boolean m_isNewFolderEnabled = true;
	private String m_dir = "";
	/**
	 * The list adapter is built on this list, and showDirectory edits it in place and then
	 * notifies the adapter, so it must not be replaced by a new list.
	 */
	private ArrayList<String> m_subdirs = new ArrayList<String>();
	private ArrayAdapter<String> m_listAdapter;
	private TextView m_titleView;
	private AlertDialog m_dialog;

	public interface ChosenDirectoryListener {
		void onChosenDir(String chosenDir);
	}

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener listener) {
		m_context = context;
		m_sdcardDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		m_chosenDirectoryListener = listener;
	}

	public void setNewFolderEnabled(boolean enabled) {
		m_isNewFolderEnabled = enabled;
	}

	public void chooseDirectory(String dir) {
		m_dir = dir;
		View title = LayoutInflater.from(m_context).inflate(R.layout.directory_chooser, null);
		m_titleView = (TextView) title.findViewById(R.id.dir_path);
		Button newFolder = (Button) title.findViewById(R.id.new_folder);
		newFolder.setVisibility(m_isNewFolderEnabled ? View.VISIBLE : View.GONE);
		newFolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				askNewFolderName();
			}
		});
		m_listAdapter = new ArrayAdapter<String>(m_context, android.R.layout.simple_list_item_1, m_subdirs);
		m_dialog = new AlertDialog.Builder(m_context)
				.setCustomTitle(title)
				.setSingleChoiceItems(m_listAdapter, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = m_subdirs.get(which);
						if (name.equals("..")) {
							// getParent of "/storage/emulated/0/Music" gives
							// "/storage/emulated/0". The ".." row is left out at
							// m_sdcardDirectory, which keeps browsing from going above it.
							showDirectory(new File(m_dir).getParent());
						} else {
							showDirectory(new File(m_dir, name).getAbsolutePath());
						}
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_chosenDirectoryListener.onChosenDir(m_dir);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		showDirectory(dir);
		m_dialog.show();
	}

	private void showDirectory(String dir) {
		m_dir = dir;
		m_subdirs.clear();
		// Only an exact string match with m_sdcardDirectory hides ".."; a starting path written
		// differently, as with a trailing slash, still offers it.
		if (!m_dir.equals(m_sdcardDirectory)) {
			m_subdirs.add("..");
		}
		ArrayList<String> folders = new ArrayList<String>();
		// listFiles returns null when the path is not a readable folder, and the list then holds
		// at most the ".." row.
		File[] files = new File(m_dir).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					folders.add(file.getName());
				}
			}
		}
		// Natural String order is case-sensitive, so "Zed" sorts before "alpha".
		Collections.sort(folders);
		m_subdirs.addAll(folders);
		m_titleView.setText(m_dir);
		m_listAdapter.notifyDataSetChanged();
	}

	private void askNewFolderName() {
		final EditText name = new EditText(m_context);
		new AlertDialog.Builder(m_context)
				.setTitle(R.string.new_folder)
				.setView(name)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File folder = new File(m_dir, name.getText().toString());
						// mkdir fails if the folder already exists, if the parent is missing or
						// not writable, or on an empty name, which points back at m_dir itself. On
						// success the browser moves into the new folder.
						if (folder.mkdir()) {
							showDirectory(folder.getAbsolutePath());
						} else {
							Toast.makeText(m_context, m_context.getResources().getString(R.string.folder_not_created), Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
