/*
 * Checks the look and menus of Audio136328: its theme, action bar colour, background image,
 * frosting and title colour, the options menu's checked modes and handled items, sharing through
 * send intents and the share provider, and the about dialog on first launch. menu builds a fresh
 * menu and runs create then prepare, so checked states and the refresh item follow the screen's
 * current fields. sent takes the next started activity, requires ACTION_SEND and returns its text.
 */
package net.renravan.freequran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static Menu menu(Audio136328 screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String sent(Audio136328 screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    // Theme, action bar style, background and track title colour.
    @Test
    public void opensStyled() {
        Host host = new Host();
        Audio136328 screen = Robolectric.buildActivity(Audio136328.class).setup().get();
        assertEquals(R.style.Theme_Sherlock, screen.themeId);
        // The container has no app id, so it is found through the framework's id name; its private
        // mBackground is then read by reflection.
        Object bar = screen.getWindow().getDecorView().findViewById(
            Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        ColorDrawable style = getField(bar, "mBackground");
        assertEquals(screen.getResources().getColor(R.color.actionbar_classic), style.getColor());
        ImageView image = (ImageView) screen.findViewById(R.id.background_image);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(
            screen.getResources(), R.drawable.audio136328_background_image)));
        // The frosting colour is compared as a single packed ARGB integer.
        assertEquals(2134061875,
            ((ColorDrawable) screen.findViewById(R.id.background_frosting).getBackground()).getColor());
        assertEquals(Color.rgb(0xbe, 0xbe, 0xbe),
            ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    // The options menu, its checked modes and the items it hands on.
    @Test
    public void optionsMenu() {
        Host host = new Host();
        Audio136328 screen = Robolectric.buildActivity(Audio136328.class).setup().get();
        assertTrue(host.pumpUntil(() -> screen.playlist != null));
        Menu menu = menu(screen);
        assertNotNull(menu.findItem(R.id.stop));
        assertNotNull(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        menu = menu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // Clearing the field removes refresh from the next prepared menu.
        setField(screen, "needsRefreshAction", false);
        assertNull(menu(screen).findItem(R.id.refresh));
        // With nothing playing, go-to-current is still handled but only shows the no_current_track
        // toast.
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // The repeat_mode parent is not handled, and Home finishes the screen.
        assertFalse(screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode)));
        assertFalse(screen.isFinishing());
        assertTrue(screen.onOptionsItemSelected(menu.add(0, android.R.id.home, 0, "Home")));
        assertTrue(screen.isFinishing());
    }

    // The share provider, the share item and the context-menu share.
    @Test
    public void share() throws Exception {
        Host host = new Host();
        Audio136328 screen = Robolectric.buildActivity(Audio136328.class).setup().get();
        ListView list = screen.getListView();
        assertTrue(host.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4));
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.share));
        // With no track playing, the share text names only the app.
        assertEquals("Listening to Recitation Player", sent(screen));
        // Playing row 2 makes the provider's intent name the track and its URL.
        list.performItemClick(null, 2, 2);
        assertTrue(host.pumpUntil(() -> screen.audioService != null && screen.audioService.isPlaying()));
        ShareActionProvider provider = (ShareActionProvider) menu(screen).findItem(R.id.share).getActionProvider();
        String file = getField(provider, "mShareHistoryFileName");
        assertEquals("share_history.xml", file);
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        // The chooser model's get and getIntent are reached by reflection to read the intent the
        // provider holds under its history file.
        Intent shared = callInstanceMethod(callStaticMethod(model, "get",
            ClassParameter.from(android.content.Context.class, screen),
            ClassParameter.from(String.class, file)), "getIntent");
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to An-Nas http://localhost:8731/audio/an-nas.wav",
            shared.getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.stop));
        assertTrue(host.pumpUntil(() -> !screen.audioService.isPrepared()));
        // After stop, sharing still names row 2; empty tags are skipped, so Reciter and 2001 join
        // as "(Reciter, 2001)".
        screen.playlist.getItem(2).setTags("Reciter", "", "2001");
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.share));
        assertEquals("Listening to An-Nas (Reciter, 2001) http://localhost:8731/audio/an-nas.wav", sent(screen));
        screen.playlist.getItem(0).setTags("", "Album", "1990");
        // Group 4 with id 0 shares row 0, an asset, so no URL follows "(Album, 1990)".
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(4);
        assertTrue(screen.onContextItemSelected(item));
        assertEquals("Listening to Al-Fatiha (Album, 1990)", sent(screen));
    }

    // Dialog 0 at the first launch only.
    @Test
    public void appDialogAtFirstLaunchOnly() {
        Host host = new Host();
        Robolectric.buildActivity(Audio136328.class).setup();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Recitation Player", dialog.getTitle());
        assertEquals(host.app.getString(R.string.about_text), dialog.getMessage());
        // The second launch shows no further dialog, so the shown count stays at 1.
        Robolectric.buildActivity(Audio136328.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
