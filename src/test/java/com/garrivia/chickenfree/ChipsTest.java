/*
 * Tests the chip slide of the onboarding against BackendStandIn. It covers how the catalogue
 * becomes groups and chips, how the required number of picks follows the chip count, and what
 * happens when loading fails or the network is down. It also covers how a tap follows or unfollows
 * in both the server and the local database. Custom catalogues are written to temporary
 * tab-separated files, with a group, a chip name and a category on each line.
 */
package com.garrivia.chickenfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrivia.chickenfree.Activities.MainActivity;
import com.garrivia.chickenfree.Data.DB_SQLite_Operations_Clearables;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.BackendStandIn;

/** The chips: their load, picking them, offline retries and Next. */
public class ChipsTest extends AppTest {

    private static Path catalogue(String lines) throws IOException {
        // A new temporary file on each call, passed to BackendStandIn.useCatalogue; the @After in
        // AppTest switches back to the default.
        Path file = Files.createTempFile("catalogue", ".tsv");
        Files.writeString(file, lines);
        return file;
    }

    private int color(String chip) {
        // The chip background is a ColorDrawable; the tests compare its color to tell a picked
        // chip from an unpicked one.
        return ((ColorDrawable) text(page(1), chip).getBackground()).getColor();
    }

    private boolean follows(String category) {
        // Followed means that both the server's list for this install's uid and the local table
        // hold the category.
        return BackendStandIn.followed(prefs().getString("uid", "")).contains(category)
                && activity.baseValues.db_sqlite_operations_clearables.isFollowing(category);
    }

    @Test
    public void chipsLoadInTheirGroupsAndFewerThan16AskFor3() throws InterruptedException {
        start((String) null);
        toChips();
        ViewGroup groups = page(1).findViewById(R.id.banner_rel_main);
        // Three groups for the default catalogue; the second must be Cuisines, with four chips and
        // Thai among them.
        assertEquals(3, groups.getChildCount());
        assertEquals("Cuisines", ((TextView) groups.getChildAt(1).findViewById(R.id.our_newTxt)).getText().toString());
        assertEquals(4, ((ViewGroup) groups.getChildAt(1).findViewById(R.id.flexibox)).getChildCount());
        assertNotNull(text(groups.getChildAt(1), "Thai"));
        // The default catalogue has fewer than 16 chips, so the hint asks for 3.
        assertEquals("Select at least 3 collections from above", hint());
    }

    @Test
    public void sixteenChipsAskFor5AndAChildWithoutCategoryIsSkippedAlone() throws Exception {
        // The first line has an empty category and must be skipped on its own, while the 16 chips
        // after it still load.
        StringBuilder lines = new StringBuilder("A\tNo category\t\n");
        for (int i = 0; i < 16; i++) {
            // Chips 0 to 7 go to group A and 8 to 15 to group B, so each group holds 8; for
            // example, "Chip 3" has category "c3".
            lines.append(i < 8 ? "A" : "B").append("\tChip ").append(i).append("\tc").append(i).append('\n');
        }
        BackendStandIn.useCatalogue(catalogue(lines.toString()));
        start((String) null);
        toChips();
        assertNull(text(page(1), "No category"));
        // The chip's grandparent is its group's chip container; 8 children shows that the skipped
        // line took no slot.
        assertEquals(8, ((ViewGroup) text(page(1), "Chip 0").getParent().getParent()).getChildCount());
        // 16 chips raise the minimum to 5.
        assertEquals("Select at least 5 collections from above", hint());
    }

    @Test
    public void anHttpErrorOrAMalformedAnswerFinishesTheOnboarding() throws Exception {
        // A missing file gives an HTTP error, and a line with an empty group is malformed; each
        // case starts from cleared preferences.
        for (Path file : new Path[]{Path.of("stubs/data/missing.tsv"), catalogue("\tVegan\tvegan\n")}) {
            BackendStandIn.useCatalogue(file);
            prefs().edit().clear().commit();
            MainActivity activity = start((String) null);
            page(0).findViewById(R.id.cardSingleList).performClick();
            // The onboarding ends by finishing the activity and starting a new one with target
            // "none".
            runUntil(activity::isFinishing);
            assertTrue(prefs().getBoolean("onboarding", false));
            assertEquals("none", shadowOf(activity).getNextStartedActivity().getStringExtra("target"));
        }
    }

    @Test
    public void getStartedWaitsForTheLoadUnderASnackbar() throws InterruptedException {
        // Offline before the start, so the load fails and a dialog offers to retry.
        online(false);
        start((String) null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        page(0).findViewById(R.id.cardSingleList).performClick();
        run(600);
        // Get started does not move on while the chips are missing; it shows a waiting snackbar
        // instead.
        assertNotNull(text(activity.coordinatorLayout, activity.getString(R.string.pls_wait_recomendations)));
        online(true);
        // Back online, the retry reloads the chips, and the pager then moves to them without
        // another tap.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> onboarding().viewPager.getCurrentItem() == 1);
        run(1000);
        // After the extra second the snackbar has been dismissed.
        assertNull(text(activity.coordinatorLayout, activity.getString(R.string.pls_wait_recomendations)));
    }

    @Test
    public void aTapFollowsAndASecondTapUnfollows() throws InterruptedException {
        start((String) null);
        toChips();
        tapChip("Vegan");
        // The picked color, and the hint counting down from 3 to 2.
        assertEquals(Color.parseColor("#FD525A"), color("Vegan"));
        assertEquals("Please select 2 more", hint());
        // The server and the database are updated in the background, so the test polls.
        runUntil(() -> follows("vegan"));
        tapChip("Vegan");
        assertEquals(Color.parseColor("#DDDDDD"), color("Vegan"));
        assertEquals("Select at least 3 collections from above", hint());
        // The second tap reverses the follow in both stores.
        runUntil(() -> !BackendStandIn.followed(prefs().getString("uid", "")).contains("vegan")
                && !activity.baseValues.db_sqlite_operations_clearables.isFollowing("vegan"));
    }

    @Test
    public void aCategoryAlreadyFollowedStartsSelected() throws InterruptedException {
        // Writes the follow straight into the database before the start, as an earlier run would
        // have left it.
        DB_SQLite_Operations_Clearables db = new DB_SQLite_Operations_Clearables(RuntimeEnvironment.getApplication());
        db.openWritable();
        db.insertFollowing("thai", "Thai", true);
        db.close();
        start((String) null);
        toChips();
        // Thai loads already picked; Vegan, which is not in the table, does not.
        assertEquals(Color.parseColor("#FD525A"), color("Thai"));
        assertEquals(Color.parseColor("#DDDDDD"), color("Vegan"));
    }

    @Test
    public void offlineATapOffersTheFollowAgainUntilOnline() throws InterruptedException {
        start((String) null);
        toChips();
        // Offline only after the chips have loaded, so only the follow request fails.
        online(false);
        tapChip("Keto");
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(retry.isShowing());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(50);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Retrying while still offline fails again and raises a new dialog rather than reusing the
        // old one.
        assertNotSame(retry, again);
        online(true);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once online, the same retry succeeds.
        runUntil(() -> follows("keto"));
    }

    @Test
    public void nextAsksForMorePicksThenOpensSignIn() throws InterruptedException {
        start((String) null);
        toChips();
        page(1).findViewById(R.id.cardSingleList).performClick();
        // Next with no picks shows a toast with the shortfall and stays on page 1.
        assertEquals("Please select 3 more", ShadowToast.getTextOfLatestToast());
        run(600);
        assertEquals(1, onboarding().viewPager.getCurrentItem());
        pickAndNext();
        assertEquals(2, onboarding().viewPager.getCurrentItem());
        // Reaching the sign-in page does not yet mark the onboarding as done.
        assertFalse(prefs().getBoolean("onboarding", false));
    }
}
