/*
 * Browses the file system one folder at a time. show() is the only method that changes the current
 * folder; it rebuilds the shared rows list in place and tells the adapter. Row clicks, a newly
 * made folder and the starting "folder_path" extra all go through show(), and Select returns
 * whatever folder show() last set.
 */
package com.dratara.weather.timestamp.camera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dratara.weather.timestamp.camera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the sub-folders of a folder ("folder_path"): a row opens one, ".." goes up, the user can
 * make a new folder, and Select returns the folder shown as "folder_path" with RESULT_OK. Back
 * cancels.
 */
public class FolderSelectActivity extends Activity {
    /**
     * Only show() assigns it, and onCreate calls show() before any click can read it.
     */
    File folder;
    /**
     * The adapter holds this same list, so the list is changed in place rather than replaced.
     */
    final List<String> rows = new ArrayList<String>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_select);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        ListView list = (ListView) findViewById(R.id.lv_folders);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String row = rows.get(position);
                show(row.equals("..") ? folder.getParentFile() : new File(folder, row));
            }
        });
        findViewById(R.id.btn_folder_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askNewFolder();
            }
        });
        findViewById(R.id.btn_folder_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("folder_path", folder.getAbsolutePath()));
                finish();
            }
        });
        // The caller must pass "folder_path", because a null path makes the File constructor
        // throw.
        show(new File(getIntent().getStringExtra("folder_path")));
    }

    void show(File newFolder) {
        folder = newFolder;
        ((TextView) findViewById(R.id.tv_folder_path)).setText(folder.getAbsolutePath());
        rows.clear();
        // At the file system root there is no parent, so no ".." row is added.
        if (folder.getParentFile() != null) {
            rows.add("..");
        }
        // This is null when the folder cannot be listed, which leaves only the ".." row.
        File[] subFolders = folder.listFiles();
        if (subFolders != null) {
            // Files compare by path name, so the rows come out sorted by name.
            Arrays.sort(subFolders);
            for (File f : subFolders) {
                // Plain files and hidden folders are not listed.
                if (f.isDirectory() && !f.isHidden()) {
                    rows.add(f.getName());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    void askNewFolder() {
        final EditText name = new EditText(this);
        name.setSingleLine(true);
        new AlertDialog.Builder(this).setTitle(R.string.fsa_new_folder).setView(name)
                .setPositiveButton(R.string.fsa_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Spaces around the name are trimmed, and a name with slashes makes nested
                        // folders through mkdirs.
                        File made = new File(folder, name.getText().toString().trim());
                        // An existing folder is simply opened; if mkdirs fails, nothing changes
                        // and no message appears.
                        if (made.isDirectory() || made.mkdirs()) {
                            show(made);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }
}
