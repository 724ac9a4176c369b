/*
 * Checks the projects screen, which the "terminal" mode opens, and the ProjectDatabase behind it.
 * A project is saved from a name, a width and a height, is selected by tapping its row in the
 * list, and can be deleted or opened in the terminal. Project "1", the sample project, is seeded
 * at launch and survives every delete, along with its steps. The helpers let the main thread run
 * queued work first, so the list shows what has just been saved or deleted.
 */
package com.ralvabex.murat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.ui.IdRes;
import app.ui.ProjectDatabase;
import app.ui.ProjectFragment;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest extends AppTest {

    /**
     * Runs the main looper's pending work first, so the adapter and its row views reflect the
     * latest save or delete before the caller reads them.
     */
    private static RecyclerView list() {
        AppHost.idle();
        return AppHost.controller.get().findViewById(IdRes.projectList);
    }

    /**
     * Needs the row to be laid out; list() idles first so the view holder exists.
     */
    private static void tapRow(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.idle();
    }

    /**
     * Fills name, width and height, then saves; width and height are typed as text and checked on
     * the click.
     */
    private static void save(String name, String width, String height) {
        AppHost.type(IdRes.projectName, name);
        AppHost.type(IdRes.projectWidth, width);
        AppHost.type(IdRes.projectHeight, height);
        AppHost.click(IdRes.saveButton);
    }

    @Test
    public void theProjectsScreenSavesDeletesAndOpens() {
        AppHost.launch();
        // The terminal mode opens the projects screen first, and the seeded sample project is the
        // only row.
        assertTrue(AppHost.openMode("terminal") instanceof ProjectFragment);
        assertEquals(1, list().getAdapter().getItemCount());

        AppHost.click(IdRes.deleteButton);
        // Delete with nothing selected is refused with a toast.
        assertEquals("Select a project to delete", ShadowToast.getTextOfLatestToast());
        save("Garden", "4", "5");
        // The saved project adds a row, and the name field is cleared for the next one.
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("", AppHost.text(IdRes.projectName));

        // The new project takes row 0, so the sample project is now row 1.
        tapRow(1);
        assertEquals("Sample Project", AppHost.text(IdRes.projectName));
        AppHost.click(IdRes.deleteButton);
        // The sample project stays even when selected and deleted.
        assertEquals("The sample project cannot be deleted", ShadowToast.getTextOfLatestToast());
        tapRow(0);
        // Row 0 is Garden, shown by the width 4 it was saved with.
        assertEquals("4", AppHost.text(IdRes.projectWidth));
        AppHost.click(IdRes.deleteButton);
        assertEquals("Project deleted", ShadowToast.getTextOfLatestToast());
        // Only the sample project is left.
        assertEquals(1, list().getAdapter().getItemCount());

        AppHost.click(IdRes.editButton);
        assertTrue(AppHost.currentFragment() instanceof TerminalFragment);
        // Edit opens the terminal with the remaining project's id, "1", passed in the argument
        // named "projeId".
        assertEquals("1", AppHost.currentFragment().getArguments().getString("projeId"));
    }

    @Test
    public void sidesMustBeFromOneTo250() {
        AppHost.launch();
        AppHost.openMode("terminal");
        // Both limits are accepted: width 250 and height 1.
        save("Edge", "250", "1");
        assertEquals(2, list().getAdapter().getItemCount());
        save("Wide", "251", "10");
        // A width of 251 is refused and nothing is added.
        assertEquals("Width and height must be between 1 and 250", ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion cannot pass on the toast left by the rejected width.
        ShadowToast.reset();
        save("Flat", "5", "0");
        assertEquals("Width and height must be between 1 and 250", ShadowToast.getTextOfLatestToast());
        // Neither rejected save added a row.
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void projectOneIsNeverDeleted() {
        AppHost.launch();
        // Works on the database directly, bypassing the screen, to test the delete rule on its
        // own.
        ProjectDatabase db = new ProjectDatabase(AppHost.controller.get());
        db.insertStep("1", 0, 0, 9);
        // The first project inserted after the seeded one gets id "2", which the next lines rely
        // on.
        db.insertProject("Other", 2, 2, 0, 0);
        db.insertStep("2", 0, 0, 9);
        db.deleteProject("1");
        db.deleteProject("2");
        assertNotNull(db.findProject("1"));
        // Project 1 and its single step are both kept after the delete.
        assertEquals(1, db.getSteps("1").size());
        assertEquals(null, db.findProject("2"));
        // Deleting project 2 removes the project and its step.
        assertEquals(0, db.getSteps("2").size());
    }
}
