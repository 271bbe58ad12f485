package com.cyrabex.gametools.activity;

import static com.cyrabex.gametools.activity.PostDetailActivityTest.db;
import static com.cyrabex.gametools.activity.PostDetailActivityTest.push;
import static com.cyrabex.gametools.activity.PostDetailActivityTest.read;
import static com.cyrabex.gametools.activity.PostDetailActivityTest.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.models.Post;
import com.cyrabex.gametools.models.User;
import com.cyrabex.stubserver.StubServer;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NewPostActivityTest {

    private RecyclerView grid;

    @Before
    public void setUp() {
        Hosts.startServer();
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signOut();
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@example.com", "com.google"));
    }

    /** A PNG of that size, as a picked photo. */
    static File png(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private View tile(int position) {
        grid.scrollToPosition(position);
        runUntil(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the caption of the tile and confirms it. */
    private void caption(int position, String text) {
        tile(position).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        field(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // an empty caption is not taken: the dialog stays
        assertEquals(text.isEmpty(), dialog.isShowing());
        if (dialog.isShowing()) dialog.dismiss();
    }

    /** The hub's write button on the board tab opens the writer for that board, after a sign-in. */
    private NewPostActivity openWriter() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.container);
        runUntil(() -> pager.getAdapter() != null);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if ("자유게시판".equals(pager.getAdapter().getPageTitle(i))) pager.setCurrentItem(i);
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.write).getVisibility());
        main.findViewById(R.id.write).performClick();
        // the first sign-in makes the profile record and opens the profile screen; the user fills it in
        shadowOf(Looper.getMainLooper()).idle();
        db("USERS/" + ProcessApplication.getUid()).setValue(new User("나", "", "", "me@example.com", "https://example.com/me.png", "my-token"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (ChangeProfileActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(NewPostActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("FREE", intent.getStringExtra("bbs"));
        assertEquals("자유게시판", intent.getStringExtra("bbsString"));
        NewPostActivity writer = Robolectric.buildActivity(NewPostActivity.class, intent).setup().get();
        grid = writer.findViewById(R.id.rv_image_list);
        return writer;
    }

    @Test
    public void aPostWithTwoCaptionedImagesIsStoredInBothPlacesWithItsUploadsAndPushedToTheBoard() throws Exception {
        NewPostActivity writer = openWriter();
        String me = ProcessApplication.getUid();
        File[] picked = pickTwo(writer);
        caption(0, "넓은 사진");
        caption(1, "");
        caption(1, "긴 사진");
        assertEquals("넓은 사진", ((TextView) tile(0).findViewById(R.id.tv_caption)).getText().toString());

        ((EditText) writer.findViewById(R.id.field_title)).setText("새 글");
        ((EditText) writer.findViewById(R.id.field_body)).setText("내용입니다");
        int pushes = StubServer.pushes().size();
        // frames only as runUntil moves the clock: the upload animations loop until the writer closes
        ShadowChoreographer.setPaused(true);
        writer.findViewById(R.id.fab_submit_post).performClick();
        runUntil(() -> writer.isFinishing() && StubServer.pushes().size() == pushes + 1);
        String key = (String) read("FREE/POSTS", Map.class).keySet().iterator().next();
        Post post = read("FREE/POSTS/" + key, Post.class);
        assertEquals(me, post.uid);
        assertEquals("나", post.author);
        assertEquals("새 글", post.title);
        assertEquals("내용입니다", post.body);
        assertEquals(new JSONObject("{\"0\":\"넓은 사진\",\"1\":\"긴 사진\"}").toString(), new JSONObject(post.userImageComment).toString());
        JSONObject images = new JSONObject(post.imagePath);
        assertEquals(2, images.length());
        int[][] sizes = {{400, 300}, {300, 600}};
        for (int i = 0; i < 2; i++) {
            JSONObject image = images.getJSONObject("" + (i + 1));
            String url = image.getString("imgPath");
            String object = writer.getPackageName() + "/POSTS/" + key + "/attached_" + i + "_image.png";
            assertEquals(object, Uri.parse(url).getLastPathSegment());
            File stored = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/" + Uri.parse(url).getPathSegments().get(2) + "/" + object);
            assertArrayEquals(Files.readAllBytes(picked[i].toPath()), Files.readAllBytes(stored.toPath()));
            assertEquals(sizes[i][0], image.getInt("width"));
            assertEquals(sizes[i][1], image.getInt("height"));
        }
        assertEquals(post.toMap(), read("FREE/USER_POSTS/" + me + "/" + key, Post.class).toMap());

        assertEquals("/topics/FREE", push(pushes).getString("to"));
        assertEquals("{\"title\":\"[자유게시판]나님의 새글\",\"message\":\"새 글\",\"userid\":\"" + me + "\",\"noti_id\":\"100401\"}",
                push(pushes).getJSONObject("data").toString());
    }

    /** The picker app's part: two photos chosen. */
    private File[] pickTwo(BaseActivity writer) throws Exception {
        grid = writer.findViewById(R.id.rv_image_list);
        tile(0).performClick();
        Intent pick = shadowOf(writer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File wide = png("wide.png", 400, 300);
        File tall = png("tall.png", 300, 600);
        ClipData clip = ClipData.newRawUri("photos", Uri.fromFile(wide));
        clip.addItem(new ClipData.Item(Uri.fromFile(tall)));
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        shadowOf(writer).receiveResult(pick, Activity.RESULT_OK, chosen);
        runUntil(() -> grid.getAdapter().getItemCount() == 3);
        return new File[]{wide, tall};
    }

    @Test
    public void bothWritersCanSubmitAgainAfterAMissingProfileOrAFailedUpload() throws Exception {
        NewPostActivity first = openWriter();
        String me = ProcessApplication.getUid();
        ShadowChoreographer.setPaused(true);
        BaseActivity second = Robolectric.buildActivity(NewPostV2Activity.class,
                new Intent(first.getIntent()).setClass(first, NewPostV2Activity.class)).setup().get();
        for (BaseActivity writer : new BaseActivity[]{first, second}) {
            pickTwo(writer);
            ((EditText) writer.findViewById(R.id.field_title)).setText("새 글");
            ((EditText) writer.findViewById(R.id.field_body)).setText("내용입니다");
            View submit = writer.findViewById(R.id.fab_submit_post);
            View block = writer.findViewById(R.id.blockLayout);
            db("USERS/" + me).removeValue();
            submit.performClick();
            runUntil(() -> block.getVisibility() == View.GONE && submit.isEnabled());
            db("USERS/" + me).setValue(new User("나", "", "", "me@example.com", "https://example.com/me.png", "my-token"));
            // Storage cannot be written.
            String tmp = System.getProperty("java.io.tmpdir");
            File broken = Files.createTempDirectory("storage").toFile();
            assertTrue(new File(broken, "firebase-storage").createNewFile());
            System.setProperty("java.io.tmpdir", broken.getPath());
            try {
                submit.performClick();
                runUntil(() -> block.getVisibility() == View.GONE && submit.isEnabled());
            } finally {
                System.setProperty("java.io.tmpdir", tmp);
            }
            submit.performClick();
            runUntil(writer::isFinishing);
        }
        Map<?, ?> posts = read("FREE/POSTS", Map.class);
        assertEquals(2, posts.size());
        for (Object key : posts.keySet()) {
            JSONObject images = new JSONObject(read("FREE/POSTS/" + key, Post.class).imagePath);
            assertEquals(2, images.length());
            assertTrue(Uri.parse(images.getJSONObject("1").getString("imgPath")).getLastPathSegment().endsWith("/attached_0_image.png"));
        }
    }

    @Test
    public void theBodyIsRequired() {
        NewPostActivity writer = openWriter();
        ((EditText) writer.findViewById(R.id.field_title)).setText("제목");
        writer.findViewById(R.id.fab_submit_post).performClick();
        assertEquals("필수입력", ((EditText) writer.findViewById(R.id.field_body)).getError().toString());
        assertNull(read("FREE/POSTS", Map.class));
    }
}
