package com.cyrabex.gametools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;

import com.cyrabex.gametools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GuideAccessActivityTest {

    @Test
    public void theGuideOpensTheListenerSettingsThenItsOverlayAndClosesOnReturn() {
        GuideAccessActivity guide = Robolectric.buildActivity(GuideAccessActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(guide);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.intent.getAction());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        Intent overlay = shadow.getNextStartedActivity();
        assertEquals(GuildActivity.class.getName(), overlay.getComponent().getClassName());

        GuildActivity guild = Robolectric.buildActivity(GuildActivity.class, overlay).setup().get();
        assertTrue(((SwitchCompat) guild.findViewById(R.id.toggle_onoff)).isChecked());
        guild.findViewById(R.id.guide_layout).performClick();
        assertTrue(guild.isFinishing());

        assertFalse(guide.isFinishing());
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(guide.isFinishing());
    }
}
