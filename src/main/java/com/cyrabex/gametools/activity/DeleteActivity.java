/*
 * Lists stored groups so the user can delete them. DataTask reads every row from
 * DatabaseManager.getGroupAllData in the background, marks each one checked, then hands them to
 * the adapter and ticks the select-all box. Remove deletes only checked rows, one at a time, and
 * returns RESULT_OK. Remove all asks for confirmation, then calls deleteAll and recursively
 * deletes the image folder from FileUtil. Back reports RESULT_OK only when mResultDelete is set.
 */
package com.cyrabex.gametools.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.adapter.DeleteAdapter;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.utils.FileUtil;
import com.cyrabex.gametools.vo.DeleteListVO;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.ArrayList;

public class DeleteActivity extends BaseActivity {

    private RecyclerView rv;
    private DeleteAdapter adapter;
    private LinearLayoutManager mLinearLayoutManager;
    private TextView tvNoMsg;
    private SharedPreferences sharedPref;
    private AppCompatCheckBox checkAll;
    private AVLoadingIndicatorView mProgressBar;
    /**
     * Set by the Remove handler when a checked row is deleted, and read by onBackPressed.
     */
    private boolean mResultDelete = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.delete_activity);

        tvNoMsg = (TextView) findViewById(R.id.tv_no_message);
        tvNoMsg.setVisibility(View.GONE);

        mProgressBar = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        // Holds one boolean per group string, and Remove resets it for each deleted group.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv = (RecyclerView) findViewById(R.id.delete_list);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(mLinearLayoutManager);
        adapter = new DeleteAdapter(this);
        rv.setAdapter(adapter);



        checkAll = (AppCompatCheckBox) findViewById(R.id.chk_delete);
        // The box starts unchecked, and onPostExecute ticks it to match rows that are loaded as
        // checked.
        checkAll.setChecked(false);
        checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the box has already toggled, so every non-null row
                // takes the new state. An empty or null list changes nothing.
                if (adapter.listVOs != null && adapter.listVOs.size() > 0) {
                    for (DeleteListVO vo : adapter.listVOs) {
                        if (vo != null) {
                            vo.setCheck(checkAll.isChecked());
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Loading starts only after the adapter is attached, since onPostExecute fills
        // adapter.listVOs.
        new DeleteActivity.DataTask().execute();


        BootstrapButton mBtRemove = (BootstrapButton)findViewById(R.id.bt_remove);
        mBtRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null list makes the button do nothing, not even close. An empty list still
                // sets RESULT_OK and finishes.
                if(adapter.listVOs != null) {
                    for(int i=0 ; i < adapter.listVOs.size(); i++) {
                        if(adapter.listVOs.get(i) != null) {
                            // Only checked rows are deleted, and only their group preference is
                            // reset to false; kept groups keep their block flag. commit writes
                            // synchronously, once per row.
                            boolean isCheck = adapter.listVOs.get(i).isCheck();
                            if (isCheck) {
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putBoolean(adapter.listVOs.get(i).getGroup(),false);
                                editor.commit();
                                DatabaseManager.getInstance().deleteGroup(adapter.listVOs.get(i).getId());
                                mResultDelete = true;
                            }
                        }
                    }
                    // RESULT_OK is returned even when no row was checked.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        BootstrapButton mBtRemoveAll = (BootstrapButton)findViewById(R.id.bt_remove_all);
        mBtRemoveAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting everything needs explicit confirmation, and the negative button just
                // dismisses the dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(DeleteActivity.this);
                builder.setMessage(getString(R.string.delete_all_message_content));
                builder.setCancelable(true);
                builder.setPositiveButton(
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Database rows are cleared first, then the image folder and
                                // everything under it.
                                DatabaseManager.getInstance().deleteAll(DeleteActivity.this);
                                String path = FileUtil.getImageFolder(DeleteActivity.this);
                                File mFolder = new File(path);
                                deleteDirectory(mFolder);
                                setResult(RESULT_OK);
                                finish();
                            }
                        });

                builder.setNegativeButton(
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if(mResultDelete) {
            setResult(RESULT_OK);
        }
        finish();
    }

    // 파일 삭제 method
    private boolean deleteDirectory(File path) {
        if(path == null || !path.exists()) {
            return false;
        }

        File[] fileList = path.listFiles();
        for(File file : fileList){
            // 파일이 디렉터리인지 체크
            if(file.isDirectory()){
                // 재귀호출
                deleteDirectory(file);
            }else{// 파일일 경우 삭제
                file.delete();
            }
        }
        return path.delete();
    }


    public class DataTask extends AsyncTask<Boolean, Void, Void> {
        // Rows are read into this list off the main thread; onPostExecute puts them in the adapter.
        private final ArrayList<DeleteListVO> listVOs = new ArrayList<DeleteListVO>();
        @Override
        protected void onPreExecute() {
            mProgressBar.show();
        }
        @Override
        protected Void doInBackground(Boolean... params) {

            // Columns are read by index (id, group, content, package name, time, title), so the
            // query's column order must match.
            Cursor c = DatabaseManager.getInstance().getGroupAllData();
            // An empty or null cursor returns with listVOs empty, and onPostExecute then shows the
            // no-message text.
            if(c != null && c.getCount() == 0) {
                c.close();
                return null;
            }
            if(c == null || !c.moveToFirst()) {
                if(c != null) {
                    c.close();
                }
                return null;
            }
            do {
                int id = c.getInt(0);
                String group = c.getString(1);
                String content = c.getString(2);
                String packageName = c.getString(3);
                long time = c.getLong(4);
                String title = c.getString(5);

                DeleteListVO vo = new DeleteListVO();
                vo.setId(id);
                vo.setGroup(group);
                vo.setContent(content);
                vo.setPackageName(packageName);
                vo.setLongtime(time);
                vo.setTitle(title);
                // Every row starts checked, which is why onPostExecute ticks select-all.
                vo.setCheck(true);
                listVOs.add(vo);
            } while(c.moveToNext());

            if(c != null) {
                c.close();
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Clears the previous rows before adding, so a rerun does not duplicate entries.
            if (adapter.listVOs != null) {
                adapter.listVOs.clear();
            }
            adapter.listVOs.addAll(listVOs);
            adapter.notifyDataSetChanged();
            rv.scrollToPosition(0);
            mProgressBar.hide();
            if(adapter.listVOs.size() < 1) {
                tvNoMsg.setVisibility(View.VISIBLE);
            } else {
                tvNoMsg.setVisibility(View.GONE);
            }
            checkAll.setChecked(true);
        }
    }


}
