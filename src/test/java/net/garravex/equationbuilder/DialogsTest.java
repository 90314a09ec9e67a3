/*
 * Robolectric tests for MenuDialog and TagSelectionDialog, each shown over a bare Activity. Each
 * test drives the dialog's views by tag or id as a user would and checks what reaches the
 * listener. The paired tests without a listener check that the dialog then closes itself on a tap
 * or on OK.
 */
package net.garravex.equationbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * JUnit builds a fresh instance for each test, so each test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void menuDialogShowsItsTitlesAndReportsTheTappedPosition() {
        final List<Integer> tapped = new ArrayList<>();
        MenuDialog dialog = new MenuDialog(activity).setTitles(new String[]{"Open", "Rename", "Delete"})
                .setListener(new MenuDialog.OnInputClickListener() {
                    @Override
                    public void onClick(MenuDialog dialog, int position) {
                        tapped.add(position);
                    }
                });
        dialog.show();

        // Only TextView children are collected, so any other view the layout holds is skipped and
        // the rows compare against the three titles in order.
        LinearLayout menuLayout = dialog.findViewById(R.id.menuLayout);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menuLayout.getChildCount(); i++)
            if (menuLayout.getChildAt(i) instanceof TextView)
                rows.add(((TextView) menuLayout.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("Open", "Rename", "Delete"), rows);

        // Rows carry the tags "menu0", "menu1" and so on by position, so "menu1" is Rename and the
        // listener receives 1.
        menuLayout.findViewWithTag("menu1").performClick();
        assertEquals(Arrays.asList(1), tapped);
        // With a listener set, the dialog stays open after a tap; dismissing it is the listener's
        // job.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void menuDialogWithoutAListenerClosesOnATap() {
        MenuDialog dialog = new MenuDialog(activity).setTitles(new String[]{"Open"});
        dialog.show();

        dialog.findViewById(R.id.menuLayout).findViewWithTag("menu0").performClick();

        assertFalse(dialog.isShowing());
    }

    @Test
    public void tagSelectionDialogHandsOnTheIdsOfTheTickedTags() {
        final List<Long> handed = new ArrayList<>();
        TagSelectionDialog dialog = new TagSelectionDialog(activity)
                .setTags(Arrays.asList(new Tag(10, "physics"), new Tag(20, "geometry"), new Tag(30, "finance")))
                .setOnInputClickListener(new TagSelectionDialog.OnInputClickListener() {
                    @Override
                    public void onClick(TagSelectionDialog dialog, List<Long> tagIds) {
                        handed.addAll(tagIds);
                    }
                });
        dialog.show();

        ListView list = dialog.findViewById(R.id.tagsListView);
        // getView with no recycled view builds a fresh row, which is enough to read the tag text
        // shown at position 1.
        assertEquals("geometry", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.tagTextView)).getText().toString());
        // The second tag is ticked and then unticked again.
        for (int position : new int[]{0, 1, 1, 2})
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        dialog.findViewById(R.id.okButton).performClick();

        // After clicks at 0, 1, 1, 2 only positions 0 and 2 remain ticked, so OK hands on ids 10
        // and 30 in list order, and 20 is absent.
        assertEquals(Arrays.asList(10L, 30L), handed);
    }

    @Test
    public void tagSelectionDialogWithoutAListenerClosesOnOk() {
        TagSelectionDialog dialog = new TagSelectionDialog(activity)
                .setTags(Arrays.asList(new Tag(10, "physics")));
        dialog.show();

        dialog.findViewById(R.id.okButton).performClick();

        assertFalse(dialog.isShowing());
    }
}
