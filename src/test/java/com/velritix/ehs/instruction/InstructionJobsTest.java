/*
 * Runs each job of the instructions area as a signed-in user would: from MainActivity's menu into
 * FragmentInstructions, then InstructionDetailActivity, AddInstructionActivity and
 * EditInstructionMarkActivity. Each test checks the outcome in the Firestore instructions
 * documents and in image files. Tests either use the instruction present at start (SEEDED) or
 * build their own with instruction() and item(), write it with store() and call onRefresh() so the
 * list shows it before open() taps its row. Results from started screens are handed back by
 * calling onActivityResult or receiveResult directly. AppHost.idle() follows each step so queued
 * loads and writes finish before anything is read. Local images sit in the app's instruction
 * folder under external storage, and uploads under the ehs.storage.dir directory.
 */
package com.velritix.ehs.instruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.velritix.ehs.AppHost;
import com.velritix.ehs.R;
import com.velritix.ehs.activity.MainActivity;
import com.velritix.ehs.activity.instruction.AddInstructionActivity;
import com.velritix.ehs.activity.instruction.EditInstructionMarkActivity;
import com.velritix.ehs.activity.instruction.InstructionDetailActivity;
import com.velritix.ehs.fragment.FragmentInstructions;
import com.velritix.ehs.other.AdvanceDrawCircleView;
import com.velritix.ehs.other.instruction.Instruction;
import com.velritix.ehs.other.instruction.InstructionItem;
import com.velritix.ehs.other.instruction.InstructionItemImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Each job of the inspections (instructions) area, run from sign-in through MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class InstructionJobsTest {
    /**
     * The instruction present before any test runs, and the key of the item on it that the rectify
     * test reads back.
     */
    private static final String SEEDED = "instr-1";
    private static final String SEEDED_ITEM = "202611031015000";

    // ---- the app's screens, as a user reaches them

    private static FragmentInstructions list(String email) throws Exception {
        // Signing in lands on MainActivity. Choosing the instructions entry puts
        // FragmentInstructions in the fragment container, and idling lets its list load.
        MainActivity main = (MainActivity) AppHost.signIn(email);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menuInstructions));
        AppHost.idle();
        return (FragmentInstructions) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static View listRow(FragmentInstructions list, String instructionId) {
        RecyclerView rows = list.getView().findViewById(R.id.recycleViewInstructions);
        // Scrolls each position into view and idles, because findViewByPosition returns only views
        // that are currently laid out.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            AppHost.idle();
            View row = rows.getLayoutManager().findViewByPosition(i);
            if (((TextView) row.findViewById(R.id.instructionId)).getText().toString().equals(instructionId)) {
                return row;
            }
        }
        // Null means no row shows the id, which tests use to prove that an instruction is hidden
        // or gone.
        return null;
    }

    private static InstructionDetailActivity open(FragmentInstructions list, String instructionId) throws Exception {
        // Throws if the row is missing. AppHost.next() returns the detail screen that the click
        // started.
        listRow(list, instructionId).performClick();
        return (InstructionDetailActivity) AppHost.next();
    }

    private static View row(Activity detail, int position) {
        // Idles first so that a pending reload of the item list has been applied. The result is
        // null for positions that are not laid out.
        AppHost.idle();
        RecyclerView rows = detail.findViewById(R.id.recycleViewInstructionItems);
        return rows.getLayoutManager().findViewByPosition(position);
    }

    private static Menu menu(InstructionDetailActivity detail) {
        // Builds a fresh menu filled by the screen's own onCreateOptionsMenu. Tests keep this one
        // menu and read it again after later steps, which works because the screen changes the
        // visibility of the items in the menu it was given.
        Menu menu = new MenuBuilder(detail);
        detail.onCreateOptionsMenu(menu);
        return menu;
    }

    private static AlertDialog dialog() {
        // Casts the most recent dialog, so call it only after the step that shows one.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        AppHost.idle();
    }

    /**
     * Opens the add-item dialog, types the location and picks the type radio button, then confirms
     * with the positive button.
     */
    private static void addItem(Activity detail, String location, int radio) {
        detail.findViewById(R.id.buttonAddNewStatus).performClick();
        AppHost.idle();
        ((EditText) dialog().findViewById(R.id.editTextLocation)).setText(location);
        dialog().findViewById(radio).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        SystemClock.sleep(1000); // an item's key is its creation time
    }

    /** Taps the slot as the user does and plays the camera: writes a photo at the path asked for. */
    private static void camera(InstructionDetailActivity detail, View slot) throws Exception {
        // shoot() leaves a photo at the path the capture intent asked for. The result then goes
        // straight to the screen with null data, as a camera that writes to EXTRA_OUTPUT would
        // send.
        shoot(slot);
        detail.onActivityResult(InstructionDetailActivity.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        AppHost.idle();
    }

    private static void shoot(View slot) throws Exception {
        // The slot starts a capture only if a camera is installed. The intent it starts is read
        // back from the application's record of started activities.
        AppHost.installCamera();
        slot.performClick();
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri's path begins with /external/. Dropping that prefix leaves a path
        // relative to external storage, where a 3000 by 2000 JPEG is written for the screen to
        // pick up.
        AppHost.jpeg(new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/external/", "")), 3000, 2000);
    }


    private static EditInstructionMarkActivity markEditor() throws Exception {
        // Taking or choosing a photo starts the mark editor. The image view reports loaded only
        // after drawing has loaded the image, so waitFor keeps drawing onto an off-screen bitmap
        // up to its limit of 5, and the assertion fails if loading never ends.
        EditInstructionMarkActivity editor = (EditInstructionMarkActivity) AppHost.next();
        AdvanceDrawCircleView image = editor.findViewById(R.id.advanceDrawCircleView);
        Bitmap screen = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        assertTrue(AppHost.waitFor(() -> {
            image.draw(new Canvas(screen)); // tiles load when the view is drawn
            return image.isImageLoaded();
        }, 5));
        return editor;
    }

    private static void drag(View view, float x, float y, float toX, float toY) {
        // A down, one move and an up, one millisecond apart and sharing a down time, make a single
        // short drag from (x, y) to (toX, toY).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Closes the editor with Save and hands its result to the detail screen, as the system does. */
    private static void saveMark(InstructionDetailActivity detail, EditInstructionMarkActivity editor) {
        // Save is called with a null view. The result code and intent the editor set are then
        // passed with EDIT_MARK, as the system would pass them when the editor closes.
        editor.onClickSaveMarker(null);
        detail.onActivityResult(InstructionDetailActivity.EDIT_MARK, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppHost.idle();
    }

    // ---- data: the stand-in's documents and files

    private static Map<String, Object> stored(String instructionId) {
        // Reads the raw map, so values come back in Firestore's types: whole numbers as Long and
        // fractional numbers as Double, which is why the asserts compare against 1L or cast to
        // Double. getData is null when the document is absent.
        return FirebaseFirestore.getInstance().collection("instructions").document(instructionId).get().getResult().getData();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> storedItem(String instructionId, String key) {
        // Items are keyed by item key inside the instructionItems map. This throws if the
        // instruction is missing and returns null for a key that is not there.
        return (Map<String, Object>) ((Map<String, Object>) stored(instructionId).get("instructionItems")).get(key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> storedImage(String instructionId, String key, String slot) {
        Map<String, Object> images = (Map<String, Object>) storedItem(instructionId, key).get("images");
        // Image slots are keyed "0", "1" and so on inside the item's images map. Returns null when
        // the item has no images map or the slot is empty, and throws if the item itself is
        // missing.
        return images == null ? null : (Map<String, Object>) images.get(slot);
    }

    private static File local(String name) {
        // The device copy of an instruction image, found by its stored image name.
        return new File(Environment.getExternalStorageDirectory(), "VelritixEHS/images/instruction/" + name);
    }

    private static File remote(String instructionId, String name) {
        // Where an uploaded image is read back: the ehs.storage.dir directory, then
        // instruction_images, the instruction id and the file name.
        return new File(System.getProperty("ehs.storage.dir"), "instruction_images/" + instructionId + "/" + name);
    }

    private static Instruction instruction(String id, String inspectorId) {
        // Fills only the header fields. Items are added with item() before store() writes the
        // instruction.
        Instruction instruction = new Instruction();
        instruction.setInstructionId(id);
        instruction.setInspectorId(inspectorId);
        instruction.setContractorCompanyId("c-build");
        instruction.setTownshipId("t-1");
        instruction.setProjectId("p-1");
        instruction.setProjectName("Sentosa Residences");
        instruction.setTradeId("tr-quality-main");
        instruction.setTradeName("Quality - Main");
        instruction.setTradeType(0);
        return instruction;
    }

    /** Adds an item whose image slot 0 holds image (and rectified, if given); returns its key. */
    private static String item(Instruction instruction, int n, int type, int status, String image, String rectified) {
        InstructionItem item = new InstructionItem();
        // n puts the creation time n seconds past a fixed base, so items built with different n
        // get distinct keys. It also sets orderIdx to n + 1.
        item.setDateCreated(new Date(1790000000000L + n * 1000L));
        item.setOrderIdx(n + 1);
        item.setLocation("Location " + n);
        item.setType(type);
        item.setStatus(status);
        // With no image, the item gets no images map at all, which storedImage reports as null.
        if (image != null) {
            InstructionItemImage itemImage = new InstructionItemImage(image);
            itemImage.setRectifiedImageName(rectified);
            // Slot "0" holds the original image name and, when one is given, the rectified image
            // name.
            item.setImage("0", itemImage);
        }
        // The item's own key doubles as its key in the instruction's map, which is the value tests
        // pass to storedItem.
        instruction.addInstructionItem(item.getKey(), item);
        return item.getKey();
    }

    private static void store(Instruction instruction) {
        // set() writes the whole object, replacing any earlier document with the same id.
        FirebaseFirestore.getInstance().collection("instructions").document(instruction.getInstructionId()).set(instruction);
    }

    // ---- the jobs

    @Test
    public void theListShowsWhatEachUserMayOpen() throws Exception {
        // For the manager, the title counts one instruction, and the seeded row shows how many of
        // its items await rectification.
        FragmentInstructions list = list("manager@ehs.test");
        assertEquals("Inspection List (1)", list.getActivity().getTitle().toString());
        assertEquals("Waiting rectification: 1", ((TextView) listRow(list, SEEDED).findViewById(R.id.notificationText)).getText().toString());

        MainActivity main = (MainActivity) AppHost.signIn("contractor@ehs.test");
        // The draft is stored after sign-in but before the menu opens the list, so it is part of
        // the data the list loads.
        Instruction draft = instruction("instr-draft", "u-qa");
        item(draft, 1, 0, InstructionItem.STATUS_OPEN, null, null);
        store(draft);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menuInstructions));
        AppHost.idle();
        list = (FragmentInstructions) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The contractor's title still counts one. The draft, whose only item is still open, gets
        // no row, while the seeded row shows a to-rectify notice.
        assertEquals("Inspection List (1)", main.getTitle().toString());
        TextView notice = listRow(list, SEEDED).findViewById(R.id.notificationText);
        assertEquals("To rectify: 1", notice.getText().toString());
        // The notice's background is a ColorDrawable, and its colour must match the app's
        // attention colour resource.
        assertEquals(main.getColor(R.color.instructionRectifyAttentionColor), ((ColorDrawable) notice.getBackground()).getColor());
        assertNull(listRow(list, "instr-draft"));
    }

    @Test
    public void aNewInspectionIsListedAndItsHeaderEdited() throws Exception {
        FragmentInstructions list = list("qa@ehs.test");
        // The add button starts AddInstructionActivity, which AppHost.next() returns.
        list.getView().findViewById(R.id.fab).performClick();
        AddInstructionActivity add = (AddInstructionActivity) AppHost.next();
        ((Spinner) add.findViewById(R.id.regionSpinner)).setSelection(2);
        // Bandar Sentosa, then Taman Harmoni before the first pick's projects arrive.
        Spinner townships = add.findViewById(R.id.townshipList);
        // Fires the listener twice with no idling in between, so project loads for both townships
        // are pending together. After idling, the list must hold only the second township's single
        // project, so a late answer for the first pick does not replace it.
        townships.getOnItemSelectedListener().onItemSelected(townships, null, 0, 0);
        townships.getOnItemSelectedListener().onItemSelected(townships, null, 1, 1);
        AppHost.idle();
        Spinner projects = add.findViewById(R.id.projectList);
        assertEquals(1, projects.getCount());
        assertEquals("Harmoni Villas", projects.getSelectedItem().toString());
        ((Spinner) add.findViewById(R.id.tradeSpinner)).setSelection(2);
        // Tapping the date opens a date picker, and confirming that opens a time picker. Both
        // values end up in dateCreated.
        add.findViewById(R.id.instructionDate).performClick();
        AppHost.idle();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2026, Calendar.JANUARY, 15);
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(9, 30);
        timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Saves with a null view. The screen sets its result, which is handed to the list's
        // activity before the list refreshes and counts two instructions.
        add.onClickCreateInstruction(null);
        AppHost.idle();
        shadowOf(list.getActivity()).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        list.onRefresh(); // pull to refresh, as on returning to the list
        AppHost.idle();

        assertEquals("Inspection List (2)", list.getActivity().getTitle().toString());
        // The created Instruction comes back in the result intent as a Parcelable under
        // RESULT_DATA, which gives its generated id.
        Instruction created = shadowOf(add).getResultIntent().getParcelableExtra(AddInstructionActivity.RESULT_DATA);
        Map<String, Object> doc = stored(created.getInstructionId());
        // Region index 2 is stored as 2, and trade index 2 is stored with its id and trade type 6,
        // all read back as Long. The signed-in user becomes the inspector.
        assertEquals(2L, doc.get("region"));
        assertEquals("p-3", doc.get("projectId"));
        assertEquals("tr-safety-health", doc.get("tradeId"));
        assertEquals(6L, doc.get("trade"));
        assertEquals("u-qa", doc.get("inspectorId"));
        // Reads the stored time back in the default time zone and compares the day, hour and
        // minute set in the pickers.
        Calendar date = Calendar.getInstance();
        date.setTime((Date) doc.get("dateCreated"));
        assertEquals(15, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, date.get(Calendar.MINUTE));

        InstructionDetailActivity detail = open(list, created.getInstructionId());
        // Edit from the menu starts AddInstructionActivity again with an edit title and the saved
        // project preselected.
        detail.onOptionsItemSelected(menu(detail).findItem(R.id.editInstruction));
        AddInstructionActivity edit = (AddInstructionActivity) AppHost.next();
        assertEquals("Edit Inspection", edit.getTitle().toString());
        assertEquals("Harmoni Villas", ((Spinner) edit.findViewById(R.id.projectList)).getSelectedItem().toString());
        ((Spinner) edit.findViewById(R.id.townshipList)).setSelection(0);
        AppHost.idle();
        ((Spinner) edit.findViewById(R.id.projectList)).setSelection(1);
        edit.onClickCreateInstruction(null);
        // The edit result reaches the detail screen with EDIT_INSTRUCTION. The header shows the
        // new project, and the stored township and project ids follow it.
        detail.onActivityResult(InstructionDetailActivity.EDIT_INSTRUCTION, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        AppHost.idle();
        assertEquals("Sentosa Residences", ((TextView) detail.findViewById(R.id.projectName)).getText().toString());
        assertEquals("p-1", stored(created.getInstructionId()).get("projectId"));
        assertEquals("t-1", stored(created.getInstructionId()).get("townshipId"));
    }

    @Test
    public void aNewInspectionIsNotSavedWithoutATrade() throws Exception {
        FragmentInstructions list = list("qa@ehs.test");
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Deletes every stored trade after sign-in but before the add screen opens, so its trade
        // spinner has nothing to select.
        for (QueryDocumentSnapshot trade : db.collection("instruction_trades").get().getResult()) {
            db.collection("instruction_trades").document(trade.getId()).delete(); // none listed yet
        }
        list.getView().findViewById(R.id.fab).performClick();
        AddInstructionActivity add = (AddInstructionActivity) AppHost.next();
        // Projects still load, so only the missing trade blocks saving. The screen shows an error
        // toast and does not finish.
        assertEquals("Sentosa Commercial Hub", ((Spinner) add.findViewById(R.id.projectList)).getSelectedItem().toString());
        add.onClickCreateInstruction(null);
        assertEquals("Error: Trade not set", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void itemsAreAddedEditedReorderedAndDeleted() throws Exception {
        FragmentInstructions list = list("qa@ehs.test");
        // Stored after the list has already loaded, so onRefresh is needed before the row appears.
        store(instruction("instr-9", "u-qa"));
        list.onRefresh();
        AppHost.idle();
        InstructionDetailActivity detail = open(list, "instr-9");

        detail.findViewById(R.id.buttonAddNewStatus).performClick();
        AppHost.idle();
        // The positive button stays disabled until text is typed. Blank text enables it, but
        // saving rejects it and stores no item.
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog().findViewById(R.id.editTextLocation)).setText("   ");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Error: Location not set", ShadowToast.getTextOfLatestToast());
        assertTrue(((Map<?, ?>) stored("instr-9").get("instructionItems")).isEmpty());

        // Adds Gate, Fence and Hoarding in that order. All three count as in progress, the
        // compliant one included, and the submit-all button appears.
        addItem(detail, "Gate", R.id.radioButtonNonConformance);
        addItem(detail, "Fence", R.id.radioButtonComply);
        addItem(detail, "Hoarding", R.id.radioButtonNonConformance);
        assertEquals(3L, stored("instr-9").get("totalItems"));
        assertEquals(3L, stored("instr-9").get("totalInProgress"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.submitAllBtn).getVisibility());

        // Tapping a row opens its edit dialog, and the description saved there is stored on that
        // item.
        row(detail, 0).performClick();
        AppHost.idle();
        ((EditText) dialog().findViewById(R.id.editTextDescription)).setText("Gate left open");
        press(AlertDialog.BUTTON_POSITIVE);
        Instruction now = storedInstruction("instr-9");
        // Keys are looked up by stored location, because each depends on the time of its add.
        String gate = keyOf(now, "Gate"), fence = keyOf(now, "Fence"), hoarding = keyOf(now, "Hoarding");
        assertEquals("Gate left open", storedItem("instr-9", gate).get("description"));
        // The comply radio button stores type 1.
        assertEquals(1L, storedItem("instr-9", fence).get("type"));

        long fenceIdx = (Long) storedItem("instr-9", fence).get("orderIdx");
        long hoardingIdx = (Long) storedItem("instr-9", hoarding).get("orderIdx");
        // Moving the third row up swaps its orderIdx with the row above it. Fence and Hoarding
        // trade their stored values, and Hoarding is shown second.
        row(detail, 2).findViewById(R.id.imageButtonMoveUp).performClick();
        AppHost.idle();
        assertEquals(hoardingIdx, storedItem("instr-9", fence).get("orderIdx"));
        assertEquals(fenceIdx, storedItem("instr-9", hoarding).get("orderIdx"));
        assertEquals("Hoarding", ((TextView) row(detail, 1).findViewById(R.id.location)).getText().toString());

        // A long press asks to delete the item. Confirming removes it from instructionItems and
        // lowers totalItems from 3 to 2.
        row(detail, 0).performLongClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(storedItem("instr-9", gate));
        assertEquals(2L, stored("instr-9").get("totalItems"));
    }

    private static Instruction storedInstruction(String id) {
        return FirebaseFirestore.getInstance().collection("instructions").document(id).get().getResult().toObject(Instruction.class);
    }

    private static String keyOf(Instruction instruction, String location) {
        // Returns the key of the first item, in map order, whose location equals the text, or null
        // if there is none. An item with a null location would throw.
        for (Map.Entry<String, InstructionItem> e : instruction.getInstructionItems().entrySet()) {
            if (e.getValue().getLocation().equals(location)) {
                return e.getKey();
            }
        }
        return null;
    }

    @Test
    public void photosByCameraAndGalleryAreUploadedMarkedAndDeleted() throws Exception {
        FragmentInstructions list = list("qa@ehs.test");
        Instruction instruction = instruction("instr-9", "u-qa");
        // The item starts with no images, so the first photo fills slot "0".
        String key = item(instruction, 1, 0, InstructionItem.STATUS_OPEN, null, null);
        store(instruction);
        list.onRefresh();
        AppHost.idle();
        InstructionDetailActivity detail = open(list, "instr-9");

        // instructionImage1 is slot "0". The stored name is the instruction id, an 8-digit group
        // and a number, and the 3000-pixel-wide shot is stored 1920 pixels wide.
        camera(detail, row(detail, 0).findViewById(R.id.instructionImage1));
        String photo = (String) storedImage("instr-9", key, "0").get("imageName");
        assertTrue(photo.matches("instr-9_\\d{8}_\\d+\\.jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image size without decoding its pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(local(photo).getPath(), bounds);
        assertEquals(1920, bounds.outWidth);

        // Taking the photo opens the mark editor straight away, with its control buttons visible
        // to the inspector.
        EditInstructionMarkActivity editor = markEditor();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.layoutControlButtons).getVisibility());
        View image = editor.findViewById(R.id.advanceDrawCircleView);
        // With the ellipse tool, the stroke runs round the centre with radii of 60 and 40, 15
        // degrees per move, and ends where it began. Both stored radii must then be positive.
        editor.findViewById(R.id.ellipseMark).performClick();
        float cx = image.getWidth() / 2f, cy = image.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + 60, cy, 0));
        for (int i = 1; i <= 24; i++) {
            double angle = i * Math.PI / 12;
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
                    (float) (cx + 60 * Math.cos(angle)), (float) (cy + 40 * Math.sin(angle)), 0));
        }
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, cx + 60, cy, 0));
        // Each remaining tool gets one drag, shifted 60 pixels right each time (starting x from 40
        // to 220). Each list ends up holding one mark, and the text tool sets the text position.
        int[] tools = {R.id.arrowMark, R.id.tickMark, R.id.crossMark, R.id.textMark};
        for (int i = 0; i < tools.length; i++) {
            editor.findViewById(tools[i]).performClick();
            drag(image, 40 + 60 * i, 250, 60 + 60 * i, 230);
        }
        ((EditText) editor.findViewById(R.id.imageText)).setText("Fix here");
        saveMark(detail, editor);
        Map<String, Object> marked = storedImage("instr-9", key, "0");
        assertTrue((Double) marked.get("ellipseRx") > 0 && (Double) marked.get("ellipseRy") > 0);
        assertEquals(1, ((java.util.List<?>) marked.get("arrowList")).size());
        assertEquals(1, ((java.util.List<?>) marked.get("tickList")).size());
        assertEquals(1, ((java.util.List<?>) marked.get("crossList")).size());
        assertEquals("Fix here", marked.get("imageText"));
        assertNotNull(marked.get("imageTextPos"));

        // The picked file's name contains a space. It is stored as the instruction id, an
        // underscore, and the name with the space turned into an underscore.
        Uri picked = AppHost.galleryPick(AppHost.jpeg(new File(detail.getCacheDir(), "IMG 7.jpg"), 800, 600));
        // A long press on an empty slot starts a chooser. The pick, delivered with
        // REQUEST_BROWSE_IMAGE, lands in slot "1".
        row(detail, 0).findViewById(R.id.instructionImage2).performLongClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        detail.onActivityResult(InstructionDetailActivity.REQUEST_BROWSE_IMAGE, Activity.RESULT_OK,
                new Intent().setData(picked));
        AppHost.idle();
        assertEquals("instr-9_IMG_7.jpg", storedImage("instr-9", key, "1").get("imageName"));
        // The picked image also opens the mark editor, which is saved here with no marks.
        saveMark(detail, markEditor());

        // Uploads run in the background, so the test polls, up to its limit of 10, until both
        // files appear in storage.
        assertTrue(AppHost.waitFor(() -> remote("instr-9", photo).exists() && remote("instr-9", "instr-9_IMG_7.jpg").exists(), 10));

        // A long press on a filled slot asks to delete. Confirming removes only that slot's record
        // and both copies of its image, and leaves the camera photo in storage.
        row(detail, 0).findViewById(R.id.instructionImage2).performLongClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(storedImage("instr-9", key, "1"));
        assertFalse(local("instr-9_IMG_7.jpg").exists());
        assertFalse(remote("instr-9", "instr-9_IMG_7.jpg").exists());
        assertTrue(remote("instr-9", photo).exists());
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedIsKept() throws Exception {
        FragmentInstructions list = list("qa@ehs.test");
        store(instruction("instr-9", "u-qa"));
        list.onRefresh();
        AppHost.idle();
        listRow(list, "instr-9").performClick();
        // Builds the detail screen from the intent the row click started, so the test controls its
        // lifecycle instead of taking it from AppHost.next().
        ActivityController<InstructionDetailActivity> screen = Robolectric.buildActivity(InstructionDetailActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        addItem(screen.get(), "Gate", R.id.radioButtonNonConformance);

        // The capture has started and the photo is written, but no result has been delivered yet.
        shoot(row(screen.get(), 0).findViewById(R.id.instructionImage1));
        Bundle state = new Bundle(); // the device turns while the camera is open
        // Tears the screen down with its saved state, then rebuilds it from the same intent and
        // restores that state. The screen must carry the pending photo path across to accept the
        // result.
        screen.pause().stop().saveInstanceState(state).destroy();
        screen = Robolectric.buildActivity(InstructionDetailActivity.class, screen.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state);
        screen.get().onActivityResult(InstructionDetailActivity.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        screen.resume(); // the result comes before the screen resumes
        AppHost.idle();
        // The photo's name is stored in slot "0" of the Gate item, and the file is on the device.
        String photo = (String) storedImage("instr-9", keyOf(storedInstruction("instr-9"), "Gate"), "0").get("imageName");
        assertTrue(local(photo).exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedImageWithNoFilePathOrThatCannotBeReadIsRefused() throws Exception {
        // Native graphics mode decodes images for real, so bytes that are not an image fail to
        // decode.
        FragmentInstructions list = list("qa@ehs.test");
        Instruction instruction = instruction("instr-9", "u-qa");
        String key = item(instruction, 1, 0, InstructionItem.STATUS_OPEN, null, null);
        store(instruction);
        list.onRefresh();
        AppHost.idle();
        InstructionDetailActivity detail = open(list, "instr-9");

        // The long press starts the picker. fileManagerPick gives a Uri the screen cannot resolve
        // to a file, so it shows the source error and stores nothing.
        row(detail, 0).findViewById(R.id.instructionImage1).performLongClick();
        detail.onActivityResult(InstructionDetailActivity.REQUEST_BROWSE_IMAGE, Activity.RESULT_OK,
                new Intent().setData(AppHost.fileManagerPick(detail)));
        AppHost.idle();
        assertEquals("Error: image source not found", ShadowToast.getTextOfLatestToast());
        assertNull(storedImage("instr-9", key, "0"));

        File broken = new File(detail.getCacheDir(), "broken.jpg"); // a damaged photo that no decoder reads
        // The bytes are plain text, so resizing fails, the resize error shows, and slot "0" stays
        // empty.
        java.nio.file.Files.write(broken.toPath(), "not a photo".getBytes());
        row(detail, 0).findViewById(R.id.instructionImage1).performLongClick();
        detail.onActivityResult(InstructionDetailActivity.REQUEST_BROWSE_IMAGE, Activity.RESULT_OK,
                new Intent().setData(AppHost.galleryPick(broken)));
        AppHost.idle();
        assertEquals("Error resize image", ShadowToast.getTextOfLatestToast());
        assertNull(storedImage("instr-9", key, "0"));
    }

    @Test
    public void backWhileThePhotoDownloadsLeavesTheMarkEditor() throws Exception {
        FragmentInstructions list = list("qa@ehs.test");
        Instruction instruction = instruction("instr-9", "u-qa");
        // Slot "0" names an image that exists only in storage.
        item(instruction, 1, 0, InstructionItem.STATUS_OPEN, "instr-9_a.jpg", null);
        store(instruction);
        AppHost.jpeg(remote("instr-9", "instr-9_a.jpg"), 100, 100); // not on this device yet
        list.onRefresh();
        AppHost.idle();
        InstructionDetailActivity detail = open(list, "instr-9");

        row(detail, 0).findViewById(R.id.instructionImage1).performClick();
        // Builds the editor from the started intent and sets it up, which starts its download with
        // a dialog showing.
        EditInstructionMarkActivity editor = Robolectric.buildActivity(EditInstructionMarkActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ShadowDialog.getLatestDialog().onBackPressed(); // before the download ends
        AppHost.idle();
        // Backing out of that dialog finishes the editor with RESULT_CANCELED, so no marks are
        // returned.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void submitAllChecksTheImagesAreUploadedThenSubmits() throws Exception {
        FragmentInstructions list = list("qa@ehs.test");
        Instruction instruction = instruction("instr-9", "u-qa");
        // The type 0 item has an image only on the device, and the type 1 item has none, which
        // blocks the first submit with a message.
        String nonConformance = item(instruction, 1, 0, InstructionItem.STATUS_OPEN, "instr-9_a.jpg", null);
        String comply = item(instruction, 2, 1, InstructionItem.STATUS_OPEN, null, null);
        store(instruction);
        AppHost.jpeg(local("instr-9_a.jpg"), 100, 100);
        list.onRefresh();
        AppHost.idle();
        InstructionDetailActivity detail = open(list, "instr-9");

        detail.onClickSubmitAllBtn(null);
        AppHost.idle();
        assertEquals("One or more items contain no images. Please add at least one image before submitting",
                shadowOf(dialog()).getMessage().toString());

        // A photo on the second item (row 1) clears that check. The mark editor it opens is left
        // unused.
        camera(detail, row(detail, 1).findViewById(R.id.instructionImage1));
        detail.onClickSubmitAllBtn(null);
        AppHost.idle();
        // Images not yet in storage block submission with an error. Its positive button uploads
        // them again, and the test waits until both appear.
        assertEquals("Error submission", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE); // upload the unsynced images again
        assertTrue(AppHost.waitFor(() -> remote("instr-9", "instr-9_a.jpg").exists(), 10));
        String photo = (String) storedImage("instr-9", comply, "0").get("imageName");
        assertTrue(AppHost.waitFor(() -> remote("instr-9", photo).exists(), 10));

        Menu menu = menu(detail);
        // Delete is offered before submission.
        assertTrue(menu.findItem(R.id.deleteInstruction).isVisible());
        detail.onClickSubmitAllBtn(null);
        AppHost.idle();
        assertEquals("Submit all items", shadowOf(dialog()).getTitle().toString());
        // After confirming, the type 0 item is submitted (status 1, dateSubmitted set) and the
        // type 1 item is closed at once (status 4, dateClosed set). The totals count one of each,
        // submit-all hides, and edit and delete leave the menu.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1L, storedItem("instr-9", nonConformance).get("status"));
        assertNotNull(storedItem("instr-9", nonConformance).get("dateSubmitted"));
        assertEquals(4L, storedItem("instr-9", comply).get("status"));
        assertNotNull(storedItem("instr-9", comply).get("dateClosed"));
        assertEquals(1L, stored("instr-9").get("totalSubmitted"));
        assertEquals(1L, stored("instr-9").get("totalClosed"));
        assertEquals(View.GONE, detail.findViewById(R.id.submitAllBtn).getVisibility());
        assertFalse(menu.findItem(R.id.editInstruction).isVisible());
        assertFalse(menu.findItem(R.id.deleteInstruction).isVisible());
    }

    @Test
    public void theContractorRectifiesASubmittedItem() throws Exception {
        // Opens the seeded instruction as the contractor. Tapping its item before a rectified
        // image exists shows a message instead of the rectify dialog.
        InstructionDetailActivity detail = open(list("contractor@ehs.test"), SEEDED);
        row(detail, 0).performClick();
        AppHost.idle();
        assertEquals("Please add rectify image before submitting.", shadowOf(dialog()).getMessage().toString());

        // A photo in the rectified slot opens the editor with a remarks field.
        camera(detail, row(detail, 0).findViewById(R.id.instructionRectifiedImage1));
        EditInstructionMarkActivity editor = markEditor();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rectifiedImageRemarksEditTextLayout).getVisibility());
        ((EditText) editor.findViewById(R.id.rectifiedImageRemarksEditText)).setText("Guard rails installed");
        saveMark(detail, editor);
        // The stored rectified image records its creator and the remarks, with an approval value
        // of -1.
        Map<String, Object> image = storedImage(SEEDED, SEEDED_ITEM, "0");
        assertEquals("u-contractor", image.get("rectifiedImageCreatorId"));
        assertEquals("Farid Hassan", image.get("rectifiedImageCreatorName"));
        assertEquals("Guard rails installed", image.get("rectifiedImageRemarks"));
        assertEquals(-1L, image.get("rectifiedImageApproval"));
        // Waits for the rectified photo, named in the map read above, to appear in storage.
        assertTrue(AppHost.waitFor(() -> remote(SEEDED, (String) image.get("rectifiedImageName")).exists(), 10));

        // With a rectified image present, tapping the item offers rectify. Confirming sets status
        // 2 and records the contractor, and the count moves from submitted to rectified.
        row(detail, 0).performClick();
        AppHost.idle();
        assertEquals("Rectify Inspection Item", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2L, storedItem(SEEDED, SEEDED_ITEM).get("status"));
        assertEquals("u-contractor", storedItem(SEEDED, SEEDED_ITEM).get("rectifiedUserId"));
        assertEquals(1L, stored(SEEDED).get("totalRectified"));
        assertEquals(0L, stored(SEEDED).get("totalSubmitted"));
    }

    @Test
    public void theShoRejectsOrApprovesRectifiedImagesAndVerifies() throws Exception {
        FragmentInstructions list = list("sho@ehs.test");
        Instruction instruction = instruction("instr-9", "u-qa");
        // Lists the SHO among users with write access on an instruction whose inspector is QA.
        instruction.setWriteAccessUsers(java.util.Collections.singletonList("u-sho"));
        // Both items start rectified, and their rectified images exist only in storage.
        String rejected = item(instruction, 1, 0, InstructionItem.STATUS_RECTIFIED, "instr-9_a.jpg", "instr-9_ra.jpg");
        String approved = item(instruction, 2, 0, InstructionItem.STATUS_RECTIFIED, "instr-9_b.jpg", "instr-9_rb.jpg");
        store(instruction);
        AppHost.jpeg(remote("instr-9", "instr-9_ra.jpg"), 100, 100);
        AppHost.jpeg(remote("instr-9", "instr-9_rb.jpg"), 100, 100);
        list.onRefresh();
        AppHost.idle();
        InstructionDetailActivity detail = open(list, "instr-9");

        // For the SHO, opening a rectified image shows approve and reject buttons, and the image
        // is fetched to the device.
        row(detail, 0).findViewById(R.id.instructionRectifiedImage1).performClick();
        EditInstructionMarkActivity editor = (EditInstructionMarkActivity) AppHost.next();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.layoutApprovalButtons).getVisibility());
        editor.findViewById(R.id.rectifiedImageRejectButton).performClick();
        saveMark(detail, editor);
        assertTrue(local("instr-9_ra.jpg").exists()); // fetched from storage for viewing
        // Rejecting stores an approval of 0. Tapping the row then offers reject, which sends the
        // item back to status 1.
        assertEquals(0L, storedImage("instr-9", rejected, "0").get("rectifiedImageApproval"));
        row(detail, 0).performClick();
        AppHost.idle();
        assertEquals("Reject Inspection Item", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1L, storedItem("instr-9", rejected).get("status"));

        row(detail, 1).findViewById(R.id.instructionRectifiedImage1).performClick();
        editor = (EditInstructionMarkActivity) AppHost.next();
        // Approving stores an approval of 1. The row then offers verify, which sets status 3 and
        // records the SHO as both verifier and approver.
        editor.findViewById(R.id.rectifiedImageApproveButton).performClick();
        saveMark(detail, editor);
        row(detail, 1).performClick();
        AppHost.idle();
        assertEquals("Verify Inspection Item", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3L, storedItem("instr-9", approved).get("status"));
        assertEquals("u-sho", storedItem("instr-9", approved).get("verifiedUserId"));
        assertEquals(1L, storedImage("instr-9", approved, "0").get("rectifiedImageApproval"));
        assertEquals("u-sho", storedImage("instr-9", approved, "0").get("rectifiedImageApprovalUserId"));
        // Afterwards the rejected item counts as submitted again and the approved one as verified.
        assertEquals(1L, stored("instr-9").get("totalSubmitted"));
        assertEquals(1L, stored("instr-9").get("totalVerified"));
    }

    @Test
    public void theInspectorClosesOrRejectsVerifiedItems() throws Exception {
        FragmentInstructions list = list("qa@ehs.test");
        Instruction instruction = instruction("instr-9", "u-qa");
        // Both items start verified.
        String closed = item(instruction, 1, 0, InstructionItem.STATUS_VERIFIED, "instr-9_a.jpg", "instr-9_ra.jpg");
        String rejected = item(instruction, 2, 0, InstructionItem.STATUS_VERIFIED, "instr-9_b.jpg", "instr-9_rb.jpg");
        store(instruction);
        list.onRefresh();
        AppHost.idle();
        InstructionDetailActivity detail = open(list, "instr-9");

        // The positive button of the close-or-reject dialog closes the item with status 4 and a
        // close time.
        row(detail, 0).performClick();
        AppHost.idle();
        assertEquals("Close or Reject Inspection Item", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(4L, storedItem("instr-9", closed).get("status"));
        assertNotNull(storedItem("instr-9", closed).get("dateClosed"));

        row(detail, 1).performClick();
        AppHost.idle();
        // The neutral button rejects: the status goes back to 1 and dateVerified is removed. The
        // totals then show one closed and one submitted.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1L, storedItem("instr-9", rejected).get("status"));
        assertNull(storedItem("instr-9", rejected).get("dateVerified"));
        assertEquals(1L, stored("instr-9").get("totalClosed"));
        assertEquals(1L, stored("instr-9").get("totalSubmitted"));
    }

    @Test
    public void deletingAnInspectionRemovesItAndItsImages() throws Exception {
        FragmentInstructions list = list("qa@ehs.test");
        Instruction instruction = instruction("instr-9", "u-qa");
        // The image exists both on the device and in storage, so deleting has to clear both
        // copies.
        item(instruction, 1, 0, InstructionItem.STATUS_OPEN, "instr-9_a.jpg", null);
        store(instruction);
        AppHost.jpeg(local("instr-9_a.jpg"), 100, 100);
        AppHost.jpeg(remote("instr-9", "instr-9_a.jpg"), 100, 100);
        list.onRefresh();
        AppHost.idle();
        InstructionDetailActivity detail = open(list, "instr-9");

        // Delete from the menu asks for confirmation. Confirming removes the document and both
        // image copies and finishes the detail screen, and a refresh then shows no row.
        detail.onOptionsItemSelected(menu(detail).findItem(R.id.deleteInstruction));
        AppHost.idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(stored("instr-9"));
        assertFalse(local("instr-9_a.jpg").exists());
        assertFalse(remote("instr-9", "instr-9_a.jpg").exists());
        assertTrue(detail.isFinishing());
        list.onRefresh();
        AppHost.idle();
        assertNull(listRow(list, "instr-9"));
    }

    @Test
    public void reportsAreRequestedAndOpened() throws Exception {
        InstructionDetailActivity detail = open(list("sho@ehs.test"), SEEDED);
        Menu menu = menu(detail);
        // The rectified report entry is hidden at first and appears after the item below is
        // verified.
        assertFalse(menu.findItem(R.id.menuGenerateRectifiedPdf).isVisible());
        // Requesting a report writes the instruction id into generateStatus on the controls
        // document for that report kind, and control() reads it back.
        detail.onOptionsItemSelected(menu.findItem(R.id.menuGeneratePdf));
        AppHost.idle();
        assertEquals(SEEDED, control("instruction_reports"));

        Map<String, Object> report = new HashMap<>(); // what the report service writes back
        report.put("reportFilename", "Report 1");
        report.put("reportUrl", "https://reports.test/report1.pdf");
        report.put("reportDateGenerated", new Date());
        // The open screen picks up the fields written to the instruction and shows the report name
        // with its generation time.
        FirebaseFirestore.getInstance().collection("instructions").document(SEEDED).update(report);
        AppHost.idle();
        TextView reportLink = detail.findViewById(R.id.report);
        assertTrue(reportLink.getText().toString().startsWith("Report 1\n(Generated: "));
        // With no app to view PDFs, the tap asks whether to open the report online. Confirming
        // starts a view whose data ends with ?url= followed by the report address.
        reportLink.performClick();
        AppHost.idle();
        press(AlertDialog.BUTTON_POSITIVE); // no PDF viewer: open it online
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString()
                .endsWith("?url=https://reports.test/report1.pdf"));

        row(detail, 0).performClick(); // the SHO verifies the submitted item
        AppHost.idle();
        press(AlertDialog.BUTTON_POSITIVE);
        // Verifying makes the screen show the rectified report entry on the same menu object.
        assertTrue(menu.findItem(R.id.menuGenerateRectifiedPdf).isVisible());
        detail.onOptionsItemSelected(menu.findItem(R.id.menuGenerateRectifiedPdf));
        AppHost.idle();
        assertEquals(SEEDED, control("instruction_rectified_reports"));

        report.clear();
        report.put("rectifiedReportFilename", "Rectified 1");
        report.put("rectifiedReportUrl", "https://reports.test/rectified1.pdf");
        FirebaseFirestore.getInstance().collection("instructions").document(SEEDED).update(report);
        AppHost.idle();
        // Registers an app that views PDFs, and creates a cached file named after the rectified
        // report. The tap then opens that local file with the PDF type.
        Intent viewer = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(
                new File(detail.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "test.pdf")), "application/pdf");
        ResolveInfo pdfApp = new ResolveInfo();
        pdfApp.activityInfo = new ActivityInfo();
        pdfApp.activityInfo.packageName = "pdf";
        pdfApp.activityInfo.name = "Pdf";
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(viewer, pdfApp);
        File cached = new File(Environment.getExternalStorageDirectory(), "VelritixEHS/reports/instruction/Rectified 1.pdf");
        assertTrue(cached.createNewFile());
        detail.findViewById(R.id.rectifiedReport).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/pdf", opened.getType());
        assertTrue(opened.getData().getPath().endsWith("/reports/instruction/Rectified 1.pdf"));

        // Requesting again while the file is cached shows a Report Exists dialog, and confirming
        // deletes the cached copy.
        detail.onOptionsItemSelected(menu.findItem(R.id.menuGenerateRectifiedPdf));
        AppHost.idle();
        assertEquals("Report Exists", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(cached.exists());

        report.clear();
        report.put("reportFilename", null); // a report sent back without its name
        FirebaseFirestore.getInstance().collection("instructions").document(SEEDED).update(report);
        AppHost.idle();
        // With reportFilename cleared, the cached file is looked for under the instruction id plus
        // .pdf, and regenerating deletes that file.
        File unnamed = new File(cached.getParentFile(), SEEDED + ".pdf");
        assertTrue(unnamed.createNewFile());
        detail.onOptionsItemSelected(menu.findItem(R.id.menuGeneratePdf));
        AppHost.idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(unnamed.exists());
    }

    private static Object control(String name) {
        // Reads generateStatus from the named controls document, or null if the field or document
        // is absent.
        return FirebaseFirestore.getInstance().collection("controls").document(name).get().getResult().get("generateStatus");
    }
}
