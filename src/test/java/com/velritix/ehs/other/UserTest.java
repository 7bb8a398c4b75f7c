/*
 * Checks User under Robolectric: the rights each role grants, and that setRole turns any value
 * outside the known roles into inactive with the label "Inactive". It also checks that initials
 * take the first letter of every word in both names.
 */
package com.velritix.ehs.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void eachRoleGetsItsRights() {
        User user = new User("u-1");
        user.setRole(User.USER_ROLE_MANAGER);
        // A manager has admin rights but is none of inspector, editor or contractor.
        assertTrue(user.isManager() && user.isAdmin());
        assertFalse(user.isInspector() || user.isEditor() || user.isContractor());

        user.setRole(User.USER_ROLE_QA);
        // QA and SHO both have admin, inspector and editor rights.
        assertTrue(user.isQA() && user.isAdmin() && user.isInspector() && user.isEditor());

        user.setRole(User.USER_ROLE_SHO);
        assertTrue(user.isSho() && user.isAdmin() && user.isInspector() && user.isEditor());

        user.setRole(User.USER_ROLE_CONTRACTOR);
        assertTrue(user.isContractor());
        // A contractor has neither admin nor inspector rights.
        assertFalse(user.isAdmin() || user.isInspector());
    }

    @Test
    public void aRoleOutsideTheKnownOnesIsInactive() {
        User user = new User("u-1");
        // 7 lies above the known roles and -2 below them, and both are stored as inactive.
        user.setRole(7);
        assertEquals(User.USER_ROLE_INACTIVE, user.getRole());
        assertEquals("Inactive", user.getRoleString());
        assertFalse(user.isAdmin() || user.isContractor());
        user.setRole(-2);
        assertEquals(User.USER_ROLE_INACTIVE, user.getRole());
    }

    @Test
    public void initialsTakeEveryWordOfBothNames() {
        User user = new User("u-1");
        // Extra spaces are skipped and every letter is uppercased, so "mary ann" and "van dyke"
        // give M, A, V, D.
        user.setFirstName(" mary  ann ");
        user.setLastName("van dyke");
        assertEquals("MAVD", user.getInitials());
    }
}
