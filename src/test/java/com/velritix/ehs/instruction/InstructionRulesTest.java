/*
 * Checks the status rules of Instruction, InstructionItem and InstructionItemImage with plain
 * JUnit and no Android runtime. A helper builds items with increasing creation times and order
 * indices and registers each on an instruction. The tests then drive submitAll,
 * setInstructionItemStatus, moveInstructionItem and deleteInstructionItem, and check the counters
 * the instruction keeps after each call. Only the first test calls updateStats itself, because it
 * sets a status directly on an item. The last test covers an image on its own, whose approval
 * holds only while a rectified image name is set.
 */
package com.velritix.ehs.instruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velritix.ehs.other.instruction.Instruction;
import com.velritix.ehs.other.instruction.InstructionItem;
import com.velritix.ehs.other.instruction.InstructionItemImage;

import org.junit.Test;

import java.util.Date;

/** The status rules the inspection jobs rest on: totals, submission and each item transition. */
public class InstructionRulesTest {

    /**
     * Item n is created n seconds after a fixed base and gets order index n, so items made in
     * sequence also sort in sequence; for example, n = 3 gives the base plus 3000 ms and order
     * index 3.
     */
    private static InstructionItem item(Instruction instruction, int n, int type, String rectifiedImage) {
        InstructionItem item = new InstructionItem();
        item.setDateCreated(new Date(1790000000000L + n * 1000L));
        item.setOrderIdx(n);
        item.setType(type);
        // With a rectified name, the item gets one image under key "0" with a photo name built
        // from n; with null, the item has no image at all.
        if (rectifiedImage != null) {
            InstructionItemImage image = new InstructionItemImage("photo" + n + ".jpg");
            image.setRectifiedImageName(rectifiedImage);
            item.setImage("0", image);
        }
        // The item is registered under its own getKey() value, and the tests use that key to
        // address it later.
        instruction.addInstructionItem(item.getKey(), item);
        return item;
    }

    @Test
    public void submitAllSubmitsNonConformancesClosesCompliesAndRecountsTotals() {
        Instruction instruction = new Instruction();
        // One open non-conformance, one comply item, and one non-conformance that has an image and
        // is already rectified.
        InstructionItem nonConformance = item(instruction, 1, InstructionItem.TYPE_NON_CONFORMANCE, null);
        InstructionItem comply = item(instruction, 2, InstructionItem.TYPE_COMPLY, null);
        InstructionItem rectified = item(instruction, 3, InstructionItem.TYPE_NON_CONFORMANCE, "r.jpg");
        // setStatus on an item does not go through the instruction, so updateStats must recount
        // before the totals are read.
        rectified.setStatus(InstructionItem.STATUS_RECTIFIED);
        instruction.updateStats();
        assertEquals(3, instruction.getTotalItems());
        // Only the two items that are not rectified count as in progress; the rectified one is
        // counted separately.
        assertEquals(2, instruction.getTotalInProgress());
        assertTrue(instruction.hasUnsubmittedItem());
        // False because only the third item has an image.
        assertFalse(instruction.allItemHasImage());

        // submitAll sends the open non-conformance to submitted and the comply item straight to
        // closed, and leaves the rectified item's status alone.
        instruction.submitAll();
        assertEquals(InstructionItem.STATUS_SUBMITTED, nonConformance.getStatus());
        assertEquals(InstructionItem.STATUS_CLOSE, comply.getStatus());
        assertEquals(InstructionItem.STATUS_RECTIFIED, rectified.getStatus());
        // The same Date object stamps both items, so one submit batch shares a single instant.
        assertSame(nonConformance.getDateSubmitted(), comply.getDateClosed());
        assertSame(comply.getDateClosed(), comply.getDateVerified()); // earlier stages take the close date
        // The rectified item was not touched by the submit and so gets no submitted date.
        assertNull(rectified.getDateSubmitted());
        // The four totals add up to the three items, one each in submitted, rectified and closed.
        assertEquals(0, instruction.getTotalInProgress());
        assertEquals(1, instruction.getTotalSubmitted());
        assertEquals(1, instruction.getTotalRectified());
        assertEquals(1, instruction.getTotalClosed());
        assertTrue(instruction.isSubmitted());
        assertFalse(instruction.hasUnsubmittedItem());
        // False because only one of the three items is closed.
        assertFalse(instruction.allItemClosed());

        // Moving the first item down swaps its order index with the second: 1 and 2 become 2 and
        // 1.
        instruction.moveInstructionItem(nonConformance.getKey(), comply.getKey(), Instruction.MOVE_ITEM_DOWN);
        assertEquals(2, nonConformance.getOrderIdx());
        assertEquals(1, comply.getOrderIdx());
        // Deleting the only closed item leaves two items and recounts closed to zero.
        instruction.deleteInstructionItem(comply.getKey());
        assertEquals(2, instruction.getTotalItems());
        assertEquals(0, instruction.getTotalClosed());
    }

    @Test
    public void eachStatusChangeSetsItsUserAndDatesAndClearsTheLaterOnes() {
        Instruction instruction = new Instruction();
        // A non-conformance with two images, each with a rectified name; after submitAll it stands
        // at submitted.
        InstructionItem item = item(instruction, 1, InstructionItem.TYPE_NON_CONFORMANCE, "r0.jpg");
        InstructionItemImage rejected = item.getImage("0");
        InstructionItemImage approved = new InstructionItemImage("photo1b.jpg");
        approved.setRectifiedImageName("r1.jpg");
        item.setImage("1", approved);
        instruction.submitAll();
        String key = item.getKey();

        // Moving to rectified records the acting user id and the rectified date, and the
        // instruction's rectified total follows.
        instruction.setInstructionItemStatus(key, InstructionItem.STATUS_RECTIFIED, "u-contractor", "Farid");
        assertEquals("u-contractor", item.getRectifiedUserId());
        assertNotNull(item.getDateRectified());
        assertEquals(1, instruction.getTotalRectified());

        // One image is rejected and one approved, both by the same user, so the item reports a
        // rejected rectified image.
        rejected.setRectifiedImageApproval(InstructionItemImage.RECTIFIED_IMAGE_REJECTED);
        rejected.setRectifiedImageApprovalUserId("u-sho");
        approved.setRectifiedImageApproval(InstructionItemImage.RECTIFIED_IMAGE_APPROVED);
        approved.setRectifiedImageApprovalUserId("u-sho");
        assertTrue(item.hasRejectedRectifiedImage());
        // Sending the item back to submitted clears the rectified user and date; approvals
        // themselves stay as they are, except that the rejected image loses its approver.
        instruction.setInstructionItemStatus(key, InstructionItem.STATUS_SUBMITTED, "u-sho", "Kumar");
        assertNull(item.getRectifiedUserId());
        assertNull(item.getDateRectified());
        assertNull(rejected.getRectifiedImageApprovalUserId()); // a rejected image loses its approver
        assertEquals("u-sho", approved.getRectifiedImageApprovalUserId());
        assertEquals(1, instruction.getTotalSubmitted());

        // Before verifying, the rejected image is reset to unchecked and the approved one is given
        // a different approver.
        rejected.setRectifiedImageApproval(InstructionItemImage.RECTIFIED_IMAGE_UNCHECKED);
        approved.setRectifiedImageApprovalUserId("u-qa");
        // Verifying approves every image still unchecked, naming the verifier as its approver, and
        // records the verifier and the verified date.
        instruction.setInstructionItemStatus(key, InstructionItem.STATUS_VERIFIED, "u-sho", "Kumar");
        assertEquals(InstructionItemImage.RECTIFIED_IMAGE_APPROVED, rejected.getRectifiedImageApproval());
        assertEquals("u-sho", rejected.getRectifiedImageApprovalUserId());
        assertEquals("u-qa", approved.getRectifiedImageApprovalUserId()); // an earlier approver stays
        assertEquals("u-sho", item.getVerifiedUserId());
        assertNotNull(item.getDateVerified());
        assertEquals(1, instruction.getTotalVerified());

        // Closing sets a close date but keeps the verified date set on the earlier step.
        instruction.setInstructionItemStatus(key, InstructionItem.STATUS_CLOSE, "u-qa", "Daniel");
        assertNotNull(item.getDateClosed());
        assertNotNull(item.getDateVerified());
        assertTrue(instruction.allItemClosed());
        assertEquals(1, instruction.getTotalClosed());

        // Reopening clears the submitted date, the closed date and the verifier, and the item
        // counts as in progress again.
        instruction.setInstructionItemStatus(key, InstructionItem.STATUS_OPEN, "u-qa", "Daniel");
        assertNull(item.getDateSubmitted());
        assertNull(item.getDateClosed());
        assertNull(item.getVerifiedUserId());
        assertEquals(1, instruction.getTotalInProgress());

        item.setStatus(9); // unknown statuses fall back to open
        assertEquals(InstructionItem.STATUS_OPEN, item.getStatus());
    }

    @Test
    public void aRectifiedImagesApprovalNeedsItsNameAndClearsWithIt() {
        InstructionItemImage image = new InstructionItemImage("photo.jpg");
        // With no rectified image name set, an approval is ignored and the image stays unchecked.
        image.setRectifiedImageApproval(InstructionItemImage.RECTIFIED_IMAGE_APPROVED);
        assertEquals(InstructionItemImage.RECTIFIED_IMAGE_UNCHECKED, image.getRectifiedImageApproval());

        image.setRectifiedImageName("r.jpg");
        image.setRectifiedImageRemarks("Done");
        image.setRectifiedImageCreatorId("u-contractor");
        // A value outside the known approval codes also leaves the image unchecked.
        image.setRectifiedImageApproval(5);
        assertEquals(InstructionItemImage.RECTIFIED_IMAGE_UNCHECKED, image.getRectifiedImageApproval());
        image.setRectifiedImageApproval(InstructionItemImage.RECTIFIED_IMAGE_REJECTED);
        assertEquals(InstructionItemImage.RECTIFIED_IMAGE_REJECTED, image.getRectifiedImageApproval());

        // Clearing the rectified name resets the approval and the creator id, but keeps the
        // remarks.
        image.setRectifiedImageName(null);
        assertEquals(InstructionItemImage.RECTIFIED_IMAGE_UNCHECKED, image.getRectifiedImageApproval());
        assertNull(image.getRectifiedImageCreatorId());
        assertEquals("Done", image.getRectifiedImageRemarks());

        // An item whose only image has no rectified name reports neither a rectified nor a
        // rejected image.
        InstructionItem item = new InstructionItem();
        item.setImage("0", image);
        assertFalse(item.hasRectifiedImage());
        assertFalse(item.hasRejectedRectifiedImage());
    }
}
