package com.cyrabex.gametools.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyrabex.gametools.Hosts;
import com.cyrabex.gametools.ProcessApplication;
import com.cyrabex.gametools.R;
import com.cyrabex.gametools.models.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ChangeProfileActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        Hosts.startServer();
        Hosts.freshDatabase(RuntimeEnvironment.getApplication());
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signOut();
        ProcessApplication.APP_NAME = "TALKTALK";
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("me@example.com", "com.google"));
    }

    private User read(String uid) {
        User[] out = new User[1];
        boolean[] done = {false};
        FirebaseDatabase.getInstance().getReference().child("TALKTALK/USERS").child(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        out[0] = snapshot.getValue(User.class);
                        done[0] = true;
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        Hosts.waitFor(() -> done[0]);
        return out[0];
    }

    private void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aFirstSignInMakesTheRecordAndOpensTheEditorALaterOneDoesNot() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.signIn();
        Hosts.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ChangeProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        User created = read(ProcessApplication.getUid());
        assertEquals("me@example.com", created.email);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), created.token);
        assertNull(created.username);

        main.signIn();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void savingWritesTheProfileAndItsPictureAndKeepsThePictureNextTime() throws Exception {
        FirebaseAuth.getInstance().signIn("me@example.com");
        String me = ProcessApplication.getUid();
        FirebaseDatabase.getInstance().getReference().child("TALKTALK/USERS").child(me)
                .setValue(new User(null, null, null, "me@example.com", null, "old"));
        Activity screen = Robolectric.buildActivity(ChangeProfileActivity.class).setup().get();
        View save = screen.findViewById(R.id.btSave);

        save.performClick();
        assertEquals("필수입력", ((TextView) screen.findViewById(R.id.field_username)).getError());
        assertTrue(save.isEnabled());

        type(screen, R.id.field_username, "나");
        type(screen, R.id.my_gameid, "game#77");
        type(screen, R.id.my_comment, "같이 해요");
        File picture = temp.newFile("face.png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", picture);
        screen.findViewById(R.id.field_image).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // Storage cannot be written: the screen can be used and saved again.
        String tmp = System.getProperty("java.io.tmpdir");
        File broken = temp.newFolder();
        assertTrue(new File(broken, "firebase-storage").createNewFile());
        System.setProperty("java.io.tmpdir", broken.getPath());
        try {
            save.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
        assertEquals(View.GONE, screen.findViewById(R.id.blockLayout).getVisibility());
        assertEquals(View.VISIBLE, save.getVisibility());
        assertTrue(save.isEnabled());
        assertNull(read(me).username);

        save.performClick();
        Hosts.waitFor(screen::isFinishing);
        assertEquals("변경이 완료 되었습니다.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString());
        User saved = read(me);
        assertEquals("나", saved.username);
        assertEquals("game#77", saved.gameid);
        assertEquals("같이 해요", saved.comment);
        assertEquals("me@example.com", saved.email);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), saved.token);
        assertTrue(saved.photourl.startsWith("https://firebasestorage.googleapis.com/v0/b/"));
        File stored = new File(tmp, "firebase-storage/gametools.appspot.com/" + Uri.parse(saved.photourl).getLastPathSegment());
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(stored.toPath()));

        // The next visit starts from the saved profile; a save without a new picture keeps it.
        Activity again = Robolectric.buildActivity(ChangeProfileActivity.class).setup().get();
        Hosts.waitFor(() -> "나".contentEquals(((TextView) again.findViewById(R.id.field_username)).getText()));
        assertEquals("game#77", ((TextView) again.findViewById(R.id.my_gameid)).getText().toString());
        type(again, R.id.field_username, "새이름");
        again.findViewById(R.id.btSave).performClick();
        Hosts.waitFor(again::isFinishing);
        assertEquals("새이름", read(me).username);
        assertEquals(saved.photourl, read(me).photourl);
    }
}
