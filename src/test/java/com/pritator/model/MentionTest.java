/*
 * Checks the text a UserModel gives as a Mentionable in each display mode: the whole name in FULL,
 * its first word in PARTIAL, and empty text in NONE.
 */
package com.pritator.model;

import static org.junit.Assert.assertEquals;

import com.linkedin.android.spyglass.mentions.Mentionable;
import com.pritator.model.user.UserModel;
import org.junit.Test;

/** A mention in a comment shows the whole name, or its first word when partly deleted. */
public class MentionTest {
    /**
     * Only the name is set, because it is all the display text is built from.
     */
    private static UserModel user(String name) {
        UserModel u = new UserModel(7);
        u.setName(name);
        return u;
    }

    @Test
    public void partialMentionKeepsTheFirstWordOfAName() {
        assertEquals("Ann Lee", user("Ann Lee").getTextForDisplayMode(Mentionable.MentionDisplayMode.FULL));
        assertEquals("Ann", user("Ann Lee").getTextForDisplayMode(Mentionable.MentionDisplayMode.PARTIAL));
        // A one-word name gives empty text in PARTIAL mode, not the word itself.
        assertEquals("", user("Ann").getTextForDisplayMode(Mentionable.MentionDisplayMode.PARTIAL));
        assertEquals("", user("Ann Lee").getTextForDisplayMode(Mentionable.MentionDisplayMode.NONE));
    }
}
