package com.cyrabex.gametools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeleteActivityTest {

    private Application app;
    private SharedPreferences prefs;
    private DeleteActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Hosts.freshDatabase(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (String group : new String[]{"family", "work", "club"}) {
            DatabaseManager.getInstance().insert("kim", "hi " + group, "", false, "com.kakao.talk", "", "",
                    System.currentTimeMillis(), group, 1, "", false);
            prefs.edit().putBoolean(group, true).commit();
        }
        activity = Robolectric.buildActivity(DeleteActivity.class).setup().get();
        list = activity.findViewById(R.id.delete_list);
        Hosts.waitFor(() -> list.getChildCount() == 3);
    }

    private List<String> storedGroups() {
        List<String> groups = new ArrayList<>();
        Cursor c = DatabaseManager.getInstance().getGroupAllData();
        while (c.moveToNext()) {
            groups.add(c.getString(1));
        }
        c.close();
        return groups;
    }

    @Test
    public void onlyTheCheckedGroupsAreDeletedAndTheKeptOnesStayBlocked() {
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            if ("work".contentEquals(((TextView) row.findViewById(R.id.tv_text1)).getText())) {
                row.findViewById(R.id.chk_delete).performClick();
            }
        }
        activity.findViewById(R.id.bt_remove).performClick();

        assertEquals(List.of("work"), storedGroups());
        assertTrue(prefs.getBoolean("work", false));
        assertFalse(prefs.getBoolean("family", true));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void deleteAllEmptiesTheDatabaseAndTheImageFolderAfterConfirming() throws Exception {
        File image = new File(FileUtil.getImageFolder(app), "1.png");
        assertTrue(image.createNewFile());

        activity.findViewById(R.id.bt_remove_all).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, storedGroups().size());

        activity.findViewById(R.id.bt_remove_all).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(storedGroups().isEmpty());
        assertFalse(image.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
