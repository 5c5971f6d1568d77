/*
 * Lets the user pick a file by walking folders in a plain ListView, starting at external storage.
 * show() is the only place the current folder changes: it sets directory and the title, then
 * refills two parallel lists, files with the File objects and the adapter with their names, so a
 * tapped position indexes both. onCreate sets RESULT_CANCELED before the first folder is shown, so
 * only a tap on a file replaces that result with RESULT_OK. Back compares directory with root to
 * choose between going up and leaving.
 */
package com.elvalio.itelmobiledialer.afilechooser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the folders and files of a folder, starting at external storage. A folder opens it; a
 * file ends the screen with RESULT_OK and the file's Uri as the result's data. Back goes up a
 * folder, and from the first folder ends the screen with RESULT_CANCELED.
 */
public class FileChooserActivity extends Activity {
    private File root;
    private File directory;
    /**
     * Kept in the same order as the adapter's names, and cleared and refilled together with it in
     * show().
     */
    private final ArrayList<File> files = new ArrayList<File>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    show(file);
                } else {
                    // Uri.fromFile gives a file: Uri, which FileUtils.getFilePathFromUri maps
                    // straight back to its path.
                    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                    finish();
                }
            }
        });
        setContentView(list);
        setResult(RESULT_CANCELED);
        root = Environment.getExternalStorageDirectory();
        show(root);
    }

    @Override
    public void onBackPressed() {
        // The null-parent check also stops the walk at the top of the filesystem.
        if (directory.equals(root) || directory.getParentFile() == null) {
            super.onBackPressed();
        } else {
            show(directory.getParentFile());
        }
    }

    /**
     * Folders first, each group by name; hidden entries are left out.
     */
    private void show(File dir) {
        directory = dir;
        setTitle(dir.getPath());
        files.clear();
        adapter.clear();
        // listFiles gives null when dir cannot be read, which leaves the list empty instead of
        // failing.
        File[] entries = dir.listFiles();
        if (entries != null) {
            Arrays.sort(entries);
            // Pass 0 adds folders and pass 1 adds files, each in sorted path order; e.g. entries
            // b/, a.txt and a/ sort to a, a.txt, b and show as a/, b/, a.txt.
            for (int pass = 0; pass < 2; pass++) {
                for (File entry : entries) {
                    if (!entry.isHidden() && entry.isDirectory() == (pass == 0)) {
                        files.add(entry);
                        adapter.add(entry.isDirectory() ? entry.getName() + "/" : entry.getName());
                    }
                }
            }
        }
    }
}
