/*
 * Writes an InstructionItemImage into an Android Parcel under Robolectric, then reads it back
 * through CREATOR. This checks that arrow points keep their order and values, and that the fields
 * written after the arrows still line up.
 */
package com.velritix.ehs.other;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.os.Parcel;

import com.velritix.ehs.other.instruction.InstructionItemImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArrowTest {

    @Test
    public void arrowsTravelInAnInstructionImageParcel() {
        InstructionItemImage image = new InstructionItemImage("a.jpg");
        // The fractional 300.5 checks that float coordinates survive the round trip without
        // rounding.
        image.addArrow(new Arrow(new PointF(10, 20), new PointF(300.5f, 40)));
        image.addArrow(new Arrow(new PointF(7, 8), new PointF(9, 1)));
        image.getTickList().add(new PointF(5, 6));

        Parcel parcel = Parcel.obtain();
        image.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end of the data, so it must be rewound
        // before CREATOR reads from the start.
        parcel.setDataPosition(0);
        InstructionItemImage copy = InstructionItemImage.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(2, copy.getArrowList().size());
        Arrow arrow = copy.getArrowList().get(0);
        // PointF compares by x and y, so these asserts check values rather than object identity.
        assertEquals(new PointF(10, 20), arrow.getStart());
        assertEquals(new PointF(300.5f, 40), arrow.getEnd());
        assertEquals(new PointF(9, 1), copy.getArrowList().get(1).getEnd());
        // The lists written after the arrows still read back in place.
        assertEquals(new PointF(5, 6), copy.getTickList().get(0));
        assertEquals("a.jpg", copy.getImageName());
    }
}
