/*
 * Exercises the 3dgraphics mode: projects saved in ProjectDatabase as a grid of cells with a
 * cursor, and the Surface3DFragment that fills one cell per press of the position button from the
 * live reading. It also covers the settings and menus that shape the surface drawn in the WebView.
 * In these tests a cell holds one third of the reading's distance from the saved baseline, e.g.
 * (90 - 60) / 3 = 10, and cells fill row by row. Results are checked through the stored cells, the
 * last renderAll script, texts, toasts and preferences; the final test feeds raw bytes to the
 * serial frame parser.
 */
package com.ralvabex.murat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.ui.IdRes;
import app.ui.ProjectDatabase;
import app.ui.ProjectFragment;
import app.ui.ProjectRecord;
import device.MeasuringDevice;

@RunWith(RobolectricTestRunner.class)
public class Surface3DTest extends AppTest {

    private static final int WEB = R.id.web_view;

    private static String cells(String projectId) {
        List<String> out = new ArrayList<>();
        for (Object o : new ProjectDatabase(AppHost.controller.get()).getSteps(projectId)) {
            CellValue cell = (CellValue) o;
            if (cell.value != 0) out.add(cell.row + "," + cell.column + "=" + cell.value);
        }
        // Zero cells are left out and the rest sorted, so an all-zero grid gives an empty string
        // and the order from getSteps does not matter.
        java.util.Collections.sort(out);
        return String.join(" ", out);
    }

    private static void connectAndWaitFor(String reading) {
        AppHost.loadPage(WEB);
        // Waits until the value text shows the given reading, so a following baseline or cell
        // press uses it.
        AppHost.waitFor("reading " + reading, () -> AppHost.text(R.id.value_text).equals(reading));
    }

    @Test
    public void aProjectIsSavedOpenedFilledCellByCellAndReloaded() {
        AppHost.launch();
        AppHost.openMode("3dgraphics");
        AppHost.menu(R.id.menu_projects);
        assertTrue(AppHost.currentFragment() instanceof ProjectFragment);

        AppHost.type(IdRes.projectName, "Field");
        AppHost.type(IdRes.projectWidth, "3");
        AppHost.type(IdRes.projectHeight, "2");
        AppHost.click(IdRes.saveButton);
        RecyclerView list = AppHost.controller.get().findViewById(IdRes.projectList);
        AppHost.idle();
        // The list holds the new project and one already present, with the new one at position 0.
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(List.of("Field", "3 × 2"), AppHost.texts(row));
        // Clicking a row loads its name and size back into the form.
        row.performClick();
        AppHost.idle();
        assertEquals("Field", AppHost.text(IdRes.projectName));
        assertEquals("3", AppHost.text(IdRes.projectWidth));
        assertEquals("2", AppHost.text(IdRes.projectHeight));

        AppHost.click(IdRes.editButton);
        assertTrue(AppHost.currentFragment() instanceof Surface3DFragment);
        // The button names the next cell, 1-based.
        assertEquals("Apply 1,1", AppHost.text(R.id.position_button));
        connectAndWaitFor("60");
        AppHost.click(R.id.baseline_button);
        // The baseline button stores the current reading, 60, in the varsayilanSinyal preference.
        assertEquals(60, MainActivity.getDefaultIntPref("varsayilanSinyal", AppHost.controller.get()));
        MeasuringDevice.setBaseLevel(90);
        AppHost.waitFor("the new level", () -> AppHost.text(R.id.value_text).equals("90"));
        // With baseline 60, the reading of 90 writes (90 - 60) / 3 = 10 into cell 0,0.
        AppHost.click(R.id.position_button);
        MeasuringDevice.setBaseLevel(30);
        AppHost.waitFor("the new level", () -> AppHost.text(R.id.value_text).equals("30"));
        AppHost.click(R.id.position_button);
        AppHost.click(R.id.position_button);
        // Reading 30 gives (30 - 60) / 3 = -10 for cells 0,1 and 0,2, then for 1,0 after wrapping
        // past the third column.
        AppHost.click(R.id.position_button);
        // After four cells the cursor is on the fifth, row 1, column 1: shown 1-based as 2,2 and
        // stored 0-based below.
        assertEquals("Apply 2,2", AppHost.text(R.id.position_button));
        assertEquals("0,0=10 0,1=-10 0,2=-10 1,0=-10", cells("2"));
        // renderAll gets the grid row by row, with unfilled cells as 0, then the lowest and
        // highest values, -10 and 10.
        assertTrue(AppHost.lastScript(WEB).startsWith("window.renderAll([[10,-10,-10],[-10,0,0]],-10,10,"));
        ProjectRecord saved = new ProjectDatabase(AppHost.controller.get()).findProject("2");
        assertEquals(1, saved.cursorX);
        assertEquals(1, saved.cursorY);

        AppHost.controller.get().getSupportFragmentManager().popBackStackImmediate();
        AppHost.click(IdRes.editButton);
        // Leaving and re-entering the editor restores the cursor and the grid from the database.
        assertEquals("Apply 2,2", AppHost.text(R.id.position_button));
        AppHost.loadPage(WEB);
        assertTrue(AppHost.lastScript(WEB).startsWith("window.renderAll([[10,-10,-10],[-10,0,0]],"));
    }

    private static Surface3DFragment open3D(String projectId) {
        if (projectId != null) MainActivity.putStringPref("varsayilanProje", projectId, RuntimeEnvironment.getApplication());
        AppHost.launch();
        Surface3DFragment fragment = (Surface3DFragment) AppHost.openMode("3dgraphics");
        AppHost.loadPage(WEB);
        return fragment;
    }

    private static String newProject(int columns, int rows) {
        new ProjectDatabase(RuntimeEnvironment.getApplication()).insertProject("P", columns, rows, 0, 0);
        // The returned id takes the database to hold one project already, so the new row gets id
        // 2.
        return "2";
    }

    @Test
    public void thresholdAndBalanceButtons() {
        open3D(null);
        AppHost.click(R.id.threshold_up);
        assertEquals("2", AppHost.text(R.id.threshold_text));
        // Threshold 2 goes with a z scale of 0.50.
        assertEquals("window.setZScale(0.50);", AppHost.lastScript(WEB));
        AppHost.click(R.id.threshold_down);
        AppHost.click(R.id.threshold_down);
        // From 2, two presses down stop at 1, so 1 is the floor.
        assertEquals("1", AppHost.text(R.id.threshold_text));
        AppHost.click(R.id.balance_up);
        assertEquals("4", AppHost.text(R.id.balance_text));
        for (int i = 0; i < 5; i++) AppHost.click(R.id.balance_down);
        // Balance starts at 3 and rises to 4. Five presses down would reach -1 but stop at 1,
        // which is also the saved value.
        assertEquals("1", AppHost.text(R.id.balance_text));
        assertEquals(1, MainActivity.getIntPref("balance", AppHost.controller.get()));
    }

    @Test
    public void styleAndColourDialogs() {
        open3D(null);
        AppHost.menu(R.id.menu_style);
        AlertDialog styles = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Heatmap", styles.getListView().getAdapter().getItem(9));
        shadowOf(styles).clickOnItem(9);
        // Item 9 of the style list is Heatmap, and item 17 of the colour list is Turbo; each
        // choice goes to the page at once.
        assertEquals("window.setStyle('heatmap');", AppHost.lastScript(WEB));
        AppHost.menu(R.id.menu_color);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(17);
        assertEquals("window.setColor('Turbo');", AppHost.lastScript(WEB));

        AppHost.controller.get().getSupportFragmentManager().popBackStackImmediate();
        AppHost.clickItem(IdRes.deviceList, 0);
        AppHost.loadPage(WEB);
        // Reopening the mode from the device list draws with the chosen style and colour, so both
        // were kept.
        assertTrue(AppHost.lastScript(WEB).contains(",'heatmap','Turbo',"));
    }

    @Test
    public void resetAsksThenZeroesTheGrid() {
        open3D(newProject(2, 2));
        MeasuringDevice.setBaseLevel(80);
        connectAndWaitFor("80");
        AppHost.click(R.id.baseline_button);
        MeasuringDevice.setBaseLevel(89);
        AppHost.waitFor("the new level", () -> AppHost.text(R.id.value_text).equals("89"));
        AppHost.click(R.id.position_button);
        // Baseline 80 and reading 89 give (89 - 80) / 3 = 3.
        assertEquals("0,0=3", cells("2"));

        AppHost.menu(R.id.menu_reset);
        // Nothing changes until the dialog's positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("", cells("2"));
        // Reset zeroes the cells rather than deleting them: the 2 × 2 grid still has four steps,
        // and the cursor is back on the first cell.
        assertEquals(4, new ProjectDatabase(AppHost.controller.get()).getSteps("2").size());
        assertEquals("Apply 1,1", AppHost.text(R.id.position_button));
        assertTrue(AppHost.lastScript(WEB).startsWith("window.renderAll([[0,0],[0,0]],"));
    }

    @Test
    public void theMenuSwitchesAreKept() {
        open3D(null);
        AppHost.menu(R.id.menu_reverse);
        assertEquals("window.setReverse(true);", AppHost.lastScript(WEB));
        AppHost.menu(R.id.menu_cell_numbers);
        assertEquals("window.setCellNumbers(false);", AppHost.lastScript(WEB));
        AppHost.menu(R.id.menu_grid_lines);
        assertEquals("window.toggleGrid(false);", AppHost.lastScript(WEB));
        // No sound sends no script, so it is checked only through the menu after reopening.
        AppHost.menu(R.id.menu_no_sound);

        AppHost.controller.get().getSupportFragmentManager().popBackStackImmediate();
        AppHost.clickItem(IdRes.deviceList, 0);
        AppHost.loadPage(WEB);
        // The reopened surface is drawn with reverse on, cell numbers off and grid lines off, and
        // the menu check marks match.
        assertTrue(AppHost.lastScript(WEB).contains(",true,false,false,"));
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) AppHost.controller.get().findViewById(IdRes.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_no_sound).isChecked());
        assertTrue(menu.findItem(R.id.menu_reverse).isChecked());
        assertFalse(menu.findItem(R.id.menu_cell_numbers).isChecked());
    }

    @Test
    public void theProjectsAndDevicesMenus() {
        open3D(null);
        assertEquals("3dgraphics", AppHost.devicesMenuMode(R.id.menu_devices));
        AppHost.clickItem(IdRes.deviceList, 0);
        AppHost.menu(R.id.menu_projects);
        assertTrue(AppHost.currentFragment() instanceof ProjectFragment);
        // The projects screen is told which mode it came from through its mode argument.
        assertEquals("3dgraphics", AppHost.currentFragment().getArguments().getString("mode"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareGoesThroughTheFileProviderAsAnOpaqueImage() throws Exception {
        open3D(null);
        AppHost.menu(R.id.menu_share);
        String shared = AppHost.sharedStream();
        assertEquals("content://com.ralvabex.murat.fileprovider/shared/ralvabex_share.png", shared);
        // The shared PNG's corner pixel is fully opaque, alpha 255.
        assertEquals(255, AppHost.sharedCornerAlpha(shared));
    }

    @Test
    public void withoutAProjectTheDemoSurfaceIsShown() {
        AppHost.launch();
        new ProjectDatabase(AppHost.controller.get()).getWritableDatabase().delete("projeler", null, null);
        AppHost.openMode("3dgraphics");
        AppHost.loadPage(WEB);
        String script = AppHost.lastScript(WEB);
        // With every project deleted, the mode draws a fixed demo surface of 30 rows and leaves
        // the position button blank.
        assertTrue(script.startsWith("window.renderAll([[0,0,0,0,0,0,0,0,0,-1,-4,-8,"));
        assertEquals(30, script.split("\\],\\[").length);
        assertEquals("", AppHost.text(R.id.position_button));
    }

    @Test
    public void noCellIsWrittenBeforeABaseline() {
        open3D(null);
        connectAndWaitFor("60");
        AppHost.click(R.id.position_button);
        // A press without a baseline only shows a toast, and the cursor stays on the first cell.
        assertEquals("Set a baseline first", ShadowToast.getTextOfLatestToast());
        assertEquals("Apply 1,1", AppHost.text(R.id.position_button));
    }

    @Test
    public void aFullGridRefusesMoreCells() {
        open3D(newProject(2, 1));
        connectAndWaitFor("60");
        AppHost.click(R.id.baseline_button);
        MeasuringDevice.setBaseLevel(66);
        AppHost.waitFor("the new level", () -> AppHost.text(R.id.value_text).equals("66"));
        AppHost.click(R.id.position_button);
        AppHost.click(R.id.position_button);
        // In a 2 × 1 grid, (66 - 60) / 3 = 2 fills both cells, and the second press reports the
        // grid complete.
        assertEquals("The grid is complete", ShadowToast.getTextOfLatestToast());
        MeasuringDevice.setBaseLevel(90);
        AppHost.waitFor("the new level", () -> AppHost.text(R.id.value_text).equals("90"));
        AppHost.click(R.id.position_button);
        assertEquals("The grid is already complete", ShadowToast.getTextOfLatestToast());
        // The further press was refused: a reading of 90 would have written 10, yet both cells
        // still hold 2.
        assertEquals("0,0=2 0,1=2", cells("2"));
    }

    @Test
    public void aStepCountThatDiffersRebuildsTheCells() {
        ProjectDatabase db = new ProjectDatabase(RuntimeEnvironment.getApplication());
        db.insertProject("P", 2, 2, 1, 1);
        db.insertStep("2", 0, 0, 5);
        open3D("2");
        // The project claims cursor 1,1 but holds one step instead of four, so opening it rebuilds
        // four empty cells and starts the cursor over.
        assertEquals("Apply 1,1", AppHost.text(R.id.position_button));
        assertEquals(4, db.getSteps("2").size());
        assertEquals("", cells("2"));
    }

    @Test
    public void theFrameParserFindsSplitMarkersSkipsGarbageAndKeepsReadingsWithBadIds() {
        // The mode is opened without a link, so only the bytes given here reach the parser.
        SerialListener screen = (SerialListener) AppHost.openUnlinked("3dgraphics");
        // Two junk bytes, then the first 0xFA of a start marker. The next chunk brings the rest of
        // the frame, so the parser must join a marker split across calls.
        screen.onSerialData(new byte[]{'x', 'y', (byte) 0xFA});
        screen.onSerialData(frame("I:3F:100A:42").substring(1).getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("42", AppHost.text(R.id.value_text));
        // I:3 sets the title to Device #3, and A:42 sets the shown reading.
        assertEquals("Device #3", AppHost.controller.get().getSupportActionBar().getTitle().toString());
        // One chunk holds two frames. The first has a non-numeric id, yet its reading 43 is still
        // shown and the title keeps #3. The second, F:7 with no A field, leaves the reading alone.
        screen.onSerialData((frame("I:zzF:100A:43") + frame("F:7")).getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("43", AppHost.text(R.id.value_text));
        assertEquals("Device #3", AppHost.controller.get().getSupportActionBar().getTitle().toString());
    }

    static String frame(String text) {
        // In ISO-8859-1 these characters are the bytes 0xFA and 0xFB, so a frame is text between
        // two 0xFA bytes and two 0xFB bytes.
        return "\u00fa\u00fa" + text + "\u00fb\u00fb";
    }
}
